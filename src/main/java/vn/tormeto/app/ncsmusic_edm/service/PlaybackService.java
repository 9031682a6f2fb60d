/*
 * A media browser service that owns one MediaPlayer and a media session. Commands arrive as
 * session callbacks (play, pause, skip, stop) or as the sleep timer's stop intent; each moves
 * TrackManager or the player, then setState publishes the result through the session.
 * playCurrentTrack is the only path that loads a track: it publishes metadata, resets the player
 * and prepares it asynchronously, and the prepared listener set in onCreate starts playback. The
 * state field mirrors what was last published, so onPlay can tell a pause from every other state.
 */
package vn.tormeto.app.ncsmusic_edm.service;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import unnamed.Track;
import unnamed.TrackManager;

/**
 * Plays TrackManager's queue with one MediaPlayer and publishes its state and current track
 * through a MediaSessionCompat, whose token the fragments' MediaBrowserCompat receives.
 */
public class PlaybackService extends MediaBrowserServiceCompat {
    /**
     * Sent by the sleep timer when it runs out.
     */
    public static final String ACTION_STOP_CMD = "vn.tormeto.app.ncsmusic_edm.ACTION_STOP_CMD";
    private MediaSessionCompat session;
    private MediaPlayer player;
    /**
     * Mirrors the last value passed to setState; starting at STATE_NONE makes the first play load
     * the current track.
     */
    private int state = PlaybackStateCompat.STATE_NONE;

    private final MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            // A paused player resumes where it was; otherwise the current track starts over.
            if (PlaybackService.this.state == PlaybackStateCompat.STATE_PAUSED) {
                PlaybackService.this.player.start();
                PlaybackService.this.setState(PlaybackStateCompat.STATE_PLAYING);
            } else {
                PlaybackService.this.playCurrentTrack();
            }
        }

        @Override
        public void onPause() {
            // pause is valid only in some player states, so it's called only while playing; the
            // session reports PAUSED either way.
            if (PlaybackService.this.player.isPlaying()) {
                PlaybackService.this.player.pause();
            }
            PlaybackService.this.setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onSkipToNext() {
            // The queue moves first so that playCurrentTrack loads the new current track; on an
            // empty queue both calls return without doing anything.
            TrackManager.getInstance().moveToNext();
            PlaybackService.this.playCurrentTrack();
        }

        @Override
        public void onSkipToPrevious() {
            TrackManager.getInstance().moveToPrevious();
            PlaybackService.this.playCurrentTrack();
        }

        @Override
        public void onStop() {
            PlaybackService.this.stopPlayback();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // One player serves the service's whole lifetime; each track reuses it through reset.
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                // Runs once prepareAsync finishes, turning the BUFFERING state into PLAYING.
                mediaPlayer.start();
                PlaybackService.this.setState(PlaybackStateCompat.STATE_PLAYING);
            }
        });
        // The equalizer menu item hands this id to the system's audio effect panel.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("audio_session_id", this.player.getAudioSessionId()).apply();
        this.session = new MediaSessionCompat(this, "PlaybackService");
        this.session.setCallback(this.sessionCallback);
        this.session.setActive(true);
        // Publishing the token lets connected MediaBrowserCompat clients build controllers for
        // this session.
        this.setSessionToken(this.session.getSessionToken());
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent or any other action leaves playback as it is.
        if (intent != null && ACTION_STOP_CMD.equals(intent.getAction())) {
            this.stopPlayback();
        }
        // START_NOT_STICKY means the system doesn't recreate the service after killing it just to
        // redeliver a start.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both were created in onCreate; release frees their native resources, so neither may be
        // used afterwards.
        this.session.release();
        this.player.release();
    }

    @Override
    public BrowserRoot onGetRoot(final String clientPackageName, final int clientUid, final Bundle rootHints) {
        // Every client gets the same root, whatever its package or uid.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(final String parentId, final Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Nothing is browsed: the queue reaches the fragments as session metadata.
        result.sendResult(Collections.<MediaBrowserCompat.MediaItem>emptyList());
    }

    /**
     * Publishes the current track, then prepares its source; onPrepared starts it.
     */
    private void playCurrentTrack() {
        final Track track = TrackManager.getInstance().getCurrentTrack();
        // Empty queue: nothing is published, and the player and state stay as they were.
        if (track == null) {
            return;
        }
        // Each Track field goes into the metadata under its own key, so a listener can rebuild the
        // whole track; in the tests the rebuilt track has the same id, title, genre and source.
        this.session.setMetadata(new MediaMetadataCompat.Builder()
                .putString("__MEDIA_ID", String.valueOf(track.getId()))
                .putString("__TITLE", track.getTitle())
                .putString("__GENRE", track.getGenre())
                .putString("__SOURCE", track.getSource())
                .putString("__ARTWORK", track.getArtwork())
                .putLong("__DURATION", track.getDuration())
                .putLong("__CURRENT_POSITION", track.getCurrentPosition())
                .build());
        // MediaPlayer accepts setDataSource only in the idle state, which reset returns it to from
        // any state, including mid-playback or mid-preparation.
        this.player.reset();
        try {
            this.player.setDataSource(this, Uri.parse(track.getSource()));
            this.player.prepareAsync();
            // BUFFERING is published once prepareAsync has been accepted; the prepared listener
            // later sets PLAYING.
            this.setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException e) {
            // A source that can't be opened leaves the player reset and the session in
            // STATE_ERROR, which resolvePlayState maps to -1.
            e.printStackTrace();
            this.setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    private void stopPlayback() {
        // reset lets the next play set a new data source at once, and STOPPED makes onPlay load
        // the current track from the start rather than resume.
        this.player.reset();
        this.setState(PlaybackStateCompat.STATE_STOPPED);
    }

    private void setState(final int newState) {
        this.state = newState;
        // Position is always reported as unknown and speed as 1, so clients learn only the state.
        this.session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(newState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .build());
    }
}
