/*
 * Reports a failed track-info lookup: closes the track-info loading dialog on the owner and shows
 * a long toast with the error message.
 */
package com.torsatec.virzhaofflinehits;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio584247 owner;

	TrackInfoErrorRunnable(Audio584247 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(Audio584247.DIALOG_TRACK_INFO_LOAD);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
