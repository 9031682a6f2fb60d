/*
 * Base activity whose showAd wraps the listener in a Runnable for the ad call, so callers learn
 * through AdCompletionListener when to go on with their action.
 */
package vn.tormeto.app.ncsmusic_edm.activity;

import android.support.v7.app.AppCompatActivity;

import ads.AdStandIn;

/**
 * The app's base activity, which shows ads between actions.
 */
public class SuperActivity extends AppCompatActivity {
    /**
     * Hands the listener to the ad network, which calls it once the ad has finished.
     */
    public void showAd(final AdCompletionListener listener, final boolean b) {
        AdStandIn.show(new Runnable() {
            @Override
            public void run() {
                listener.onAdFinished();
            }
        });
    }
}
