package com.torsatec.virzhaofflinehits;

final class Audio530190_TrackInfoReadyCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio530190 owner;

    Audio530190_TrackInfoReadyCallback(Audio530190 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Old fields are cleared before refilling. A null trackInfo gives empty strings rather
        // than nulls, so the dialog always receives text.
        owner.removeDialog(Audio530190.DIALOG_GETTING_TRACK_INFO);
        owner.cleanTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        // The finished read is dropped only once the info is ready to show.
        owner.showingTrackInfo = true;
        owner.clearTrackInfoTask();
        owner.showDialog(Audio530190.DIALOG_TRACK_INFO);
    }
}
