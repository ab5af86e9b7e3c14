// Stand-in for the in-app billing helper of the store's library: no store can be reached here.
// It answers unpaid: setup succeeds, the inventory holds no purchase and a purchase flow ends
// unpaid. Only a test's own call to setPaid lets a purchase flow be paid; the purchase then
// carries the developer payload given at launch, as a store's does.
package com.melrodex.planetusfree.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillingHelper {
  private static final int OK = 0;
  private static final int USER_CANCELED = 1;
  private static final Set<String> paying = new HashSet<String>();
  private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

  public interface SetupListener {
    void onSetupFinished(BillingResult result);
  }

  public interface InventoryListener {
    void onQueryInventoryFinished(BillingResult result, Inventory inv);
  }

  public interface PurchaseListener {
    void onPurchaseFinished(BillingResult result, Purchase purchase);
  }

  public BillingHelper(Context context, String publicKey) {
  }

  /** For tests: the next purchase flow of sku is paid (true), or sku is neither paid nor owned. */
  public static void setPaid(String sku, boolean paid) {
    if (paid) {
      paying.add(sku);
    } else {
      paying.remove(sku);
      owned.remove(sku);
    }
  }

  public void enableDebugLogging(boolean enable) {
  }

  public void startSetup(SetupListener listener) {
    listener.onSetupFinished(new BillingResult(OK));
  }

  public void queryInventoryAsync(InventoryListener listener) {
    listener.onQueryInventoryFinished(new BillingResult(OK), new Inventory(owned));
  }

  public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                 PurchaseListener listener, String payload) {
    if (!paying.remove(sku)) {
      listener.onPurchaseFinished(new BillingResult(USER_CANCELED), null);
      return;
    }
    Purchase purchase = new Purchase(sku, payload);
    owned.put(sku, purchase);
    listener.onPurchaseFinished(new BillingResult(OK), purchase);
  }

  /** The flow ends in launchPurchaseFlow; no store activity reports back. */
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    return false;
  }

  public void dispose() {
  }
}
