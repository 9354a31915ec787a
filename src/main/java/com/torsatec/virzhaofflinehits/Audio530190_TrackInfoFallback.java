package com.torsatec.virzhaofflinehits;

// Referenced classes of package com.torsatec.virzhaofflinehits:
//            Audio530190, AudioItem

final class Audio530190_TrackInfoFallback implements Runnable {

    final AudioItem item;
    final Audio530190 owner;

    Audio530190_TrackInfoFallback(Audio530190 audio530190_pb, AudioItem audioitem) {
        owner = audio530190_pb;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Shows the item's own title and description with no lookup result.
        owner.removeDialog(3);
        owner.cleanTrackInfo();
        owner.setPlayerStatusText();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
