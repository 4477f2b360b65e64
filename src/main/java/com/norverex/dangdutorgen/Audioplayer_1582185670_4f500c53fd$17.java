package com.norverex.dangdutorgen;

/**
 * Fills the info dialog from fetched track info. Title and description always come from the item
 * itself.
 */
final class Audioplayer_1582185670_4f500c53fd$17 implements TrackInfoListener {
    final Audioplayer_1582185670_4f500c53fd this$0;
    final AudioItem val$item;

    Audioplayer_1582185670_4f500c53fd$17(Audioplayer_1582185670_4f500c53fd activity,
            AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.hidePrevNextImages();
        this.this$0.infoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateInfoText();
        this.this$0.trackInfoShown = true;
        this.this$0.updateAlbumArtImageAndMarquee();
        this.this$0.showDialog(2);
    }
}
