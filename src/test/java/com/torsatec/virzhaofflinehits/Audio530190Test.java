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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio530190Test {
    @Test
    public void expandsItsBundledPlaylistAndPlaysATappedRow() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ScreenHost host = new ScreenHost();
        Audio530190 screen = host.start(Audio530190.class).get();

        // No saved list yet: the manager expands the arrays, and the bundled M3U gives the last two rows.
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(((AudioItem) adapter.getItem(i)).title);
        }
        assertEquals(Arrays.asList("Sunset", "Night Walk", "Moonrise", "Last Train"), titles);
        assertEquals(PlaylistStatus.SAVED, Audio530190_PlaylistManager.readStatus(screen));

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        host.deliver();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Moonrise", host.audioService.getCurrentItem().title);
        assertEquals(host.audioService.getNowPlayingText(), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.deliver();
        assertEquals(AudioService.PlaybackState.Paused, host.audioService.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
