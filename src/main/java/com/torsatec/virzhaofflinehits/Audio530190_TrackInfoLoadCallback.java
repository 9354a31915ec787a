package com.torsatec.virzhaofflinehits;

// Referenced classes of package com.torsatec.virzhaofflinehits:
//            AudioItem, Audio530190, ShoutcastInfoTask

final class Audio530190_TrackInfoLoadCallback implements ShoutcastInfoTask.ResultCallback {

    final AudioItem item;
    final Audio530190 owner;

    Audio530190_TrackInfoLoadCallback(Audio530190 audio530190_pb, AudioItem audioitem) {
        owner = audio530190_pb;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 keep the message text; every other code is dropped.
     */
    @Override
    public final void onError(String s, int i) {
        switch (i) {
            default:
                return;

            case -3: 
            case -1: 
                owner.lastBadHtml = s;
                break;
        }
    }
}
