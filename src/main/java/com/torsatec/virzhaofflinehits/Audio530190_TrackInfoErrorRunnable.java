package com.torsatec.virzhaofflinehits;

import android.widget.Toast;

// Referenced classes of package com.torsatec.virzhaofflinehits:
//            Audio530190

final class Audio530190_TrackInfoErrorRunnable implements Runnable {

    final Audio530190 owner;

    Audio530190_TrackInfoErrorRunnable(Audio530190 audio530190_pb) {
        owner = audio530190_pb;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first so it does not stay
        // up behind the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
