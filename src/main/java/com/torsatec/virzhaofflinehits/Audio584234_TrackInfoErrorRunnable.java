/*
 * On a failed track info read, removes the owner's loading dialog and shows a long toast; unlike
 * the fallback, no info dialog follows.
 */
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
        this.activity.removeDialog(Audio584234.DIALOG_TRACK_INFO_LOAD);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
