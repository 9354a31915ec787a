package com.torsatec.virzhaofflinehits;

/**
 * Fills the activity's track info fields for the item, then shows dialog 2.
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
        // Dialog 3 is removed first so it is gone before dialog 2 opens.
        this.activity.removeDialog(3);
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
        this.activity.setTrackInfoFields();
        // Set before showDialog so the dialog sees the info as showing.
        this.activity.trackInfoShowing = true;
        this.activity.setPlayerStatusText();
        this.activity.showDialog(2);
    }
}
