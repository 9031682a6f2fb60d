/*
 * Cancels the sleep-timer countdown display when the timer dialog closes; the timer itself stays
 * enabled in TimerPreferences.
 */
package vn.tormeto.app.ncsmusic_edm.fragment;

import android.content.DialogInterface;

final class TimerDismissListener implements DialogInterface.OnDismissListener {
    final NowPlayingFragment fragment;

    TimerDismissListener(final NowPlayingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        this.fragment.stopTimerTicker();
    }
}
