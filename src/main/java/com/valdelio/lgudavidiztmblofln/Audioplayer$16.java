package com.valdelio.lgudavidiztmblofln;

/**
 * Load callback bound to one AudioItem; it passes the loaded audio on together with that item.
 */
final class Audioplayer$16 implements AudioLoader.LoadCallback {
  final Audioplayer this$0;

  final AudioItem val$a;

  Audioplayer$16(Audioplayer audioplayer, AudioItem item)
  {
    this.this$0 = audioplayer;
    this.val$a = item;
  }

  @Override
  public final void onLoaded(LoadedAudio loaded)
  {
    Audioplayer.access$3300(this.this$0, this.val$a, loaded);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message in loadError; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.this$0.loadError = message;
  }
}
