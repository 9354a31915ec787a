/*
 * Receives the result of a track-info lookup for one item and shows it in the owner's track-info
 * dialog. The title and description always come from the item. Artist, album and year come from
 * the lookup, and are blank when it returns null.
 */
package com.torsatec.virzhaofflinehits;

final class TrackInfoListener implements TrackInfoCallback {
    final AudioItem item;
    final Audio584249 owner;

    TrackInfoListener(Audio584249 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(Audio584247.DIALOG_TRACK_INFO_LOAD);
        this.owner.clearTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with empty metadata fields.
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
        // Set before the info dialog is shown.
        this.owner.showingTrackInfo = true;
        this.owner.dismissProgress();
        this.owner.showDialog(Audio584247.DIALOG_TRACK_INFO);
    }
}
