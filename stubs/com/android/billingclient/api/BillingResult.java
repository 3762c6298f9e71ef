/*
 * Stand-in for com.android.billingclient.api.BillingResult (Play Billing 3.x): a response
 * code (BillingClient.BillingResponseCode) and a debug message, made by the BillingClient
 * stand-in for each answer it gives.
 */
package com.android.billingclient.api;

public final class BillingResult {

	private final int responseCode;
	private final String debugMessage;

	BillingResult(int responseCode, String debugMessage) {
		this.responseCode = responseCode;
		this.debugMessage = debugMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getDebugMessage() {
		return debugMessage;
	}
}
