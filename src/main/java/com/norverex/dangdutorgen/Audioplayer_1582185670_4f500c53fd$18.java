package com.norverex.dangdutorgen;

/**
 * Fallback that shows the info dialog without fetched info. Artist, album, genre and comment are
 * blank, and title and description come from the item.
 */
final class Audioplayer_1582185670_4f500c53fd$18 implements Runnable {
    final Audioplayer_1582185670_4f500c53fd this$0;
    final AudioItem val$item;

    Audioplayer_1582185670_4f500c53fd$18(Audioplayer_1582185670_4f500c53fd activity,
            AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hidePrevNextImages();
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        this.this$0.updateInfoText();
        this.this$0.trackInfoShown = true;
        // As in the info listener, the art and marquee are refreshed after trackInfoShown is set.
        this.this$0.updateAlbumArtImageAndMarquee();
        this.this$0.showDialog(2);
    }
}
