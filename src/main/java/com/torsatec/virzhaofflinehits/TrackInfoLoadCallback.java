package com.torsatec.virzhaofflinehits;

final class TrackInfoLoadCallback implements ShoutcastInfoTask.ResultCallback
{
	final Audio584247 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio584247 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) 
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String uri, int statusCode)
	{
		// Only status codes -3 and -1 keep the stream uri on the owner; other failures are
		// ignored here.
		if (statusCode == -3 || statusCode == -1)
		{
			owner.lastBadHtml = uri;
		}
	}

}
