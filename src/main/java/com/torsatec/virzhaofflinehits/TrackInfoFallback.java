/*
 * Shows the track-info dialog with only the item's own title and description: it removes the
 * loading dialog, clears state and progress, blanks artist, album, year and stream fields, applies
 * them, then opens the info dialog.
 */
package com.torsatec.virzhaofflinehits;

final class TrackInfoFallback implements Runnable
{
	final Audio584247 owner;
	final AudioItem item;

	TrackInfoFallback(Audio584247 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio584247.DIALOG_TRACK_INFO_LOAD);
		owner.clearTrackInfoState();
		owner.dismissProgress();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(Audio584247.DIALOG_TRACK_INFO);
	}

}
