/*
 * Stand-in for com.android.billingclient.api.PurchasesUpdatedListener (Play Billing 3.x):
 * gets the outcome of BillingClient.launchBillingFlow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
