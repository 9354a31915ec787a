package com.torsatec.virzhaofflinehits;

final class TrackInfoListener implements TrackInfoCallback {
    final AudioItem item;
    final Audio584249 owner;

    TrackInfoListener(Audio584249 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Null info blanks artist, album and year so values from an earlier track are not shown; title
     * and description always come from the item.
     */
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfo();
        // Set before showDialog(2) is called.
        this.owner.showingTrackInfo = true;
        this.owner.dismissProgress();
        this.owner.showDialog(2);
    }
}
