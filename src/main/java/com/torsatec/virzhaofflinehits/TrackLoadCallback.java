/*
 * Passes a metadata result for one item on to the owner's showTrackInfo. On error it records the
 * failing URL in lastBadHtml only when the status is -3 or -1, and otherwise does nothing.
 */
package com.torsatec.virzhaofflinehits;

final class TrackLoadCallback implements ShoutcastInfoTask.ResultCallback {
    final AudioItem item;
    final Audio584249 owner;

    TrackLoadCallback(Audio584249 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onResult(TrackMetadata result) {
        this.owner.showTrackInfo(this.item, result);
    }

    public final void onError(String url, int status) {
        if (status == -3 || status == -1) {
            this.owner.lastBadHtml = url;
        }
    }
}
