/*
 * Fills the owner's track-info fields from a TrackInfo result and opens the info dialog. Title and
 * description always come from the item; artist, album and year come from the result, or are blank
 * when it is null. The loading dialog is removed first, and the progress indicator is dismissed
 * just before the dialog opens.
 */
package com.torsatec.virzhaofflinehits;

final class TrackInfoReadyCallback implements TrackInfoCallback
{
	final Audio584247 owner;
	final AudioItem item;

	TrackInfoReadyCallback(Audio584247 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		owner.removeDialog(Audio584247.DIALOG_TRACK_INFO_LOAD);
		owner.clearTrackInfoState();
		owner.trackInfoTitle = item.title;
		if (result != null)
		{
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.dismissProgress();
		owner.showDialog(Audio584247.DIALOG_TRACK_INFO);
	}

}
