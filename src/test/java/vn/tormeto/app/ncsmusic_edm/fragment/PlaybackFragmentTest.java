/*
 * Checks the playback side of the fragment end to end: clicks on the real buttons go through the
 * media session to PlaybackService, whose MediaPlayer is shadowed by Robolectric, and the results
 * come back as button labels, the title text and the fragment's playback state. Each click drains
 * the main looper so session callbacks have arrived before the asserts. Tracks come from the app's
 * resource arrays, whose first three titles the tests name.
 */
package vn.tormeto.app.ncsmusic_edm.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import unnamed.Track;

import vn.tormeto.app.ncsmusic_edm.R;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackFragmentTest extends AppHost {
    /**
     * The first entry of track_sources, a raw resource inside the app, which plays without a
     * network.
     */
    private static final String FIRST_SOURCE = "android.resource://vn.tormeto.app.ncsmusic_edm/raw/tone_low";

    private String text(final int id) {
        return ((TextView) this.activity.findViewById(id)).getText().toString();
    }

    private void click(final int id) {
        this.activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private int state() {
        // Null until the session has published a state.
        return this.fragment.getPlaybackState().getState();
    }

    private void goOffline() {
        // A null active network makes NetworkUtils.isConnected false.
        shadowOf((ConnectivityManager) this.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void startShowsTheFirstTrack() {
        assertEquals("Low Tone", this.text(R.id.title));
        // Nothing has played yet, so the button offers Play.
        assertEquals("Play", this.text(R.id.play));
    }

    @Test
    public void playStartsTheFirstSourceAndPausePausesIt() {
        this.click(R.id.play);
        // The shadow player prepares with no delay, so one idle takes the state through BUFFERING
        // to PLAYING.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, this.state());
        assertEquals("Pause", this.text(R.id.play));
        // Reads the service's private player to check the shadow's state and source.
        final ShadowMediaPlayer player = shadowOf((MediaPlayer) ReflectionHelpers.getField(this.service, "player"));
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(this.app, Uri.parse(FIRST_SOURCE)), player.getDataSource());
        // A second click on the same button pauses, since the label now reads Pause.
        this.click(R.id.play);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, this.state());
        assertEquals("Play", this.text(R.id.play));
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
    }

    @Test
    public void playOfflineStillPlaysAndAsksForTheInternet() {
        this.goOffline();
        this.click(R.id.play);
        // The local source plays anyway; the toast only asks for a connection.
        assertEquals(PlaybackStateCompat.STATE_PLAYING, this.state());
        assertEquals(this.app.getString(R.string.label_please_connect_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void skipsMoveThroughTheQueueAndWrap() {
        // Each skip may go through the ad first; either way it ends in the skip. Seven skips
        // take the ad's path at least once in almost every run.
        final String[] titles = {"Low Tone", "Middle Tone", "High Tone"};
        for (int i = 1; i <= 6; ++i) {
            this.click(R.id.next);
            // With three tracks, i % 3 names the track after i skips: the third skip wraps back to
            // Low Tone.
            assertEquals(titles[i % 3], this.text(R.id.title));
            assertEquals(PlaybackStateCompat.STATE_PLAYING, this.state());
        }
        // After six skips the index is back at 0, so previous wraps to the last track.
        this.click(R.id.previous);
        assertEquals("High Tone", this.text(R.id.title));
    }

    @Test
    public void skipOfflineOnlyToasts() {
        this.goOffline();
        this.click(R.id.next);
        this.click(R.id.previous);
        // Neither offline skip moved the queue.
        assertEquals("Low Tone", this.text(R.id.title));
        // No state was ever published, so the offline skips never started a track in the service.
        assertNull(this.fragment.getPlaybackState());
        assertEquals(this.app.getString(R.string.label_no_internet_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stateListenerGetsTheStateAndTrackUntilRemoved() {
        final List<Integer> states = new ArrayList<>();
        final List<Track> tracks = new ArrayList<>();
        final PlaybackFragment.PlaybackListener listener = new PlaybackFragment.PlaybackListener() {
            @Override
            public void onPlaybackStateChanged(final PlaybackStateCompat state) {
                states.add(state.getState());
            }

            @Override
            public void onTrackChanged(final Track track) {
                tracks.add(track);
            }
        };
        this.fragment.addStateListener(listener);
        this.click(R.id.play);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, (int) states.get(states.size() - 1));
        // The track is rebuilt from session metadata, so each field checked here made the round
        // trip through PlaybackService.
        final Track track = tracks.get(tracks.size() - 1);
        assertEquals(1L, track.getId());
        assertEquals("Low Tone", track.getTitle());
        assertEquals("EDM", track.getGenre());
        assertEquals(FIRST_SOURCE, track.getSource());
        assertEquals("Low Tone", this.fragment.getCurrentTrack().getTitle());
        // After removal the second click's PAUSED never reaches the lists, so the last entry stays
        // PLAYING.
        this.fragment.removeStateListener(listener);
        this.click(R.id.play);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, (int) states.get(states.size() - 1));
    }

    @Test
    public void resolvePlayStateGroupsTheStates() {
        // A fragment that was never attached gives -1 for null; the attached one gives 0.
        assertEquals(-1, new PlayerFragment().resolvePlayState(null));
        assertEquals(0, this.fragment.resolvePlayState(null));
        for (final int state : new int[] {PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.STATE_PAUSED}) {
            assertEquals(0, this.fragment.resolvePlayState(new PlaybackStateCompat.Builder().setState(state, 0, 1f).build()));
        }
        for (final int state : new int[] {PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_CONNECTING}) {
            assertEquals(1, this.fragment.resolvePlayState(new PlaybackStateCompat.Builder().setState(state, 0, 1f).build()));
        }
        // STATE_ERROR gives -1, the same as a detached fragment's null.
        assertEquals(-1, this.fragment.resolvePlayState(new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_ERROR, 0, 1f).build()));
    }

    @Test
    public void actionListenerHearsOnlyPlainNotifications() {
        final int[] heard = {0};
        final PlaybackFragment.ActionListener listener = new PlaybackFragment.ActionListener() {
            @Override
            public void onActionTriggered() {
                heard[0]++;
            }
        };
        this.fragment.addActionListener(listener);
        // Only the (false, false, true) combination reaches the listener; a true in either of the
        // first two flags, or a false in the third, suppresses it.
        this.fragment.dispatchActionEvent(true, false, true);
        this.fragment.dispatchActionEvent(false, true, true);
        this.fragment.dispatchActionEvent(false, false, false);
        assertEquals(0, heard[0]);
        this.fragment.dispatchActionEvent(false, false, true);
        assertEquals(1, heard[0]);
        this.fragment.removeActionListener(listener);
        // A removed listener hears nothing more.
        this.fragment.dispatchActionEvent(false, false, true);
        assertEquals(1, heard[0]);
    }
}
