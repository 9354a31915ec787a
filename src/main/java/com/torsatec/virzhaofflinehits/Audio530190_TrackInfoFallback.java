/*
 * Swaps the owner's loading dialog for its track info dialog by writing the owner's info fields
 * directly, leaving artist, album, year and stream status blank.
 */
package com.torsatec.virzhaofflinehits;

final class Audio530190_TrackInfoFallback implements Runnable {

    final AudioItem item;
    final Audio530190 owner;

    Audio530190_TrackInfoFallback(Audio530190 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with no lookup result.
        owner.removeDialog(Audio530190.DIALOG_GETTING_TRACK_INFO);
        owner.cleanTrackInfo();
        // The finished task is dropped here, before the fields are filled, whereas the ready
        // callback drops it only afterwards.
        owner.clearTrackInfoTask();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio530190.DIALOG_TRACK_INFO);
    }
}
