/*
 * Stand-in for com.android.billingclient.api.ConsumeResponseListener (Play Billing 3.x):
 * gets the answer of BillingClient.consumeAsync with the purchase token it was about.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
