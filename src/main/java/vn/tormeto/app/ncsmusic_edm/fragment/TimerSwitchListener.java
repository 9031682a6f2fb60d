/*
 * Forwards each change of the timer dialog's switch to the option click listener, passing the
 * switch itself as the view so that the switch branch of that listener handles it.
 */
package vn.tormeto.app.ncsmusic_edm.fragment;

import android.view.View;
import android.widget.CompoundButton;

final class TimerSwitchListener implements CompoundButton.OnCheckedChangeListener {
    private final View.OnClickListener optionClickListener;
    final NowPlayingFragment fragment;

    TimerSwitchListener(final NowPlayingFragment nowPlayingFragment, final View.OnClickListener optionClickListener) {
        this.fragment = nowPlayingFragment;
        this.optionClickListener = optionClickListener;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        // Both user toggles and programmatic setChecked calls that change the state arrive here.
        this.optionClickListener.onClick(compoundButton);
    }
}
