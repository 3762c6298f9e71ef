/*
 * Tests the ticket and charm-reset purchases of View_OtherStoreActivity, the heart log list of
 * View_StorePayListActivity and the routing of View_StoreRenewEventActivity. Purchase tests put
 * hearts and a counter id on a fresh user, save through openOtherStore, then check labels, the
 * counter row, the user's heart fields and the log row the store writes to storeTable. Server
 * state is written after the dialogs, so every check on it goes through waitFor.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

/** View_OtherStoreActivity, View_StorePayListActivity and View_StoreRenewEventActivity. */
public class StoreOtherTest extends StoreTestCase {

	/**
	 * Saves the puts the caller made on the user, so the activity reads them when it starts.
	 */
	private static View_OtherStoreActivity openOtherStore(ParseUser user) throws Exception {
		user.save();
		return Robolectric.buildActivity(View_OtherStoreActivity.class).setup().get();
	}

	/** Waits for the store log row the job writes (logPurchaseDelayed) and returns its heart_use. */
	private static int loggedHearts(ParseUser user, String product) throws Exception {
		ParseQuery<ParseObject> q = ParseQuery.getQuery(AppConfig.getInstance().storeTable);
		q.whereEqualTo("user_nickname", user.getUsername()).whereEqualTo("product_name", product);
		// Waits for exactly one matching row, so a duplicate log row would keep the wait from
		// passing.
		waitFor(() -> q.count() == 1);
		return q.getFirst().getInt("heart_use");
	}

	/** A man buys 50 tickets for 33 hearts: counter row, hearts, reset count, label, log. */
	@Test
	public void manBuysFiftyLoungeTickets() throws Exception {
		ParseUser user = signUpUser(1, 1);
		// The heart label shows the size of the counter: -20 reads "20", and after 50 more tickets
		// -70 reads "70".
		ParseObject counter = save(AppConfig.getInstance().dateKey, "lounge_count", -20);
		user.put("lounge_counter_id", counter.getObjectId());
		user.put("store_heart", 40);
		View_OtherStoreActivity o = openOtherStore(user);
		assertEquals(View.VISIBLE, o.lounge50Button.getVisibility());
		assertEquals(View.GONE, o.lounge100Button.getVisibility());
		assertEquals(View.GONE, o.freeLoungeButton.getVisibility());
		waitFor(() -> "20".equals(o.heartLabel.getText().toString()));

		o.lounge50Button.performClick();
		assertTrue(dialogMessage(), dialogMessage().contains("( 50회권, 하트 33개 소모 )"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "상위진출권 구매 완료!".equals(dialogMessage()));
		assertEquals("70", o.heartLabel.getText().toString());
		assertEquals(-70, fetched(counter).getInt("lounge_count"));
		assertEquals(33, loggedHearts(user, "상위진출권"));
		// Hearts drop from 40 by 33 to 7, store_heart_use records the 33, and more_lounge_reset
		// becomes 1.
		waitFor(() -> fetched(user).getInt("store_heart") == 7);
		ParseUser after = fetched(user);
		assertEquals(33, after.getInt("store_heart_use"));
		assertEquals(1, after.getInt("more_lounge_reset"));
	}

	/** No counter id (err_01), so tickets cannot be bought; charm reset takes 39 hearts and zeroes the xp fields. */
	@Test
	public void charmResetWithoutCounter() throws Exception {
		ParseUser user = signUpUser(1, 1);
		user.put("store_heart", 50);
		user.put("xp_love", 12);
		user.put("xp_cat", 3);
		View_OtherStoreActivity o = openOtherStore(user);
		// Without lounge_counter_id the store opens with the (err_01) dialog, and buying tickets
		// only gives the retry message.
		assertTrue(dialogMessage().contains("(err_01)"));

		o.lounge50Button.performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("\n잠시후에 다시시도 해주세요.\n", dialogMessage());

		o.charmResetButton.performClick();
		assertTrue(dialogMessage(), dialogMessage().contains("( 하트 39개 소모 )"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("이끌림지수 초기화 완료!", dialogMessage());
		assertEquals(39, loggedHearts(user, "이끌림초기화"));
		// Charm reset from 50 hearts: 50 - 39 = 11 left, and xp_love and xp_cat both become 0.
		waitFor(() -> fetched(user).getInt("store_heart") == 11);
		ParseUser after = fetched(user);
		assertEquals(0, after.getInt("xp_love") + after.getInt("xp_cat"));
	}

	/** For a new woman: 100 tickets at 33 hearts; a bad counter id gives err_02; too few hearts stop both buys. */
	@Test
	public void newWomanPaysMoreAndNeedsHearts() throws Exception {
		ParseUser user = signUpUser(2, 1);
		// An id with no matching row gives (err_02); for this new woman only the 100-ticket button
		// is visible.
		user.put("lounge_counter_id", "noSuchRow1");
		user.put("store_heart", 10);
		View_OtherStoreActivity o = openOtherStore(user);
		waitFor(() -> String.valueOf(dialogMessage()).contains("(err_02)"));
		assertEquals(View.VISIBLE, o.lounge100Button.getVisibility());
		assertEquals(View.GONE, o.lounge50Button.getVisibility());

		o.lounge100Button.performClick();
		assertTrue(dialogMessage(), dialogMessage().contains("( 100회권, 하트 33개 소모 )"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// With 10 hearts, the 33-heart buy is refused and the message names the 33 hearts needed.
		assertTrue(dialogMessage(), dialogMessage().endsWith("( 하트 33개 필요 )"));

		o.charmResetButton.performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The charm reset costs 39 (as in the test above), and the message shows the shortfall: 39
		// - 10 = 29; the stored hearts stay at 10.
		assertTrue(dialogMessage(), dialogMessage().endsWith("( 하트 29개 필요 )"));
		assertEquals(10, fetched(user).getInt("store_heart"));
	}

	/** The user's heart log rows, newest first; refresh reloads them. */
	@Test
	public void payListShowsOwnRowsAndRefreshes() throws Exception {
		ParseUser user = signUpUser(1, 1);
		String table = AppConfig.getInstance().storeTable;
		// Two rows under the user's name and one under the name with "x" added, which the list
		// must leave out.
		for (String[] r : new String[][] {{user.getUsername(), "첫째"}, {user.getUsername(), "둘째"}, {user.getUsername() + "x", "남의것"}})
			save(table, "user_nickname", r[0], "product_name", r[1], "heart_use", 5);
		View_StorePayListActivity p = Robolectric.buildActivity(View_StorePayListActivity.class).setup().get();
		waitFor(() -> p.items.size() == 2);
		// Newest first: "둘째", saved last, heads the list.
		assertEquals("둘째", ((ParseObject) p.items.get(0).get("object")).getString("product_name"));
		android.widget.ListView list = p.findViewById(R.id.listview_store_paylist_activity);
		assertEquals(2, list.getAdapter().getCount());

		// A row added after loading shows only after refresh, where it heads the list of three.
		save(table, "user_nickname", user.getUsername(), "product_name", "셋째", "heart_use", 1);
		p.findViewById(R.id.ctrl_btn_refresh).performClick();
		waitFor(() -> p.items.size() == 3);
		assertEquals("셋째", ((ParseObject) p.items.get(0).get("object")).getString("product_name"));
	}

	/**
	 * Member status decides where the event screen routes: status 1 leads to the lounge, status 2
	 * to the stop screen.
	 */
	private static View_StoreRenewEventActivity openEvent(int memberStatus) throws Exception {
		signUpUser(1, memberStatus);
		return Robolectric.buildActivity(View_StoreRenewEventActivity.class).setup().get();
	}

	/** A member goes to the lounge (hasSent true by go, false by close), task cleared. */
	@Test
	public void renewEventRoutesMemberToLounge() throws Exception {
		View_StoreRenewEventActivity e = openEvent(1);
		e.goButton.performClick();
		Intent go = shadowOf(e).getNextStartedActivity();
		assertEquals(View_LoungeActivity.class.getName(), go.getComponent().getClassName());
		assertTrue((go.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// hasSent is a shared AppConfig flag: true after the go button, false after the close
		// button.
		assertTrue(AppConfig.getInstance().hasSent);
		e.closeButton.performClick();
		assertEquals(View_LoungeActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		assertTrue(!AppConfig.getInstance().hasSent);
	}

	/** Others go to the stop screen; the settings tab opens the stop settings; back asks to quit. */
	@Test
	public void renewEventRoutesOthersTabsAndBack() throws Exception {
		View_StoreRenewEventActivity e = openEvent(2);
		e.closeButton.performClick();
		assertEquals(View_StopActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());

		e.onBackPressed();
		assertEquals("꽃보다소개팅을 종료 하시겠습니까?", dialogMessage());
		// The negative button dismisses the quit question before the tab is pressed.
		pressDialogButton(DialogInterface.BUTTON_NEGATIVE);

		e.findViewById(R.id.tabbar_btn_stop_02).performClick();
		Intent tab = shadowOf(e).getNextStartedActivity();
		// A null intent is turned into a null name, so a missing start fails the comparison
		// instead of throwing.
		assertEquals(View_Stop_SettingActivity.class.getName(), tab == null ? null : tab.getComponent().getClassName());
		assertTrue(e.isFinishing());
	}
}
