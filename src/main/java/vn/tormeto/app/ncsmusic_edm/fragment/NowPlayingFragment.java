/*
 * Base for now-playing screens that adds an options menu with a sleep timer, screenshot sharing,
 * the system volume panel and the system audio-effect panel. The sleep timer's state (enabled
 * flag, minutes, start time) lives in TimerPreferences. The timer dialog's listener classes write
 * that state. A single-thread scheduler posts a tick once per second to this fragment's Handler,
 * and each tick redraws the remaining time. When the time reaches zero, the tick disables the
 * timer, closes the dialog and sends a stop command to PlaybackService. Each menu refresh
 * re-inflates the menu and tints the timer icon from the enabled flag.
 */
package vn.tormeto.app.ncsmusic_edm.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.StorageUtils;
import unnamed.TimerPreferences;

import vn.tormeto.app.ncsmusic_edm.R;
import vn.tormeto.app.ncsmusic_edm.service.PlaybackService;

public abstract class NowPlayingFragment extends PlaybackFragment {
    public static boolean timerActive = false;
    /**
     * Static, so it is shared by every instance; onCreate sets it and onCreateOptionsMenu reads it
     * to show or hide the equalizer item.
     */
    private static boolean equalizerAvailable;
    /**
     * Package-private so the timer listener classes can write to it. It stays null until the timer
     * dialog is first opened, and until then timerTick does nothing.
     */
    TextView timerText;
    private AlertDialog timerDialog;
    /**
     * Created with the fragment and bound to that thread's looper, so posted ticks touch views on
     * that thread rather than on the scheduler thread.
     */
    private final Handler handler = new Handler();
    /**
     * One background thread whose only job is to post timerTick. It is shut down in onDestroy, and
     * after that startTimerTicker schedules nothing.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Runs on the handler's thread once per scheduled tick, recomputing the remaining time from
     * the stored preferences on each run rather than counting down locally.
     */
    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            try {
                if (timerText != null) {
                    // The cast applies to the stored minutes before the multiplication, so 15
                    // minutes gives 900 seconds.
                    final int timerDuration = (int) TimerPreferences.getTimerMinutes(activity) * 60;
                    // Integer division truncates to whole seconds; a start 100.9 s ago counts as
                    // 100 s.
                    final int timerElapsed = (int) ((System.currentTimeMillis() - TimerPreferences.getTimerStartTime(activity)) / 1000);
                    final int remainingDuration = timerDuration - timerElapsed;
                    // Example: 900 s total and 100 s elapsed leaves 800 s and takes the else
                    // branch; after 900 s or more the value is zero or negative and the timer
                    // ends.
                    if (remainingDuration <= 0) {
                        TimerPreferences.setTimerEnabled(activity, false);
                        timerText.setText("00:00");
                        // The menu is rebuilt so the timer icon loses its tint now that the flag
                        // is off.
                        refreshOptionsMenu();
                        if (timerDialog != null) {
                            // Dismissing fires TimerDismissListener, which cancels the ticker so
                            // this branch does not repeat every second.
                            timerDialog.dismiss();
                        }
                        // The stop request goes to PlaybackService as a command intent.
                        activity.startService(new Intent(activity, PlaybackService.class).setAction("vn.tormeto.app.ncsmusic_edm.ACTION_STOP_CMD"));
                    } else {
                        // formatElapsedTime gives MM:SS below one hour and H:MM:SS above, so 800 s
                        // shows as 13:20' and 5400 s as 1:30:00'.
                        timerText.setText(DateUtils.formatElapsedTime(remainingDuration) + "\'");
                        timerText.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Handle for the current fixed-rate schedule, kept so stopTimerTicker can cancel it.
     */
    private ScheduledFuture<?> timerTask;
    /**
     * Cached in onCreate and used by the listener classes through the fragment.
     */
    protected Activity activity;

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.activity = this.getActivity();
        final Context context = this.activity;
        final Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
        // MATCH_DEFAULT_ONLY limits the lookup to activities that accept the DEFAULT category,
        // which startActivity also requires.
        final List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        equalizerAvailable = list != null && !list.isEmpty();
        // The return value is ignored; the call only turns off a timer that ran out while the
        // screen was gone, so the icon starts untinted.
        checkTimerExpired(this.activity);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_nowplaying, menu);
        // The equalizer item is shown only when some installed activity handles the audio-effect
        // panel intent.
        menu.findItem(R.id.action_equalizer).setVisible(equalizerAvailable);

        try {
            // SRC_IN replaces the icon's colour with the timer colour while keeping its shape; any
            // exception leaves the icon as inflated.
            final Drawable icon = menu.findItem(R.id.action_timer).getIcon();
            if (icon != null) {
                if (TimerPreferences.isTimerEnabled(this.getActivity())) {
                    icon.setColorFilter(ContextCompat.getColor(this.getActivity(), R.color.color_timer_on), PorterDuff.Mode.SRC_IN);
                } else {
                    icon.clearColorFilter();
                }
            }
        } catch (final Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forces the menu to be rebuilt so the timer icon reflects any change made while the
        // screen was paused.
        this.refreshOptionsMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the ticker before shutting the scheduler down, so no task remains scheduled on
        // it.
        this.stopTimerTicker();
        if (this.scheduler != null) {
            this.scheduler.shutdown();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_timer:
                final View inflate = this.activity.getLayoutInflater().inflate(R.layout.layout_timer, null);
                // The dialog's text view becomes the target of timerTick and all the timer
                // listeners from here on.
                this.timerText = (TextView)inflate.findViewById(R.id.time);
                final SwitchCompat switchCompat = (SwitchCompat)inflate.findViewById(R.id.switchWidget);
                final SeekBar seekBar = (SeekBar)inflate.findViewById(R.id.seekBar);
                final RadioButton radioButton = (RadioButton)inflate.findViewById(R.id.radio1);
                final RadioButton radioButton2 = (RadioButton)inflate.findViewById(R.id.radio2);
                final RadioButton radioButton3 = (RadioButton)inflate.findViewById(R.id.radio3);
                final RadioButton radioButton4 = (RadioButton)inflate.findViewById(R.id.radio4);
                // Index order matters: TimerOptionClickListener and findTimerOption map indices 0
                // to 3 to 15, 30, 60 and 90 minutes.
                final List<RadioButton> list = Arrays.asList(radioButton, radioButton2, radioButton3, radioButton4);
                // The switch state is set before any listener is attached, so this does not
                // trigger TimerSwitchListener.
                switchCompat.setChecked(TimerPreferences.isTimerEnabled(this.activity));
                if (switchCompat.isChecked()) {
                    selectTimerOption(list, this.findTimerOption(list));
                    this.refreshOptionsMenu();
                    this.startTimerTicker();
                }
                final TimerOptionClickListener optionClickListener = new TimerOptionClickListener(this, list, switchCompat);
                radioButton.setOnClickListener(optionClickListener);
                radioButton2.setOnClickListener(optionClickListener);
                radioButton3.setOnClickListener(optionClickListener);
                radioButton4.setOnClickListener(optionClickListener);
                switchCompat.setOnCheckedChangeListener(new TimerSwitchListener(this, optionClickListener));
                // setProgress also runs before the seek bar listener is attached, so it does not
                // overwrite the preview text or the preferences.
                seekBar.setProgress((int) TimerPreferences.getTimerMinutes(this.activity));
                seekBar.setOnSeekBarChangeListener(new TimerSeekBarListener(this, switchCompat, list));
                // The dialog is kept so an expiring tick can dismiss it.
                this.timerDialog = new AlertDialog.Builder(this.activity).setView(inflate).setOnDismissListener(new TimerDismissListener(this)).show();
                break;

            case R.id.action_share:
                this.shareScreenshot();
                break;
            case R.id.action_volume:
                final AudioManager audioManager = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);
                // Setting the music stream to its current level leaves the volume unchanged, and
                // FLAG_SHOW_UI makes the system show its volume panel.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
                break;

            case R.id.action_equalizer:
                final FragmentActivity activity = this.getActivity();
                if (activity != null) {
                    // Records in the default preferences that audio effects have been opened;
                    // commit writes synchronously.
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("audio_effect_enable", true).commit();
                }
                final Activity activity2 = this.activity;
                try {
                    final Intent intent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
                    // Passes the audio session id stored in the default preferences, or 0 when
                    // there is none or activity2 is null.
                    intent.putExtra("android.media.extra.AUDIO_SESSION",(activity2 == null) ? 0 : PreferenceManager.getDefaultSharedPreferences(activity2).getInt("audio_session_id", 0));
                    // Request code 100 identifies the result when it returns to the host activity.
                    activity2.startActivityForResult(intent, 100);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(activity2, R.string.label_equalizer_not_found, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Every item, whether handled above or not, also reaches the base class, and its result is
        // returned.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected final void onPlaybackStateChanged(final PlaybackStateCompat playbackStateCompat) {
        super.onPlaybackStateChanged(playbackStateCompat);
        // Null states are ignored, and STATE_PLAYING doesn't refresh the menu; every other state
        // does.
        if (playbackStateCompat != null && playbackStateCompat.getState() != PlaybackStateCompat.STATE_PLAYING) {
            this.refreshOptionsMenu();
        }
    }

    protected final void refreshOptionsMenu() {
        try {
            if (this.activity != null) {
                // Invalidation makes the host call onCreateOptionsMenu again, which re-tints the
                // timer icon; any exception is ignored.
                ActivityCompat.invalidateOptionsMenu(this.activity);
            }
        }
        catch (Exception e) {
        }
    }

    protected final ActionBar getActionBarCompat() {
        // Precondition: the host must be an AppCompatActivity, or the cast throws; null is
        // returned when no activity is cached.
        return (this.activity != null) ? ((AppCompatActivity)this.activity).getSupportActionBar() : null;
    }

    protected final void shareScreenshot() {
        try {
            // The same capture.jpg is overwritten on each share.
            final File file = new File(StorageUtils.getStorageDir(this.activity, true), "capture.jpg");
            final View decorView = this.activity.getWindow().getDecorView();
            decorView.setDrawingCacheEnabled(true);
            // With the drawing cache enabled, getDrawingCache renders the whole window, including
            // system decorations drawn into the decor view; if it returns null, nothing is shared
            // and no message is shown.
            final Bitmap drawingCache = decorView.getDrawingCache();
            if (drawingCache != null) {
                final FileOutputStream out = new FileOutputStream(file);
                // JPEG at quality 100, the highest the encoder accepts.
                drawingCache.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.close();
                decorView.destroyDrawingCache();
                if (file.exists()) {
                    final Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("image/*");
                    intent.putExtra("android.intent.extra.STREAM", Uri.fromFile(file));
                    // The shared text is a store link built from this app's package name.
                    intent.putExtra("android.intent.extra.TEXT", "market://details?id=" + this.activity.getPackageName());
                    this.activity.startActivity(intent);
                }
            }
        } catch (Exception ex) {
            // Any failure while capturing, writing or starting the share activity ends here with a
            // toast.
            Toast.makeText(this.activity, R.string.toast_error_promo_app, Toast.LENGTH_SHORT).show();
        }
    }

    void startTimerTicker() {
        // Cancelling first keeps at most one schedule posting ticks, even if this is called
        // repeatedly.
        this.stopTimerTicker();
        if (!this.scheduler.isShutdown()) {
            // The first tick comes after 100 ms and then every 1000 ms. The background thread only
            // posts to the handler, so the view work stays on the handler's thread.
            this.timerTask = this.scheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    handler.post(timerTick);
                }
            }, 100L, 1000L, TimeUnit.MILLISECONDS);
        }
    }

    void stopTimerTicker() {
        if (this.timerTask != null) {
            // cancel(false) does not interrupt a run in progress, so a tick already posted to the
            // handler can still run once.
            this.timerTask.cancel(false);
        }
    }

    /**
     * Returns true only when the timer is enabled and its time has run out, and in that case it
     * also clears the enabled flag. Example: 30 minutes is 1800 s; a start 1900 s ago gives -100,
     * so the flag is cleared and true is returned.
     */
    public static boolean checkTimerExpired(final Context context) {
        final boolean timerEnabled = TimerPreferences.isTimerEnabled(context);
        boolean timerExpired = false;
        if (timerEnabled) {
            final int timerDuration = (int) TimerPreferences.getTimerMinutes(context) * 60;
            final int timerElapsed = (int) ((System.currentTimeMillis() - TimerPreferences.getTimerStartTime(context)) / 1000);
            if (timerDuration - timerElapsed <= 0) {
                TimerPreferences.setTimerEnabled(context, false);
                timerExpired = true;
            }
        }
        return timerExpired;
    }
    /**
     * Checks only the button at index i and unchecks the rest; -1 or any out-of-range index
     * unchecks all of them.
     */
    static void selectTimerOption(final List<RadioButton> list, final int i) {
        for (int j = 0; j < list.size(); ++j) {

            list.get(j).setChecked(i == j);
        }
    }

    /**
     * Maps the stored minutes to a radio index: 15 to 0, 30 to 1, 60 to 2 and 90 to 3. Any other
     * value, such as 45 from the seek bar, gives -1, as does an empty list. The loop body always
     * decides on its first pass.
     */
    private int findTimerOption(final List<RadioButton> list) {
        final int timerDuration = (int) TimerPreferences.getTimerMinutes(this.activity);
        int n = -1;
        for (int i = 0; i < list.size(); ++i) {
            if (timerDuration == 15) {
                n = 0;
                break;
            }
            if (timerDuration == 30) {
                n = 1;
                break;
            }
            if (timerDuration == 60) {
                n = 2;
                break;
            }
            if (timerDuration == 90) {
                n = 3;
                break;
            }
            n = -1;
            break;
        }
        return n;
    }

}
