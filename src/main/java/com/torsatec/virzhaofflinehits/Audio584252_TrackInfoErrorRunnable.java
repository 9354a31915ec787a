package com.torsatec.virzhaofflinehits;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast in its place.
 */
final class Audio584252_TrackInfoErrorRunnable implements Runnable
{
	final Audio584252 audio;

	Audio584252_TrackInfoErrorRunnable(Audio584252 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio584252.DIALOG_TRACK_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
