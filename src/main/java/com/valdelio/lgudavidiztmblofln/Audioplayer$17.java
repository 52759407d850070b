package com.valdelio.lgudavidiztmblofln;

/**
 * Closes dialog 3, fills the player's info fields for one item, then shows dialog 2.
 */
final class Audioplayer$17 implements TrackInfoCallback {
    final Audioplayer this$0;
    final AudioItem val$a;

    Audioplayer$17(Audioplayer audioplayer, AudioItem item) {
        this.this$0 = audioplayer;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audioplayer.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // Comment is always cleared; title and path always come from the item, not from the track
        // info.
        this.this$0.infoComment = "";
        this.this$0.infoPath = this.val$a.path;
        Audioplayer.access$5100(this.this$0);
        this.this$0.infoDialogShown = true;
        Audioplayer.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
