package com.torsatec.virzhaofflinehits;

/**
 * Same fields as a track-info result with no info, then ends the load and shows the info dialog.
 */
final class Audio584252_TrackInfoFallback implements Runnable
{
final Audio584252 audio;
final AudioItem item;
Audio584252_TrackInfoFallback(Audio584252 audio, AudioItem item)
{
	this.audio = audio;
	this.item = item;
}
@Override
public final void run()
{
	audio.removeDialog(Audio584252.DIALOG_TRACK_PROGRESS);
	audio.cleanTrackInfo();
	audio.clearTrackInfoTask();
	audio.trackInfoTitle = item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;

	audio.resetTrackInfoScroll();
	audio.trackInfoShowing = true;
	audio.showDialog(Audio584252.DIALOG_TRACK_INFO);
}
}
