/*
 * Drives the options menu of the now-playing fragment: the sleep timer dialog, share, volume and
 * equalizer. Menu clicks go through the activity's shadow and then drain the main looper, and the
 * timer checks read TimerPreferences directly, so each test sees what the fragment stored and not
 * only what it drew. Whether a countdown runs is read from the fragment's private timerTask field.
 */
package vn.tormeto.app.ncsmusic_edm.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Future;

import unnamed.StorageUtils;
import unnamed.TimerPreferences;

import vn.tormeto.app.ncsmusic_edm.R;
import vn.tormeto.app.ncsmusic_edm.activity.MainActivity;
import vn.tormeto.app.ncsmusic_edm.service.PlaybackService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NowPlayingFragmentTest extends AppHost {
    /**
     * Intent action of the system audio effect panel; registering an activity for it makes the
     * equalizer item visible.
     */
    private static final String EQUALIZER = "android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL";

    private void clickMenuItem(final int id) {
        shadowOf(this.activity).clickMenuItem(id);
        // Idling lets work the click posted finish before the caller looks.
        shadowOf(getMainLooper()).idle();
    }

    private Dialog openTimer() {
        this.clickMenuItem(R.id.action_timer);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The menu as the fragment builds it.
     */
    private Menu menu() {
        // A fresh MenuBuilder each call, so icon tint and visibility reflect the fragment's
        // current state rather than an earlier menu.
        final Menu menu = new MenuBuilder(this.activity);
        this.fragment.onCreateOptionsMenu(menu, this.activity.getMenuInflater());
        return menu;
    }

    private boolean checked(final Dialog dialog, final int id) {
        return ((RadioButton) dialog.findViewById(id)).isChecked();
    }

    private String time(final Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.time)).getText().toString();
    }

    private boolean ticking() {
        // A null or cancelled task means no countdown is running.
        final Future<?> task = ReflectionHelpers.getField(this.fragment, "timerTask");
        return task != null && !task.isCancelled();
    }

    @Test
    public void timerPresetTintsTheIconAndTheSwitchTurnsItOff() {
        final Dialog dialog = this.openTimer();
        // Taken before the click, so the stored start time must be at or after it.
        final long before = System.currentTimeMillis();
        // radio2 is the 30-minute preset.
        dialog.findViewById(R.id.radio2).performClick();
        assertTrue(TimerPreferences.isTimerEnabled(this.app));
        assertEquals(30L, TimerPreferences.getTimerMinutes(this.app));
        assertTrue(TimerPreferences.getTimerStartTime(this.app) >= before);
        assertFalse(this.checked(dialog, R.id.radio1) || this.checked(dialog, R.id.radio3) || this.checked(dialog, R.id.radio4));
        assertTrue(this.checked(dialog, R.id.radio2));
        // A running timer shows minutes and seconds with a trailing apostrophe; the expired
        // display has none.
        assertEquals("30:00'", this.time(dialog));
        assertTrue(this.ticking());
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(this.app, R.color.color_timer_on), PorterDuff.Mode.SRC_IN),
                this.menu().findItem(R.id.action_timer).getIcon().getColorFilter());

        ((SwitchCompat) dialog.findViewById(R.id.switchWidget)).setChecked(false);
        // Switching off clears the enabled flag, unchecks the preset, cancels the task and removes
        // the tint.
        assertFalse(TimerPreferences.isTimerEnabled(this.app));
        assertFalse(this.checked(dialog, R.id.radio2));
        assertFalse(this.ticking());
        assertNull(this.menu().findItem(R.id.action_timer).getIcon().getColorFilter());
    }

    @Test
    public void timerSeekBarSetsMinutesAndClearsThePresets() {
        final Dialog dialog = this.openTimer();
        dialog.findViewById(R.id.radio1).performClick();
        final SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);
        final SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Touching the bar stops the running countdown until the touch ends.
        listener.onStartTrackingTouch(seekBar);
        assertFalse(this.ticking());
        seekBar.setProgress(45);
        // Progress counts in minutes: 45 stores 45 and shows 45:00'.
        listener.onStopTrackingTouch(seekBar);
        assertTrue(TimerPreferences.isTimerEnabled(this.app));
        assertEquals(45L, TimerPreferences.getTimerMinutes(this.app));
        // A value from the bar unchecks the preset chosen before.
        assertFalse(this.checked(dialog, R.id.radio1));
        assertEquals("45:00'", this.time(dialog));
        assertTrue(this.ticking());
    }

    @Test
    public void dismissingTheTimerStopsOnlyTheCountdown() {
        final Dialog dialog = this.openTimer();
        dialog.findViewById(R.id.radio3).performClick();
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        // Closing the dialog cancels the ticker but keeps the stored timer, 60 minutes from
        // radio3, on in preferences.
        assertFalse(this.ticking());
        assertTrue(TimerPreferences.isTimerEnabled(this.app));
        assertEquals(60L, TimerPreferences.getTimerMinutes(this.app));
    }

    @Test
    public void timerExpiryStopsPlayback() throws Exception {
        // Play first, so there is a playback state for the stop to change.
        this.activity.findViewById(R.id.play).performClick();
        shadowOf(getMainLooper()).idle();
        TimerPreferences.setTimerEnabled(this.app, true);
        TimerPreferences.setTimerMinutes(this.app, 1);
        // Started 61 s ago with a 1 minute length: already 1 s past expiry when the dialog opens.
        TimerPreferences.setTimerStartTime(this.app, System.currentTimeMillis() - 61000);
        // Clears earlier start records, so the next started service is the stop intent.
        shadowOf(this.app).clearStartedServices();
        final Dialog dialog = this.openTimer();
        // The ticker's first tick comes 100 ms after the dialog opens, posted to the main thread.
        Thread.sleep(300);
        // The tick was posted from another thread; idling runs it on the main looper.
        shadowOf(getMainLooper()).idle();
        assertEquals("00:00", this.time(dialog));
        assertFalse(TimerPreferences.isTimerEnabled(this.app));
        assertFalse(dialog.isShowing());
        // Robolectric only records startService, so the test hands the intent to the service
        // itself.
        final Intent stop = shadowOf(this.app).getNextStartedService();
        assertEquals("vn.tormeto.app.ncsmusic_edm.ACTION_STOP_CMD", stop.getAction());
        assertEquals(PlaybackService.class.getName(), stop.getComponent().getClassName());
        this.service.onStartCommand(stop, 0, 1);
        shadowOf(getMainLooper()).idle();
        // The session's STOPPED state reaches the fragment through its controller.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, this.fragment.getPlaybackState().getState());
    }

    @Test
    public void checkTimerExpiredClearsOnlyATimerThatRanOut() {
        // Fresh preferences have the timer off, which never counts as expired.
        assertFalse(NowPlayingFragment.checkTimerExpired(this.app));
        TimerPreferences.setTimerEnabled(this.app, true);
        TimerPreferences.setTimerMinutes(this.app, 15);
        TimerPreferences.setTimerStartTime(this.app, System.currentTimeMillis());
        // Started just now with 15 minutes: not expired, and the flag stays on.
        assertFalse(NowPlayingFragment.checkTimerExpired(this.app));
        assertTrue(TimerPreferences.isTimerEnabled(this.app));
        // Exactly 15 × 60000 ms ago: the elapsed time reaches the length, which counts as expired
        // and turns the timer off.
        TimerPreferences.setTimerStartTime(this.app, System.currentTimeMillis() - 15 * 60000);
        assertTrue(NowPlayingFragment.checkTimerExpired(this.app));
        assertFalse(TimerPreferences.isTimerEnabled(this.app));
    }

    @Test
    public void shareSendsTheCapture() {
        this.clickMenuItem(R.id.action_share);
        // The capture goes to the external app folder under a fixed name.
        final File capture = new File(StorageUtils.getStorageDir(this.app, true), "capture.jpg");
        assertTrue(capture.length() > 0);
        final Intent sent = shadowOf(this.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals(Uri.fromFile(capture), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The text carries the app's store page address.
        assertEquals("market://details?id=vn.tormeto.app.ncsmusic_edm", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareThatCannotWriteTheCaptureToasts() {
        // A folder in capture.jpg's place can't be opened for writing.
        assertTrue(new File(StorageUtils.getStorageDir(this.app, true), "capture.jpg").mkdirs());
        this.clickMenuItem(R.id.action_share);
        // A failed write shows the error toast and starts no activity.
        assertEquals(this.app.getString(R.string.toast_error_promo_app), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.app).getNextStartedActivity());
    }

    @Test
    public void volumeShowsThePanelAtTheSameLevel() {
        final AudioManager audioManager = (AudioManager) this.app.getSystemService(Context.AUDIO_SERVICE);
        // Flag 0, so setting 7 here shows no UI; only the menu click can set FLAG_SHOW_UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        this.clickMenuItem(R.id.action_volume);
        assertEquals(7, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The shadow keeps the last flags for each stream in a private map, read here by
        // reflection.
        final Map<Integer, ?> streams = ReflectionHelpers.getField(shadowOf(audioManager), "streamStatus");
        // The menu set the same level again with FLAG_SHOW_UI, which brings up the system volume
        // panel without changing the volume.
        assertEquals(AudioManager.FLAG_SHOW_UI, (int) ReflectionHelpers.callInstanceMethod(streams.get(AudioManager.STREAM_MUSIC), "getFlag"));
    }

    @Test
    public void equalizerShowsWhenOneResolvesAndGetsTheSessionId() {
        // With no activity for the effect panel the item is hidden.
        assertFalse(this.menu().findItem(R.id.action_equalizer).isVisible());
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "equalizer";
        info.activityInfo.name = "Equalizer";
        shadowOf(this.app.getPackageManager()).addResolveInfoForIntent(new Intent(EQUALIZER), info);
        // A new activity and fragment are built after registering the panel, and with them the
        // item shows.
        this.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        this.fragment = (PlayerFragment) this.activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(this.menu().findItem(R.id.action_equalizer).isVisible());

        this.clickMenuItem(R.id.action_equalizer);
        // Clicking stores audio_effect_enable as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(this.app).getBoolean("audio_effect_enable", false));
        final Intent started = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(EQUALIZER, started.getAction());
        final int sessionId = PreferenceManager.getDefaultSharedPreferences(this.app).getInt("audio_session_id", 0);
        // PlaybackService stored its player's session id at creation; the panel gets that same id.
        assertTrue(sessionId != 0);
        assertEquals(sessionId, started.getIntExtra("android.media.extra.AUDIO_SESSION", 0));
    }

    @Test
    public void equalizerNotFoundToasts() {
        // With activity checking on, starting an intent nothing resolves throws
        // ActivityNotFoundException, which ends in this toast.
        shadowOf(this.app).checkActivities(true);
        this.clickMenuItem(R.id.action_equalizer);
        assertEquals(this.app.getString(R.string.label_equalizer_not_found), ShadowToast.getTextOfLatestToast());
    }
}
