/*
 * Lets the caller of showAd carry on with its action once the ad is over.
 */
package vn.tormeto.app.ncsmusic_edm.activity;

/**
 * Told when an ad that SuperActivity.showAd started has finished.
 */
public interface AdCompletionListener {
    void onAdFinished();
}
