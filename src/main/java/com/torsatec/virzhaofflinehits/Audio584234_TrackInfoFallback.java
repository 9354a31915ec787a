package com.torsatec.virzhaofflinehits;

/**
 * Shows the info dialog with only the item's title and description; every other field is blanked.
 */
final class Audio584234_TrackInfoFallback implements Runnable
{
    final AudioItem item;
    final Audio584234 activity;
    
    Audio584234_TrackInfoFallback(final Audio584234 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio584234.DIALOG_TRACK_INFO_LOAD);
        // Same steps as the track info callback, except the finished load is dropped before the
        // fields are filled.
        this.activity.cleanTrackInfo();
        this.activity.clearTrackInfoTask();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.trackInfoShowing = true;
        this.activity.showDialog(Audio584234.DIALOG_TRACK_INFO);
    }
}
