/*
 * Turns a click on one of the timer dialog's radio options, or a change of its switch forwarded by
 * TimerSwitchListener, into a timer setting. It writes the enabled flag, the minutes and a fresh
 * start time to TimerPreferences, so every click restarts the countdown from now. Then it checks
 * the matching option and starts the ticker, or clears all options and stops the ticker when the
 * timer is turned off.
 */
package vn.tormeto.app.ncsmusic_edm.fragment;

import android.support.v7.widget.SwitchCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.List;

import unnamed.ParseUtils;
import unnamed.TimerPreferences;

import vn.tormeto.app.ncsmusic_edm.R;

final class TimerOptionClickListener implements View.OnClickListener {
    private final List options;
    private final SwitchCompat timerSwitch;
    final NowPlayingFragment fragment;

    TimerOptionClickListener(final NowPlayingFragment nowPlayingFragment, final List list, final SwitchCompat timerSwitch) {
        this.fragment = nowPlayingFragment;
        this.options = list;
        this.timerSwitch = timerSwitch;
    }

    @Override
    public final void onClick(final View view) {
        // The view is either a RadioButton or the SwitchCompat, both CompoundButtons. A clicked
        // radio button is already checked, so a radio click always enables the timer.
        final boolean checked = ((CompoundButton)view).isChecked();
        int j;
        int m;
        switch (view.getId()) {
            case R.id.switchWidget: {
                // Take the currently checked option and its minutes from the tag, defaulting to 15.
                j = 0;
                m = 15;
                // After a custom seek bar time all options are cleared, so turning the switch on
                // then falls back to index 0 and 15 minutes.
                for (int i = 0; i < this.options.size(); ++i) {
                    final RadioButton radioButton = (RadioButton) this.options.get(i);
                    if (radioButton.isChecked()) {
                        j = i;
                        // A tag that ParseUtils cannot parse as an int gives 0 minutes, which the
                        // next tick treats as already expired.
                        m = ParseUtils.parseInt((String) radioButton.getTag(), 0);
                        break;
                    }
                }
                break;
            }
            case R.id.radio1:
                j = 0;
                m = 15;
                break;
            case R.id.radio2:
                j = 1;
                m = 30;
                break;
            case R.id.radio3:
                m = 60;
                j = 2;
                break;
            case R.id.radio4:
                m = 90;
                j = 3;
                break;
            default:
                m = 15;
                j = -1;
                break;
        }
        // If this changes the switch, TimerSwitchListener re-enters onClick with the switch as the
        // view, so the preferences are written twice and the outer call writes last.
        this.timerSwitch.setChecked(checked);
        // Precondition: NowPlayingFragment sets timerText before creating this listener.
        this.fragment.timerText.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
        // Example: the 30-minute option gives 1800 s, shown as 30:00'.
        this.fragment.timerText.setText(DateUtils.formatElapsedTime((long)m * 60) + "\'");
        TimerPreferences.setTimerEnabled(this.fragment.activity, checked);
        TimerPreferences.setTimerMinutes(this.fragment.activity, m);
        // The start time is written even when the timer is being turned off.
        TimerPreferences.setTimerStartTime(this.fragment.activity, System.currentTimeMillis());
        this.fragment.refreshOptionsMenu();
        if (!checked) {
            NowPlayingFragment.selectTimerOption(this.options, -1);
            this.fragment.stopTimerTicker();
        }
        else {
            NowPlayingFragment.selectTimerOption(this.options, j);
            this.fragment.startTimerTicker();
        }

    }
}
