package com.torsatec.virzhaofflinehits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio584234Test {
    @Test
    public void listsItsTracksAndPlaysATappedRow() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ScreenHost host = new ScreenHost();
        Audio584234 screen = host.start(Audio584234.class).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Long Drive", ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(1)).title);

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.deliver();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Long Drive", host.audioService.getCurrentItem().title);
        TextView title = (TextView) screen.findViewById(R.id.track_title);
        assertEquals(host.audioService.getNowPlayingText(), title.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.deliver();
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
