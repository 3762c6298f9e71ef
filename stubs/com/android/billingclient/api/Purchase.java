/*
 * Stand-in for com.android.billingclient.api.Purchase (Play Billing 3.x): one purchase read
 * from the JSON Google Play signs (productId, purchaseToken, purchaseState, acknowledged,
 * autoRenewing) plus its signature. getPurchaseState maps the JSON state the 3.x way:
 * 0 -> PurchaseState.PURCHASED, 4 -> PENDING, anything else or missing -> UNSPECIFIED_STATE.
 * A missing "acknowledged" or "autoRenewing" reads as false.
 * Purchases only reach the BillingClient stand-in through its test hook handPurchase.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

	/** Purchase states as getPurchaseState returns them. */
	public @interface PurchaseState {
		int UNSPECIFIED_STATE = 0;
		int PURCHASED = 1;
		int PENDING = 2;
	}

	/** Answer of BillingClient.queryPurchases: a result code and the owned purchases. */
	public static class PurchasesResult {

		private final BillingResult billingResult;
		private final List<Purchase> purchasesList;

		public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
			this.billingResult = billingResult;
			this.purchasesList = purchasesList;
		}

		public int getResponseCode() {
			return billingResult.getResponseCode();
		}

		public List<Purchase> getPurchasesList() {
			return purchasesList;
		}
	}

	private final String originalJson;
	private final String signature;
	private final JSONObject parsed;
	/** Set on the BillingClient stand-in's own copy once it has acknowledged the purchase. */
	private boolean acknowledgedByClient;

	public Purchase(String originalJson, String signature) throws JSONException {
		this.originalJson = originalJson;
		this.signature = signature;
		this.parsed = new JSONObject(originalJson);
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return parsed.optString("productId");
	}

	public String getPurchaseToken() {
		return parsed.optString("purchaseToken", parsed.optString("token"));
	}

	public @PurchaseState int getPurchaseState() {
		if (!parsed.has("purchaseState")) {
			return PurchaseState.UNSPECIFIED_STATE;
		}
		switch (parsed.optInt("purchaseState", -1)) {
		case 0:
			return PurchaseState.PURCHASED;
		case 4:
			return PurchaseState.PENDING;
		default:
			return PurchaseState.UNSPECIFIED_STATE;
		}
	}

	public boolean isAcknowledged() {
		return acknowledgedByClient || parsed.optBoolean("acknowledged", false);
	}

	public boolean isAutoRenewing() {
		return parsed.optBoolean("autoRenewing");
	}

	/** A copy with the same JSON and signature, marked acknowledged. */
	Purchase acknowledgedCopy() {
		try {
			Purchase copy = new Purchase(originalJson, signature);
			copy.acknowledgedByClient = true;
			return copy;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return "Purchase. Json: " + originalJson;
	}
}
