package com.torsatec.virzhaofflinehits;

/**
 * Download callback for one item. A result goes on to showTrackInfo.
 */
final class Audio584252_TrackInfoLoadCallback implements ShoutcastInfoTask.ResultCallback
{
	final Audio584252 audio;
	final AudioItem item;

	Audio584252_TrackInfoLoadCallback(Audio584252 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only codes -3 and -1 store the stream uri in lastBadHtml. All other codes are ignored.
		switch (code)
		{
		case -3:
			audio.lastBadHtml = uri;
			break;
		case -1:
			audio.lastBadHtml = uri;
			break;
		}
	}
}
