package com.torsatec.virzhaofflinehits;

import android.widget.Toast;

final class Audio530190_TrackInfoErrorRunnable implements Runnable {

    final Audio530190 owner;

    Audio530190_TrackInfoErrorRunnable(Audio530190 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio530190.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is removed first so it does not stay up behind the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
