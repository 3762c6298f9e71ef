/*
 * Stand-in for com.android.billingclient.api.SkuDetails (Play Billing 3.x): one product as
 * BillingClient.querySkuDetailsAsync describes it, read from its JSON (productId, type,
 * title, description, price). The BillingClient stand-in knows no store prices: it lists
 * every asked SKU at price "₩0", titled with the SKU itself.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

	private final String originalJson;
	private final JSONObject parsed;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this.originalJson = jsonSkuDetails;
		this.parsed = new JSONObject(jsonSkuDetails);
		if (parsed.optString("productId").isEmpty()) {
			throw new IllegalArgumentException("SKU cannot be empty.");
		}
	}

	public String getSku() {
		return parsed.optString("productId");
	}

	public String getType() {
		return parsed.optString("type");
	}

	public String getTitle() {
		return parsed.optString("title");
	}

	public String getDescription() {
		return parsed.optString("description");
	}

	public String getPrice() {
		return parsed.optString("price");
	}

	@Override
	public String toString() {
		return "SkuDetails: " + originalJson;
	}
}
