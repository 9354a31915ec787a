/*
 * Forwards a finished lookup for one item to the activity's showTrackInfo; on error it only
 * updates the activity's stored uri.
 */
package com.torsatec.virzhaofflinehits;

final class Audio584234_TrackInfoLoadCallback implements ShoutcastInfoTask.ResultCallback
{
    final AudioItem item;
    final Audio584234 activity;

    Audio584234_TrackInfoLoadCallback(final Audio584234 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(final String uri, final int code) {
        // Only codes -3 and -1 keep the stream uri on the activity; all other codes are
        // ignored.
        switch (code) {
            case -3:
            // With no break this falls into the empty default, so nothing else runs after the uri
            // is stored.
            case -1: {
                this.activity.lastBadHtml = uri;
            }
            default: {}
        }
    }
}
