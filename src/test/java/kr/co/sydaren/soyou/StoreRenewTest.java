package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Date;

/** View_StoreRenewActivity (monthly package), its manage screen, and the login gate before the restore. */
public class StoreRenewTest extends StoreTestCase {

	/** Opens the heart store as the user and presses its monthly package button: the renew screen from that Intent. */
	private static View_StoreRenewActivity openRenew(ParseUser user) throws Exception {
		user.save();
		View_StoreManActivity store = Robolectric.buildActivity(View_StoreManActivity.class).setup().get();
		waitFor(() -> store.productList.size() == 3);
		store.autoRenewButton.performClick();
		Intent renew = waitForStarted(store);
		return Robolectric.buildActivity(View_StoreRenewActivity.class, renew).setup().get();
	}

	private static String status(View_StoreRenewActivity r) {
		return r.cashLabel.getText().toString();
	}

	/** Not subscribed per billing; buy confirm with first payment; unpaid answer; manage opens Play. */
	@Test
	public void subscribeEndsCancelledWhenUnpaidAndManageOpensPlay() throws Exception {
		View_StoreRenewActivity r = openRenew(signUpUser(1, 1));
		waitFor(() -> "구독 중이 아님".equals(status(r)));
		assertFalse(AppConfig.getInstance().isLimitMode());

		r.autoRenewButton.performClick();
		assertTrue(dialogMessage(), dialogMessage().contains("매일 로그인시 마다 ♥14개 지급!  +\n첫결제 보너스 (하트 100개)"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "사용자에 의해 결제가 취소 되었습니다.".equals(dialogMessage()));

		r.freeStoreButton.performClick();
		Intent manage = waitForStarted(r);
		View_StoreRenewManageActivity m = Robolectric.buildActivity(View_StoreRenewManageActivity.class, manage).setup().get();
		m.findViewById(R.id.ctrl_btn_manage).performClick();
		Intent play = waitForStarted(m);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("https://play.google.com/store/account/subscriptions?sku=kr.co.sydaren.attisoyou.renewal01&package=kr.co.sydaren.soyou", play.getDataString());
		m.findViewById(R.id.ctrl_btn_back).performClick();
		assertTrue(m.isFinishing());
	}

	/** A handed subscription fails the signature check: refusal, no record, no reward. */
	@Test
	public void handedSubscriptionIsRefusedBySignatureCheck() throws Exception {
		ParseUser user = signUpUser(1, 1);
		View_StoreRenewActivity r = openRenew(user);
		waitFor(() -> "구독 중이 아님".equals(status(r)));
		Purchase bought = purchase("kr.co.sydaren.attisoyou.renewal01", 0);
		BillingClient.handPurchase(bought);
		r.autoRenewButton.performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialogMessage().contains("(e_56205)"));
		assertFalse(AppConfig.getInstance().isLimitMode());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(r.isFinishing());
		String orderId = new JSONObject(bought.getOriginalJson()).getString("orderId");
		assertEquals(0, countRows(AppConfig.getInstance().subtitle, "order_id", orderId));
		ParseUser after = fetched(user);
		assertEquals(0, after.getInt("store_heart_auto"));
		assertEquals(0, after.getInt("store_heart"));
	}

	/** A pending subscription found at open gets its dialog, whose button opens the Play subscriptions page. */
	@Test
	public void pendingSubscriptionOpensPlaySubscriptions() throws Exception {
		BillingClient.handPurchase(purchase("kr.co.sydaren.attisoyou.renewal01", 4));
		View_StoreRenewActivity r = openRenew(signUpUser(1, 1));
		waitFor(() -> String.valueOf(dialogMessage()).startsWith("현재 구매가 보류중인 정기결제"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		Intent play = waitForStarted(r);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("구독 중이 아님", status(r));
	}

	/** Store_heart_auto > 1 and a forced, unexpired subscription row: "구독 중" and limit mode on. */
	@Test
	public void forcedRecordMarksSubscribed() throws Exception {
		ParseUser user = signUpUser(1, 1);
		user.put("store_heart_auto", 2);
		save(AppConfig.getInstance().subtitle, "username", user.getUsername(), "force_value", 1,
				"expire_date", new Date(System.currentTimeMillis() + 10L * 24 * 3600 * 1000));
		View_StoreRenewActivity r = openRenew(user);
		waitFor(() -> "구독 중".equals(status(r)));
		assertTrue(AppConfig.getInstance().isLimitMode());
	}

	/** A store_heart_auto user logging in needs the 36-char key head from _Product; none is seeded, so the app stops. */
	@Test
	public void subscriberLoginStopsWithoutStoreKey() throws Exception {
		ParseUser user = signUpUser(1, 1);
		user.put("store_heart_auto", 1);
		user.save();
		View_LoginActivity login = Robolectric.buildActivity(View_LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.ctrl_edit_ID)).setText(user.getEmail());
		((EditText) login.findViewById(R.id.ctrl_edit_Pass)).setText("pw1234");
		login.findViewById(R.id.ctrl_btn_login).performClick();
		waitFor(() -> String.valueOf(dialogMessage()).contains("(e179854)"));
		assertEquals("", AppConfig.pendingSource);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
