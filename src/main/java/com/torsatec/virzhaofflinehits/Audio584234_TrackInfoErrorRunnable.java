package com.torsatec.virzhaofflinehits;

import android.widget.Toast;

final class Audio584234_TrackInfoErrorRunnable implements Runnable
{
    final Audio584234 activity;
    
    Audio584234_TrackInfoErrorRunnable(final Audio584234 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast, since 1 is Toast.LENGTH_LONG.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
