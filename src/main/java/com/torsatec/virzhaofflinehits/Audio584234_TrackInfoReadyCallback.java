package com.torsatec.virzhaofflinehits;

/**
 * Fills the activity's track info fields for the item, then shows the track info dialog.
 */
final class Audio584234_TrackInfoReadyCallback implements TrackInfoCallback
{
    final AudioItem item;
    final Audio584234 activity;
    
    Audio584234_TrackInfoReadyCallback(final Audio584234 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The loading dialog is removed first so it is gone before the info dialog opens.
        this.activity.removeDialog(Audio584234.DIALOG_TRACK_INFO_LOAD);
        this.activity.cleanTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Without track info, artist, album and year are set to empty strings, so only title and
        // description show.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // Set before showDialog so the dialog sees the info as showing.
        this.activity.trackInfoShowing = true;
        this.activity.clearTrackInfoTask();
        this.activity.showDialog(Audio584234.DIALOG_TRACK_INFO);
    }
}
