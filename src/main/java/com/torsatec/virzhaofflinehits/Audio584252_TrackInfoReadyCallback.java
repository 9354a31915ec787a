package com.torsatec.virzhaofflinehits;

/**
 * Fills the track-info fields for one item, then swaps the progress dialog for the info dialog.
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
	audio.removeDialog(Audio584252.DIALOG_TRACK_PROGRESS);
	audio.cleanTrackInfo();
	audio.trackInfoTitle = item.title;
	// A null trackInfo blanks artist, album and year, because cleanTrackInfo has already run.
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

	// Every field must be assigned before showDialog reads it.
	audio.resetTrackInfoScroll();
	audio.trackInfoShowing = true;
	audio.clearTrackInfoTask();
	audio.showDialog(Audio584252.DIALOG_TRACK_INFO);
}
}
