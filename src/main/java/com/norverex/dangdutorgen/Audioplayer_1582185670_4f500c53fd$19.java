package com.norverex.dangdutorgen;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and reports that track info could not be fetched.
 */
final class Audioplayer_1582185670_4f500c53fd$19 implements Runnable {
    final Audioplayer_1582185670_4f500c53fd this$0;

    Audioplayer_1582185670_4f500c53fd$19(Audioplayer_1582185670_4f500c53fd activity) {
        super();
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
