/*
 * Stand-in for com.android.billingclient.api.BillingClient (Play Billing 3.x).
 * It plays a Play Store account that has bought nothing: startConnection reports OK setup
 * and isReady is true from then until endConnection; querySkuDetailsAsync describes every
 * asked SKU (see SkuDetails); queryPurchases and queryPurchaseHistoryAsync list nothing;
 * launchBillingFlow ends with USER_CANCELED and no purchases (ITEM_ALREADY_OWNED if a held
 * purchase has that SKU); acknowledgePurchase and consumeAsync answer OK only for a purchased
 * purchase the stand-in holds, else ITEM_NOT_OWNED. Calls made while not ready answer
 * SERVICE_DISCONNECTED. Listeners are called on the main looper; a client that has been
 * ended calls none.
 *
 * Test hook (the only one): handPurchase(Purchase). The purchase is then held, as if the
 * account had bought it: queryPurchases and the history list it, and the next
 * launchBillingFlow of any client delivers it with OK. handPurchase(null) forgets every
 * purchase handed so far. What is held is shared by all clients in the process, like one
 * account. A held purchase is listed under the SKU type the stand-in has seen its SKU asked
 * with (querySkuDetailsAsync, launchBillingFlow), and under both types while it has not.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

	public @interface BillingResponseCode {
		int SERVICE_DISCONNECTED = -1;
		int FEATURE_NOT_SUPPORTED = -2;
		int OK = 0;
		int USER_CANCELED = 1;
		int SERVICE_UNAVAILABLE = 2;
		int BILLING_UNAVAILABLE = 3;
		int ITEM_UNAVAILABLE = 4;
		int DEVELOPER_ERROR = 5;
		int ERROR = 6;
		int ITEM_ALREADY_OWNED = 7;
		int ITEM_NOT_OWNED = 8;
	}

	public @interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	public @interface FeatureType {
		String SUBSCRIPTIONS = "subscriptions";
	}

	public static final class Builder {

		private final Context context;
		private PurchasesUpdatedListener listener;
		private boolean pendingPurchasesEnabled;

		private Builder(Context context) {
			this.context = context;
		}

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			pendingPurchasesEnabled = true;
			return this;
		}

		public BillingClient build() {
			if (context == null) {
				throw new IllegalArgumentException("Please provide a valid Context.");
			}
			if (listener == null) {
				throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
			}
			if (!pendingPurchasesEnabled) {
				throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
			}
			return new BillingClient(listener);
		}
	}

	private static final int DISCONNECTED = 0;
	private static final int CONNECTING = 1;
	private static final int CONNECTED = 2;
	private static final int CLOSED = 3;

	/* The account: held purchases, everything ever held (newest first), SKU types seen. */
	private static final Object account = new Object();
	private static final List<Purchase> held = new ArrayList<>();
	private static final List<Purchase> history = new ArrayList<>();
	private static final Map<String, String> skuTypes = new HashMap<>();
	private static Purchase handed;

	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile int state = DISCONNECTED;

	private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
		this.purchasesUpdatedListener = purchasesUpdatedListener;
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	/**
	 * Test hook: hold purchase as bought by the account and deliver it with the next
	 * launchBillingFlow; null forgets every purchase handed so far.
	 */
	public static void handPurchase(Purchase purchase) {
		synchronized (account) {
			if (purchase == null) {
				held.clear();
				history.clear();
				handed = null;
				return;
			}
			String token = purchase.getPurchaseToken();
			held.remove(findByToken(held, token));
			history.remove(findByToken(history, token));
			held.add(purchase);
			history.add(0, purchase);
			handed = purchase;
		}
	}

	public void startConnection(final BillingClientStateListener listener) {
		if (state == CONNECTED) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
				}
			});
			return;
		}
		state = CONNECTING;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (state == CLOSED) {
					return;
				}
				state = CONNECTED;
				listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
			}
		});
	}

	public void endConnection() {
		state = CLOSED;
	}

	public boolean isReady() {
		return state == CONNECTED;
	}

	public BillingResult isFeatureSupported(String feature) {
		if (!isReady()) {
			return disconnected();
		}
		if (FeatureType.SUBSCRIPTIONS.equals(feature)) {
			return result(BillingResponseCode.OK, "");
		}
		return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
		if (!isReady()) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onSkuDetailsResponse(disconnected(), null);
				}
			});
			return;
		}
		String type = params.getSkuType();
		final List<SkuDetails> details = new ArrayList<>();
		try {
			for (String sku : params.getSkusList()) {
				JSONObject json = new JSONObject();
				json.put("productId", sku);
				json.put("type", type);
				json.put("title", sku);
				json.put("description", "");
				json.put("price", "₩0");
				json.put("price_amount_micros", 0L);
				json.put("price_currency_code", "KRW");
				details.add(new SkuDetails(json.toString()));
				synchronized (account) {
					skuTypes.put(sku, type);
				}
			}
		} catch (JSONException e) {
			final BillingResult error = result(BillingResponseCode.ERROR, "SKU details could not be made: " + e.getMessage());
			post(new Runnable() {
				@Override
				public void run() {
					listener.onSkuDetailsResponse(error, null);
				}
			});
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		if (!isReady()) {
			return disconnected();
		}
		SkuDetails skuDetails = params.getSkuDetails();
		final BillingResult outcome;
		final List<Purchase> delivered;
		synchronized (account) {
			skuTypes.put(skuDetails.getSku(), skuDetails.getType());
			if (handed != null) {
				delivered = new ArrayList<>();
				delivered.add(handed);
				handed = null;
				outcome = result(BillingResponseCode.OK, "");
			} else if (findHeldBySku(skuDetails.getSku()) != null) {
				delivered = null;
				outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
			} else {
				delivered = null;
				outcome = result(BillingResponseCode.USER_CANCELED, "The user closed the purchase screen.");
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				purchasesUpdatedListener.onPurchasesUpdated(outcome, delivered);
			}
		});
		return result(BillingResponseCode.OK, "");
	}

	public Purchase.PurchasesResult queryPurchases(String skuType) {
		if (!isReady()) {
			return new Purchase.PurchasesResult(disconnected(), null);
		}
		List<Purchase> list = new ArrayList<>();
		synchronized (account) {
			for (Purchase purchase : held) {
				if (isOfType(purchase.getSku(), skuType)) {
					list.add(purchase);
				}
			}
		}
		return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), list);
	}

	public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
		if (!isReady()) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onPurchaseHistoryResponse(disconnected(), null);
				}
			});
			return;
		}
		final List<PurchaseHistoryRecord> records = new ArrayList<>();
		BillingResult answer = result(BillingResponseCode.OK, "");
		synchronized (account) {
			for (Purchase purchase : history) {
				if (!isOfType(purchase.getSku(), skuType)) {
					continue;
				}
				try {
					records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
				} catch (JSONException e) {
					answer = result(BillingResponseCode.ERROR, "Purchase history could not be read: " + e.getMessage());
				}
			}
		}
		final BillingResult finalAnswer = answer;
		post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseHistoryResponse(finalAnswer, finalAnswer.getResponseCode() == BillingResponseCode.OK ? records : null);
			}
		});
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
		final BillingResult answer;
		if (!isReady()) {
			answer = disconnected();
		} else {
			synchronized (account) {
				Purchase purchase = findHeldByToken(params.getPurchaseToken());
				if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchased item with this token.");
				} else {
					held.set(held.indexOf(purchase), purchase.acknowledgedCopy());
					answer = result(BillingResponseCode.OK, "");
				}
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onAcknowledgePurchaseResponse(answer);
			}
		});
	}

	public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener) {
		final String token = params.getPurchaseToken();
		final BillingResult answer;
		if (!isReady()) {
			answer = disconnected();
		} else {
			synchronized (account) {
				Purchase purchase = findHeldByToken(token);
				if (purchase == null || purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
					answer = result(BillingResponseCode.ITEM_NOT_OWNED, "No purchased item with this token.");
				} else {
					held.remove(purchase);
					answer = result(BillingResponseCode.OK, "");
				}
			}
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeResponse(answer, token);
			}
		});
	}

	private void post(final Runnable callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (state == CLOSED) {
					return;
				}
				callback.run();
			}
		});
	}

	private static BillingResult result(int code, String message) {
		return new BillingResult(code, message);
	}

	private static BillingResult disconnected() {
		return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected. Call startConnection first.");
	}

	/* The helpers below are called with the account lock held. */

	private static boolean isOfType(String sku, String skuType) {
		String known = skuTypes.get(sku);
		return known == null || known.equals(skuType);
	}

	private static Purchase findHeldBySku(String sku) {
		for (Purchase purchase : held) {
			if (purchase.getSku().equals(sku)) {
				return purchase;
			}
		}
		return null;
	}

	private static Purchase findHeldByToken(String token) {
		return findByToken(held, token);
	}

	private static Purchase findByToken(List<Purchase> purchases, String token) {
		for (Purchase purchase : purchases) {
			if (purchase.getPurchaseToken().equals(token)) {
				return purchase;
			}
		}
		return null;
	}
}
