package com.valdelio.lgudavidiztmblofln;

/**
 * Shows the same info dialog, but only title and path are filled; artist, album, year and comment
 * are always empty.
 */
final class Audioplayer$18 implements Runnable {
  final Audioplayer this$0;

  final AudioItem val$a;

  Audioplayer$18(Audioplayer audioplayer, AudioItem item)
  {
    this.this$0 = audioplayer;
    this.val$a = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audioplayer.access$5300(this.this$0);
    Audioplayer.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$a.path;
    Audioplayer.access$5100(this.this$0);
    this.this$0.infoDialogShown = true;
    this.this$0.showDialog(2);
  }
}
