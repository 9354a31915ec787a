/*
 * Routes a stream status lookup for one item back to its owner: a result goes to the owner's
 * showTrackInfo with the item, while an error opens no dialog.
 */
package com.torsatec.virzhaofflinehits;

final class Audio530190_TrackInfoLoadCallback implements ShoutcastInfoTask.ResultCallback {

    final AudioItem item;
    final Audio530190 owner;

    Audio530190_TrackInfoLoadCallback(Audio530190 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    /**
     * Only codes -3 and -1 keep the message text; every other code is dropped.
     */
    @Override
    public final void onError(String uri, int code) {
        switch (code) {
            default:
                return;

            case -3: 
            case -1: 
                // Each such error overwrites the last, so only the latest failing uri is kept.
                owner.lastBadHtml = uri;
                break;
        }
    }
}
