/*
 * Stand-in for com.android.billingclient.api.PurchaseHistoryRecord (Play Billing 3.x): one
 * past purchase as BillingClient.queryPurchaseHistoryAsync lists it, read from the
 * purchase's JSON.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryRecord {

	private final JSONObject parsed;

	public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
		this.parsed = new JSONObject(originalJson);
	}

	public String getPurchaseToken() {
		return parsed.optString("purchaseToken", parsed.optString("token"));
	}
}
