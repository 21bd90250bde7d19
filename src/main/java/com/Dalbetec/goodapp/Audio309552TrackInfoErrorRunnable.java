/*
 * Ends a failed track-info fetch by closing progress dialog 3 and showing a long toast; dialog 2
 * and the trackInfo fields are left as they were.
 */
package com.Dalbetec.goodapp;

import android.widget.Toast;

final class Audio309552TrackInfoErrorRunnable implements Runnable {
    final Audio309549 activity;

    Audio309552TrackInfoErrorRunnable(Audio309549 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed before the toast appears.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
