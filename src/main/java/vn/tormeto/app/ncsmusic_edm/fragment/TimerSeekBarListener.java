/*
 * Lets the seek bar set any number of minutes for the sleep timer. While the thumb is dragged, the
 * ticker is paused and the text previews the chosen time. On release, the timer is enabled with
 * that time starting now and the preset options are cleared. A progress of 0 is always treated as
 * 1 minute.
 */
package vn.tormeto.app.ncsmusic_edm.fragment;

import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.widget.SeekBar;

import java.util.List;

import unnamed.TimerPreferences;

final class TimerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    private final SwitchCompat timerSwitch;
    private final List options;
    final NowPlayingFragment fragment;

    TimerSeekBarListener(final NowPlayingFragment fragment, final SwitchCompat timerSwitch, final List options) {
        this.fragment = fragment;
        this.timerSwitch = timerSwitch;
        this.options = options;
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
        final int progress = seekBar.getProgress();
        // Example: progress 0 gives 1 minute (01:00'), and progress 45 gives 45 minutes (45:00').
        final int minutes = (progress == 0) ? 1 : progress;
        // If the switch was off, this fires TimerSwitchListener, which writes 15 minutes and
        // checks the first option. The writes below must therefore come after it, so that the seek
        // bar value and the cleared options win.
        this.timerSwitch.setChecked(true);
        this.fragment.timerText.setVisibility(android.view.View.VISIBLE);
        this.fragment.timerText.setText(DateUtils.formatElapsedTime((long)minutes * 60) + "\'");
        TimerPreferences.setTimerEnabled(this.fragment.activity, true);
        TimerPreferences.setTimerMinutes(this.fragment.activity, minutes);
        TimerPreferences.setTimerStartTime(this.fragment.activity, System.currentTimeMillis());
        NowPlayingFragment.selectTimerOption(this.options, -1);
        this.fragment.refreshOptionsMenu();
        this.fragment.startTimerTicker();
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
        // Pausing the ticker keeps the countdown from overwriting the preview text during the
        // drag.
        this.fragment.stopTimerTicker();
    }

    @Override
    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        // The preview changes only the text; nothing is stored until the touch is released.
        this.fragment.timerText.setText(DateUtils.formatElapsedTime((long)((progress == 0) ? 1 : progress) * 60) + "\'");
    }


}
