package com.torsatec.virzhaofflinehits;

/**
 * Same fields as a track-info result with no info, plus the notification and dialog 2.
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
	audio.removeDialog(3);
	audio.clearMetadata();
	audio.showPlayingNotification();
	audio.trackInfoTitle = item.title;
	audio.trackInfoArtist = "";
	audio.trackInfoAlbum = "";
	audio.trackInfoYear = "";
	audio.trackInfoShoutcast = "";
	audio.trackInfoDescription = item.description;

	audio.setMetadata();
	audio.trackInfoShowing = true;
	audio.showDialog(2);
}
}
