// Stand-in for the in-app billing result of the store's library: a response code, 0 for success.
package com.melrodex.planetusfree.billing;

public class BillingResult {
  private final int response;

  BillingResult(int response) {
    this.response = response;
  }

  public boolean isSuccess() {
    return response == 0;
  }

  public boolean isFailure() {
    return !isSuccess();
  }
}
