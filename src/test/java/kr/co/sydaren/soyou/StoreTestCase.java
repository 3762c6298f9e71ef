package kr.co.sydaren.soyou;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.parse.ParseQuery;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

/** Helpers of the store tests: shown dialogs, server reads, purchases handed to the billing stand-in. */
public abstract class StoreTestCase extends AppTestCase {
	@Before
	@After
	public void forgetPurchases() {
		BillingClient.handPurchase(null);
	}

	/** Titles and messages of every dialog shown so far, one per line. */
	protected static String shownDialogs() {
		StringBuilder all = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog) {
				all.append(shadowOf((AlertDialog) d).getTitle()).append(" | ").append(shadowOf((AlertDialog) d).getMessage()).append('\n');
			}
		}
		return all.toString();
	}

	/** Rows of a class whose key equals value, read from the server. */
	protected static int countRows(String cls, String key, Object value) throws Exception {
		return ParseQuery.getQuery(cls).whereEqualTo(key, value).count();
	}

	/** A purchase of sku in the given JSON purchaseState (0 purchased, 4 pending), signed with no valid key. */
	protected static Purchase purchase(String sku, int state) throws Exception {
		String id = UUID.randomUUID().toString();
		return new Purchase("{\"orderId\":\"GPA." + id + "\",\"packageName\":\"kr.co.sydaren.soyou\",\"productId\":\"" + sku
				+ "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":" + state
				+ ",\"purchaseToken\":\"tok-" + id + "\"}", "c2lnbmVkLWJ5LW5vLWtleS0" + id.substring(0, 8));
	}

	protected static int drawableId(Drawable drawable) {
		return shadowOf(drawable).getCreatedFromResId();
	}
}
