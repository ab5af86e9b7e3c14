// Stand-in for the in-app billing inventory of the store's library: the purchases owned.
package com.melrodex.planetusfree.billing;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
  private final Map<String, Purchase> purchases;

  Inventory(Map<String, Purchase> purchases) {
    this.purchases = new HashMap<String, Purchase>(purchases);
  }

  public Purchase getPurchase(String sku) {
    return purchases.get(sku);
  }
}
