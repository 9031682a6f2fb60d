package ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the ad network, which can't be had here: it shows no ad and reports the ad
 * finished on the main thread.
 */
public final class AdStandIn {
    private AdStandIn() {
    }

    public static void show(final Runnable onFinished) {
        new Handler(Looper.getMainLooper()).post(onFinished);
    }
}
