package com.torsatec.virzhaofflinehits;

/**
 * Fills the track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio584252_TrackInfoReadyCallback implements TrackInfoCallback
{
final Audio584252 audio;
final AudioItem item;
Audio584252_TrackInfoReadyCallback(Audio584252 audio, AudioItem item)
{
	this.audio = audio;
	this.item = item;
}
@Override
public final void onTrackInfo(TrackInfo trackInfo)
{
	audio.removeDialog(3);
	audio.clearMetadata();
	audio.trackInfoTitle = item.title;
	// A null trackInfo blanks artist, album and year, because clearMetadata has already run.
	if (trackInfo != null)
	{
		audio.trackInfoArtist = trackInfo.artist;
		audio.trackInfoAlbum = trackInfo.album;
		audio.trackInfoYear = trackInfo.year;
	}
	else
	{
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
	}
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;

	// Every field must be assigned before setMetadata and showDialog read it.
	audio.setMetadata();
	audio.trackInfoShowing = true;
	audio.showPlayingNotification();
	audio.showDialog(2);
}
}
