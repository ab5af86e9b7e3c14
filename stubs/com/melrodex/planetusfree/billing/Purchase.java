// Stand-in for the in-app billing purchase record of the store's library.
package com.melrodex.planetusfree.billing;

public class Purchase {
  private final String sku;
  private final String developerPayload;

  Purchase(String sku, String developerPayload) {
    this.sku = sku;
    this.developerPayload = developerPayload;
  }

  public String getSku() {
    return sku;
  }

  public String getDeveloperPayload() {
    return developerPayload;
  }
}
