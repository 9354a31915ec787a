package com.torsatec.virzhaofflinehits;

import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final AppCompatActivity owner;

	TrackInfoErrorRunnable(AppCompatActivity owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Only a toast is shown; no track-info fields are changed here.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
