/*
 * Base class for the fragment tests: before each test it wires PlaybackService into Robolectric
 * and launches MainActivity, leaving app, service, activity and fragment in fields for subclasses.
 * The order matters: the binding needs the service to exist, and the activity must start after the
 * binding is registered, since its fragment binds to PlaybackService.
 */
package vn.tormeto.app.ncsmusic_edm.fragment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.session.MediaController;
import android.service.media.MediaBrowserService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Collections;

import unnamed.Track;
import unnamed.TrackManager;

import vn.tormeto.app.ncsmusic_edm.activity.MainActivity;
import vn.tormeto.app.ncsmusic_edm.service.PlaybackService;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, which is the host here: it does the system's part (the
 * media session service, binding the fragment's MediaBrowserCompat to PlaybackService, a media
 * length for each source) and then launches MainActivity as the launcher would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RealMediaController.class)
public abstract class AppHost {
    /**
     * Replaces Robolectric's MediaController shadow, so the real controller reads the session.
     */
    @Implements(MediaController.class)
    public static class RealMediaController {
    }

    protected Application app;
    protected PlaybackService service;
    protected MainActivity activity;
    protected PlayerFragment fragment;

    @Before
    public void startApp() {
        this.app = RuntimeEnvironment.getApplication();
        SessionServiceStandIn.install(this.app);
        // Every data source reports 60000 ms of media and no preparation delay, so prepareAsync
        // completes as soon as the main looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setupService runs onCreate, so the player and session already exist before anything
        // binds.
        this.service = Robolectric.setupService(PlaybackService.class);
        final ComponentName component = new ComponentName(this.app, PlaybackService.class);
        // Any bindService for this component gets the binder the service returns for the media
        // browser interface.
        shadowOf(this.app).setComponentNameAndServiceForBindService(component,
                this.service.onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(component)));
        // The queue outlives a test, as it outlives a screen; a new start fills it again.
        TrackManager.getInstance().setQueue(Collections.<Track>emptyList());
        this.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs posted work such as the browser connection, so the fragment is connected when a
        // test begins.
        shadowOf(getMainLooper()).idle();
        // MainActivity placed the fragment in android.R.id.content.
        this.fragment = (PlayerFragment) this.activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }
}
