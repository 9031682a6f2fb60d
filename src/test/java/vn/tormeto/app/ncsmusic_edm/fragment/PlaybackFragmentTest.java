package vn.tormeto.app.ncsmusic_edm.fragment;

import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import org.junit.Test;

import vn.tormeto.app.ncsmusic_edm.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackFragmentTest extends AppHost {
    private String title() {
        return ((TextView) this.activity.findViewById(R.id.title)).getText().toString();
    }

    private String playLabel() {
        return ((TextView) this.activity.findViewById(R.id.play)).getText().toString();
    }

    private void click(final int id) {
        this.activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void startShowsTheFirstTrack() {
        assertNotNull(this.fragment.getController());
        assertEquals("Low Tone", this.title());
        assertEquals("Play", this.playLabel());
    }

    @Test
    public void playThenPause() {
        this.click(R.id.play);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, this.fragment.getPlaybackState().getState());
        assertEquals("Pause", this.playLabel());
        this.click(R.id.play);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, this.fragment.getPlaybackState().getState());
        assertEquals("Play", this.playLabel());
    }
}
