/*
 * Runnable that removes the owner's dialog 3 and reports in a long toast that track info could not
 * be obtained.
 */
package com.Dalbetec.goodapp;

import android.widget.Toast;

final class TrackInfoErrorRunnableAlt implements Runnable {

    final Audio309549 owner;

    TrackInfoErrorRunnableAlt(Audio309549 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
