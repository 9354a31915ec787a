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
public class Audio530189Test {
    @Test
    public void listsTheBundledTracksAndPlaysATappedRow() {
        // Every bundled track opens as a one-second clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ScreenHost host = new ScreenHost();
        Audio530189 screen = host.start(Audio530189.class).get();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(2, list.getChildCount());
        assertEquals("Sunrise", ((TextView) list.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("First Coffee", ((TextView) list.getChildAt(1).findViewById(R.id.title_text)).getText().toString());

        list.getChildAt(1).performClick();
        host.deliver();
        assertTrue(host.audioService.isPlaying());
        assertEquals("First Coffee", host.audioService.getCurrentItem().title);
        assertEquals(host.audioService.getNowPlayingText(),
                ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.deliver();
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}
