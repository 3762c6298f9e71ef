/*
 * Tests View_StoreManActivity: the order of its products, the dialogs shown on opening, the button
 * images for the event and premium states, and the confirmation text each heart button builds,
 * then follows the billing flow to its closing dialog. openStore sets store_pay_cash on the user,
 * builds the activity, waits for three products and idles the main looper so queued dialogs are
 * shown before the checks. The tests set AppConfig.tableName and queryText to event texts or null
 * to switch the big and 1+1 events between cases.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** View_StoreManActivity (heart store) and the screens it opens. */
public class StoreHeartTest extends StoreTestCase {

	/**
	 * Kept in a field so the last test can destroy the activity it built.
	 */
	private static ActivityController<View_StoreManActivity> store;

	private static View_StoreManActivity openStore(ParseUser user, int payCash) throws Exception {
		user.put("store_pay_cash", payCash);
		user.save();
		store = Robolectric.buildActivity(View_StoreManActivity.class).setup();
		View_StoreManActivity s = store.get();
		// Products load in the background; exactly three must arrive before the screen is checked.
		waitFor(() -> s.productList.size() == 3);
		// Runs the looper tasks posted after loading, such as the dialogs, so shownDialogs sees
		// them.
		shadowOf(Looper.getMainLooper()).idle();
		return s;
	}

	private static String product(View_StoreManActivity s, int i) {
		// Each list entry keeps its ParseObject under "object_id"; the product id is that object's
		// productIdentifier.
		return ((ParseObject) s.productList.get(i).get("object_id")).getString("productIdentifier");
	}

	/** Products by order, first-payment dialog, base images; buying answers unpaid (cancelled). */
	@Test
	public void buyHeartsListsProductsAndEndsCancelledWhenUnpaid() throws Exception {
		AppConfig.getInstance().tableName = null;
		AppConfig.getInstance().queryText = null;
		// store_pay_cash 0 gives the label "0 원" and the first-payment dialog.
		View_StoreManActivity s = openStore(signUpUser(1, 1), 0);
		assertEquals("heart_100 heart_130 heart_330", product(s, 0) + " " + product(s, 1) + " " + product(s, 2));
		assertEquals("0 원", ((TextView) s.findViewById(R.id.ctrl_lb_cash)).getText().toString());
		assertTrue(shownDialogs().contains("첫결제 보너스(하트 100개) 이벤트"));
		assertEquals(R.drawable.store_view_btn_heart_base_05, drawableId(s.heartButtonBonus.getDrawable()));
		assertEquals(View.GONE, s.bigEventImage.getVisibility());

		s.heartButtonBonus.performClick();
		// Bonus button total: 130 base + 30 bonus + 100 first payment = 260.
		assertTrue(dialogMessage(), dialogMessage().contains("기본하트 (130개) + \n보너스 (30개) + \n첫결제 보너스 (100개)\n\n 총 ♥260개"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "사용자에 의해 결제가 취소 되었습니다.".equals(dialogMessage()));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
	}

	/** Event states: big event and 1+1 dialogs, 1+1 images and 1+1 bonus in the confirm. */
	@Test
	public void eventsShowTheirDialogsAndOnePlusBonus() throws Exception {
		AppConfig.getInstance().tableName = "대박 이벤트 안내문";
		AppConfig.getInstance().queryText = "1+1 이벤트 안내문";
		// store_pay_cash 50 is shown as "50,000 원", and with both events on, the first-payment
		// dialog is not shown.
		View_StoreManActivity s = openStore(signUpUser(1, 1), 50);
		String shown = shownDialogs();
		assertTrue(shown, shown.contains("대박 이벤트 | 대박 이벤트 안내문") && shown.contains("1+1 이벤트 | 1+1 이벤트 안내문"));
		assertFalse(shown.contains("첫결제"));
		assertEquals(View.VISIBLE, s.bigEventImage.getVisibility());
		assertEquals(R.drawable.store_view_btn_heart_oneplus_04, drawableId(s.heartButtonBase.getDrawable()));
		assertEquals("50,000 원", s.cashLabel.getText().toString());

		s.heartButtonBonus.performClick();
		// With the 1+1 event, the bonus equals the 130 base hearts: 130 + 130 = 260.
		assertTrue(dialogMessage(), dialogMessage().contains("1+1이벤트 보너스 (130개)\n\n 총 ♥260개"));
	}

	/** Premium: women are premium (label, images, notice); confirm adds the premium and first-payment bonus. */
	@Test
	public void premiumMemberGetsPremiumBonus() throws Exception {
		AppConfig.getInstance().tableName = "대박 이벤트 안내문";
		AppConfig.getInstance().queryText = null;
		// Gender 2 makes the user premium; the premium notice replaces the big-event dialog.
		View_StoreManActivity s = openStore(signUpUser(2, 1), 0);
		String shown = shownDialogs();
		assertTrue(shown, shown.contains("프리미엄 회원 안내") && !shown.contains("대박 이벤트"));
		assertEquals("프리미엄 회원", s.cashLabel.getText().toString());
		assertEquals(R.drawable.store_view_btn_heart_premium_06, drawableId(s.heartButtonPremium.getDrawable()));

		s.heartButtonBase.performClick();
		// Base button: 100 base + 80 premium + 100 first payment = 280.
		assertTrue(dialogMessage(), dialogMessage().contains("프리미엄 보너스 (80개) + \n첫결제 보너스 (100개)\n\n 총 ♥280개"));
	}

	/** A handed purchase is recovered before the confirm and refused by the signature check: no order, no hearts. */
	@Test
	public void handedPurchaseIsRefusedBySignatureCheck() throws Exception {
		ParseUser user = signUpUser(1, 1);
		View_StoreManActivity s = openStore(user, 0);
		Purchase bought = purchase("heart_100", 0);
		// The purchase handed to BillingClient is met before the confirm and ends in the (e_75205)
		// dialog.
		BillingClient.handPurchase(bought);
		s.heartButtonBase.performClick();
		waitFor(() -> dialogMessage().contains("(e_75205)"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
		// Neither an order row with this signature nor any hearts may have been written.
		assertEquals(0, countRows(AppConfig.getInstance().countryName, "data_signature", bought.getSignature()));
		assertEquals(0, fetched(user).getInt("store_heart"));
	}

	/** A pending purchase delivered by the purchase flow gets the pending dialog. */
	@Test
	public void pendingPurchaseAsksToSettleIt() throws Exception {
		View_StoreManActivity s = openStore(signUpUser(1, 1), 0);
		// The purchase built with second argument 4 arrives after the confirm, and the dialog that
		// follows must be the pending-purchase one.
		BillingClient.handPurchase(purchase("heart_330", 4));
		s.heartButtonPremium.performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> dialogMessage().startsWith("현재 구매 대기중인 거래가 있습니다."));
	}

	/** Monthly package opens the renew screen; free store is off or opens; back. */
	@Test
	public void monthlyPackageFreeStoreAndBack() throws Exception {
		View_StoreManActivity s = openStore(signUpUser(1, 1), 0);
		s.autoRenewButton.performClick();
		Intent renew = waitForStarted(s);
		assertEquals(View_StoreRenewActivity.class.getName(), renew.getComponent().getClassName());
		// The renew screen gets an encodeString extra, and the store finishes itself.
		assertTrue(renew.getExtras().containsKey("encodeString"));
		assertTrue(s.isFinishing());

		View_StoreManActivity s2 = openStore(ParseUser.getCurrentUser(), 0);
		// isSaving false must block the free store with a dialog; set back to true, the same
		// button opens it with iPopupType 2.
		AppConfig.getInstance().isSaving = false;
		s2.freeStoreButton.performClick();
		assertTrue(dialogMessage().startsWith("무료상점은 현재 이용이 불가합니다."));
		AppConfig.getInstance().isSaving = true;
		s2.freeStoreButton.performClick();
		Intent free = waitForStarted(s2);
		assertEquals(2, free.getIntExtra("iPopupType", 0));
		View_FreeStoreActivity freeStore = Robolectric.buildActivity(View_FreeStoreActivity.class, free).setup().get();
		// The free store opened from here colours its status bar rgb(255, 170, 170).
		assertEquals(android.graphics.Color.rgb(255, 170, 170), freeStore.getWindow().getStatusBarColor());

		s2.backButton.performClick();
		assertTrue(s2.isFinishing());
		// Destroys the controller of the store built last, the one held in the static field.
		store.destroy();
	}
}
