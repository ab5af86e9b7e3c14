// Stand-in for the Google Mobile Ads SDK interstitial: loadAd gives a loaded ad at once (there is no
// network), and show() closes it at once through the listener, as a user closing the ad would.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
  private String adUnitId;
  private AdListener listener;
  private boolean loaded;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public void loadAd(AdRequest request) {
    // Without an ad unit id this stays unloaded, where the SDK throws IllegalStateException.
    loaded = adUnitId != null;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void show() {
    if (!loaded)
      return;
    loaded = false;
    if (listener != null)
      listener.onAdClosed();
  }
}
