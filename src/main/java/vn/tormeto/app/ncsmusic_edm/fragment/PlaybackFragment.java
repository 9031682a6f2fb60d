/*
 * Connects to PlaybackService through a MediaBrowserCompat while the fragment is started. Once
 * connected, it builds a MediaControllerCompat, installs it on the host activity and registers a
 * callback. The callback forwards state and metadata changes to overridable hooks, which pass them
 * on to registered PlaybackListeners, with metadata turned into Track objects. The connection
 * pushes the current state and metadata once right away, so listeners get initial values without
 * waiting for a change. Transport helpers play, pause or skip through the controller, and skips
 * first check the network and sometimes show an ad. Listener lists are created on first add as
 * synchronized lists and are walked while holding their lock.
 */
package vn.tormeto.app.ncsmusic_edm.fragment;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import unnamed.NetworkUtils;
import unnamed.ParseUtils;
import unnamed.Track;
import unnamed.TrackManager;

import vn.tormeto.app.ncsmusic_edm.R;
import vn.tormeto.app.ncsmusic_edm.activity.AdCompletionListener;
import vn.tormeto.app.ncsmusic_edm.activity.SuperActivity;
import vn.tormeto.app.ncsmusic_edm.service.PlaybackService;

public class PlaybackFragment extends Fragment {
    /**
     * Created lazily by addStateListener; it stays null until the first listener is added.
     */
    protected List<PlaybackListener> stateListeners;

    protected List<ActionListener> actionListeners;
    private MediaBrowserCompat browser;
    /**
     * Null until the browser connects. onStop does not clear it, so it keeps the last controller
     * after the fragment stops.
     */
    private MediaControllerCompat controller;
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public final void onPlaybackStateChanged(final PlaybackStateCompat state) {
            PlaybackFragment.this.onPlaybackStateChanged(state);
        }

        @Override
        public final void onMetadataChanged(final MediaMetadataCompat metadata) {
            PlaybackFragment.this.onMetadataChanged(metadata);
        }
    };
    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public final void onConnected() {
            try {
                // The session token exists only after connecting, so the controller can only be
                // built here.
                PlaybackFragment.this.controller = new MediaControllerCompat(PlaybackFragment.this.getActivity(), PlaybackFragment.this.browser.getSessionToken());
                PlaybackFragment.this.getActivity().setSupportMediaController(PlaybackFragment.this.controller);
                PlaybackFragment.this.controller.registerCallback(PlaybackFragment.this.controllerCallback);
                // Delivers the current state and track at once, so listeners are initialised even
                // if nothing changes afterwards.
                PlaybackFragment.this.onPlaybackStateChanged(PlaybackFragment.this.controller.getPlaybackState());
                PlaybackFragment.this.onMetadataChanged(PlaybackFragment.this.controller.getMetadata());
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public final void onConnectionFailed() {
            // Only the base behaviour runs; no controller is built, so the transport helpers stay
            // no-ops while it is null.
            super.onConnectionFailed();
        }

        @Override
        public final void onConnectionSuspended() {
            super.onConnectionSuspended();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The browser is created once per fragment instance and is connected and disconnected with
        // each start and stop.
        this.browser = new MediaBrowserCompat(this.getActivity(), new ComponentName(this.getActivity(), PlaybackService.class), this.connectionCallback, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            if (this.browser != null) {
                this.browser.connect();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if (this.browser != null) {
                // The connection is dropped before the callback is unregistered; onStart connects
                // again and registers a new callback on the new controller.
                this.browser.disconnect();
            }
            if (this.controller != null) {
                this.controller.unregisterCallback(this.controllerCallback);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final MediaControllerCompat getController() {
        return this.controller;
    }

    public final PlaybackStateCompat getPlaybackState() {
        // Returns null both before the first connection and when the session has no state.
        return (this.controller != null) ? this.controller.getPlaybackState() : null;
    }

    /**
     * Returns 0 when playback is stopped or paused, 1 when it is playing or about to play,
     * and -1 when there is no controller or the state is not recognised.
     */
    protected final int resolvePlayState(final PlaybackStateCompat state) {
        // A null state counts as STATE_NONE, so it falls in the first group and yields 0.
        if (this.controller != null) {
            final int currentState = (state == null) ? PlaybackStateCompat.STATE_NONE : state.getState();
            if (currentState == PlaybackStateCompat.STATE_PAUSED || currentState == PlaybackStateCompat.STATE_STOPPED || currentState == PlaybackStateCompat.STATE_NONE) {
                return 0;
            }
            if (currentState == PlaybackStateCompat.STATE_PLAYING || currentState == PlaybackStateCompat.STATE_BUFFERING || currentState == PlaybackStateCompat.STATE_CONNECTING) {
                return 1;
            }
        }
        // Error, skipping and other states also reach here and give -1.
        return -1;
    }

    protected final void togglePlayback() {
        if (this.controller != null) {
            final PlaybackStateCompat state = this.controller.getPlaybackState();
            final int currentState = (state == null) ? PlaybackStateCompat.STATE_NONE : state.getState();
            if (currentState == PlaybackStateCompat.STATE_PAUSED || currentState == PlaybackStateCompat.STATE_STOPPED || currentState == PlaybackStateCompat.STATE_NONE) {
                // Play is sent even without a network; the toast only warns about it.
                this.controller.getTransportControls().play();
                if (!NetworkUtils.isConnected(this.getActivity())) {
                    Toast.makeText(this.getActivity(), R.string.label_please_connect_internet, Toast.LENGTH_SHORT).show();
                }
            }
            else if (currentState == PlaybackStateCompat.STATE_PLAYING || currentState == PlaybackStateCompat.STATE_BUFFERING || currentState == PlaybackStateCompat.STATE_CONNECTING) {
                // States outside both groups, such as an error, send no command.
                this.controller.getTransportControls().pause();
            }
        }
    }

    /**
     * Without a network, nothing is skipped and only a toast is shown. Without a controller,
     * nothing happens at all.
     */
    protected final void skipNext() {
        if(! NetworkUtils.isConnected(this.getActivity())) {
            Toast.makeText(this.getActivity(), R.string.label_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.controller != null) {
            if (this.getActivity() instanceof SuperActivity) {
                // Roughly one in three skips goes through an ad first.
                if (new Random().nextInt(225) % 3 == 0) {
                    ((SuperActivity)this.getActivity()).showAd(new AdCompletionListener() {
                        @Override
                        public final void onAdFinished() {
                            // The skip is deferred until the ad reports that it has finished,
                            // using the controller field as it is at that moment.
                            PlaybackFragment.this.controller.getTransportControls().skipToNext();
                        }
                    }, false);
                    return;
                }
            }
            this.controller.getTransportControls().skipToNext();
        }
    }

    /**
     * Works like skipNext, but moves to the previous track.
     */
    protected final void skipPrevious() {
        if(! NetworkUtils.isConnected(this.getActivity())) {
            Toast.makeText(this.getActivity(), R.string.label_no_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        if (this.controller != null) {
            if (this.getActivity() instanceof SuperActivity) {
                // Roughly one in three skips goes through an ad first.
                if (new Random().nextInt(225) % 3 == 0) {
                    ((SuperActivity)this.getActivity()).showAd(new AdCompletionListener() {
                        @Override
                        public final void onAdFinished() {
                            PlaybackFragment.this.controller.getTransportControls().skipToPrevious();
                        }
                    }, false);
                    return;
                }
            }
            this.controller.getTransportControls().skipToPrevious();
        }
    }


    protected void onPlaybackStateChanged(final PlaybackStateCompat state) {
        if (this.stateListeners != null) {
            // The iteration is locked on the synchronized list, so add and remove calls from other
            // threads wait until every listener has been called; null entries are skipped.
            synchronized (this.stateListeners) {
                if (!this.stateListeners.isEmpty()) {
                    final Iterator<PlaybackListener> iterator = this.stateListeners.iterator();
                    while (iterator.hasNext()) {
                        final PlaybackListener next = iterator.next();
                        if (next != null) {
                            next.onPlaybackStateChanged(state);
                        }
                    }
                }
            }
        }
    }

    protected void onMetadataChanged(final MediaMetadataCompat metadata) {
        if (this.stateListeners != null) {
            synchronized (this.stateListeners) {
                if (!this.stateListeners.isEmpty()) {
                    final Iterator<PlaybackListener> iterator = this.stateListeners.iterator();
                    while (iterator.hasNext()) {
                        final PlaybackListener next = iterator.next();
                        if (next != null) {
                            // Without metadata, each listener gets TrackManager's current track
                            // instead.
                            if (metadata == null) {
                                next.onTrackChanged(TrackManager.getInstance().getCurrentTrack());
                            }
                            else {
                                // toTrack runs inside the loop, so each listener gets its own
                                // Track instance.
                                next.onTrackChanged(toTrack(metadata));
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Listeners are only notified when listItemClick and optionSelected are both false and
     * notifyListeners is true. If either of the first two flags is true, the method returns at the
     * first non-null listener without calling anyone, so (true, false, true) notifies nobody,
     * while (false, false, true) calls onActionTriggered on every non-null listener.
     */
    protected final void dispatchActionEvent(final boolean listItemClick, final boolean optionSelected, final boolean notifyListeners) {
        if (this.actionListeners != null) {
            synchronized (this.actionListeners) {
                if (!this.actionListeners.isEmpty()) {
                    final Iterator<ActionListener> iterator = this.actionListeners.iterator();
                    while (iterator.hasNext()) {
                        final ActionListener next = iterator.next();
                        if (next != null) {
                            if (listItemClick) {
                                return;
                            }
                            if (optionSelected) {
                                return;
                            }
                            if (notifyListeners) {
                                next.onActionTriggered();
                            }
                        }
                    }
                }
            }
        }
    }

    public final Track getCurrentTrack() {
        // With a controller this can return null when the session has no metadata; TrackManager is
        // consulted only when there is no controller.
        return (this.controller != null) ? toTrack(this.controller.getMetadata()) : TrackManager.getInstance().getCurrentTrack();
    }
    /**
     * Copies the session's custom metadata keys into a new Track and returns null for null
     * metadata. A media id that ParseUtils cannot parse becomes 0, and a missing long key reads as
     * 0.
     */
    private static Track toTrack(final MediaMetadataCompat mediaMetadataCompat) {
        Track track = null;
        if (mediaMetadataCompat != null) {
            track = new Track();
            track.setId(ParseUtils.parseLong(mediaMetadataCompat.getString("__MEDIA_ID"), 0L));
            track.setTitle(mediaMetadataCompat.getString("__TITLE"));
            track.setGenre(mediaMetadataCompat.getString("__GENRE"));
            track.setCurrentPosition(mediaMetadataCompat.getLong("__CURRENT_POSITION"));
            track.setDuration(mediaMetadataCompat.getLong("__DURATION"));
            track.setSource(mediaMetadataCompat.getString("__SOURCE"));
            track.setArtwork(mediaMetadataCompat.getString("__ARTWORK"));
        }
        return track;
    }

    public final void addStateListener(final PlaybackListener playbackListener) {
        if (this.stateListeners == null) {
            // The list is created on first use as a synchronized ArrayList; duplicates are
            // allowed, so a listener added twice is notified twice.
            this.stateListeners = Collections.synchronizedList(new ArrayList<PlaybackListener>());
        }
        this.stateListeners.add(playbackListener);
    }

    public final void removeStateListener(final PlaybackListener playbackListener) {
        if (this.stateListeners != null) {
            // List.remove drops only the first matching entry, so a listener added twice needs two
            // removals.
            this.stateListeners.remove(playbackListener);
        }
    }


    public final void addActionListener(final ActionListener actionListener) {
        if (this.actionListeners == null) {
            this.actionListeners = Collections.synchronizedList(new ArrayList<ActionListener>());
        }
        this.actionListeners.add(actionListener);
    }

    public final void removeActionListener(final ActionListener actionListener) {
        if (this.actionListeners != null) {
            this.actionListeners.remove(actionListener);
        }
    }

    /**
     * Receives each playback state change, which may be null, and each track change, where the
     * Track may be null when there is no metadata.
     */
    public interface PlaybackListener {
        void onPlaybackStateChanged(final PlaybackStateCompat state);

        void onTrackChanged(final Track track);
    }

    /**
     * Called by dispatchActionEvent only when its notify flag is set and the two other flags are
     * clear.
     */
    public interface ActionListener {
        void onActionTriggered();
    }
}
