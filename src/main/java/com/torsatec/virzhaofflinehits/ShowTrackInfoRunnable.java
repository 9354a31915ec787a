/*
 * Shows the owner's track-info dialog for one item using only the item's title and description,
 * with the artist, album, year and shoutcast fields blanked. It first removes the loading dialog,
 * clears earlier state and dismisses the progress indicator, then applies the fields and sets
 * showingTrackInfo before showing the dialog.
 */
package com.torsatec.virzhaofflinehits;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio584249 owner;

    ShowTrackInfoRunnable(Audio584249 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
        this.owner.removeDialog(Audio584247.DIALOG_TRACK_INFO_LOAD);
        this.owner.clearTrackInfoState();
        this.owner.dismissProgress();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audio584247.DIALOG_TRACK_INFO);
    }
}
