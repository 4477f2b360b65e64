package com.norverex.dangdutorgen;

/**
 * Receives the progress lookup for one item and stores the result against that item.
 */
final class Audioplayer_1582185670_4f500c53fd$16 implements TrackProgressTask.Callback {
    final Audioplayer_1582185670_4f500c53fd this$0;
    final AudioItem val$item;

    Audioplayer_1582185670_4f500c53fd$16(Audioplayer_1582185670_4f500c53fd activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 set errorMessage. Other codes are ignored.
        if (code == -3 || code == -1)
            this.this$0.errorMessage = message;
    }

    @Override
    public final void onResult(TrackProgress progress) {
        this.this$0.storeTrackPositionAndProgress(this.val$item, progress);
    }
}
