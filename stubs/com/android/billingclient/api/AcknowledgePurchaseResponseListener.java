/*
 * Stand-in for com.android.billingclient.api.AcknowledgePurchaseResponseListener
 * (Play Billing 3.x): gets the answer of BillingClient.acknowledgePurchase.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
