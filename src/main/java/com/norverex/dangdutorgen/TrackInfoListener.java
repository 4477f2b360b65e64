/*
 * Callback that receives a track's tags once they have been read.
 */
package com.norverex.dangdutorgen;

public interface TrackInfoListener {
    void onInfoLoaded(TrackInfo info);
}
