package com.torsatec.virzhaofflinehits;

// Referenced classes of package com.torsatec.virzhaofflinehits:
//            Audio530190, AudioItem, TrackInfoCallback

final class Audio530190_TrackInfoReadyCallback implements TrackInfoCallback {

    final AudioItem item;
    final Audio530190 owner;

    Audio530190_TrackInfoReadyCallback(Audio530190 audio530190_pb, AudioItem audioitem) {
        owner = audio530190_pb;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Old fields are cleared before refilling. A null trackinfo gives empty strings rather
        // than nulls, so the dialog always receives text.
        owner.removeDialog(3);
        owner.cleanTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoFields();
        // The finished read is dropped only once the info is ready to show.
        owner.showingTrackInfo = true;
        owner.setPlayerStatusText();
        owner.showDialog(2);
    }
}
