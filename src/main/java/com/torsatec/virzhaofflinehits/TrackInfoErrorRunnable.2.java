package com.torsatec.virzhaofflinehits;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio584249 owner;

    TrackInfoErrorRunnable(Audio584249 owner) {
        this.owner = owner;
    }

    /**
     * Removes dialog 3 and shows a long toast instead of the track info.
     */
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
