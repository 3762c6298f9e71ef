/*
 * Exercises the friends list screen: which rows it shows, what each row's buttons do, and the
 * heart costs and refunds behind them. Each test seeds users and rows through FriendsBase, opens
 * the list and waits for an exact row count, clicks row views made by the list's own adapter or
 * the screen's own buttons, and reads back dialogs, started intents, toasts and server values.
 * Rows carry iPopupType 0 for a friend and 1 for a rejected request, and positionOf finds them by
 * that value. Heart checks read store_heart from the server, so every cost or refund shows as the
 * seeded count minus or plus a fixed amount.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** View_ChattingListActivity and its FriendListAdapter rows. */
public class FriendsListTest extends FriendsBase {
	/**
	 * Shorthand for the shown dialog's confirm button.
	 */
	private static final int POS = DialogInterface.BUTTON_POSITIVE;

	@Test
	public void listShowsFriendsAndRejectedRequestsOnly() throws Exception {
		users(1, 0);
		friends(true, null, 3, false);
		// A second, blocked row for the same pair. The expected count of two shows it is left out.
		save(app().userPhone, "user_nickname", me.getUsername(), "target_nickname", partner.getUsername(), "is_blocked", true);
		save(app().cityName, "user_nickname", me.getUsername(), "target_nickname", "x" + me.getUsername(), "result", 2);
		save(app().cityName, "user_nickname", me.getUsername(), "target_nickname", "y" + me.getUsername(), "result", 0);
		View_ChattingListActivity list = openList(2);
		View friend = row(list, positionOf(list, 0));
		assertEquals(partner.getUsername(), ((TextView) friend.findViewById(R.id.ctrl_lb_user_id)).getText().toString());
		assertEquals("새 친구", ((TextView) friend.findViewById(R.id.ctrl_lb_last_ment)).getText().toString());
		// Badge 3 from friends() makes the badge image visible.
		assertEquals(View.VISIBLE, friend.findViewById(R.id.ctrl_img_ment_badge).getVisibility());
		assertEquals(View.VISIBLE, friend.findViewById(R.id.ctrl_btn_chat).getVisibility());
		View rejected = row(list, positionOf(list, 1));
		assertTrue(((TextView) rejected.findViewById(R.id.ctrl_lb_last_ment)).getText().toString()
				.contains("x" + me.getUsername() + " 님에 대한 친구 신청이 거절되었습니다"));
		assertEquals(View.VISIBLE, rejected.findViewById(R.id.ctrl_btn_chat_recall).getVisibility());
	}

	@Test
	public void refreshReloadsUntilTheDailyCap() throws Exception {
		users(1, 0);
		View_ChattingListActivity list = openList(0);
		// Setting the stored count to 100 lets one refresh go through and reach 101. After that
		// the next refresh is refused and the count stays at 101.
		list.getSharedPreferences("total_refresh_limit", 0).edit().putInt("total_refresh_limit", 100).commit();
		waitFor(() -> list.findViewById(R.id.ctrl_btn_refresh).getVisibility() == View.VISIBLE);
		click(list.getWindow().getDecorView(), R.id.ctrl_btn_refresh);
		assertEquals(101, list.getSharedPreferences("total_refresh_limit", 0).getInt("total_refresh_limit", 0));
		click(list.getWindow().getDecorView(), R.id.ctrl_btn_refresh);
		assertEquals("오늘은 더 이상 새로고침을 하실 수 없습니다.", dialogMessage());
		assertEquals(101, list.getSharedPreferences("total_refresh_limit", 0).getInt("total_refresh_limit", 0));
	}

	@Test
	public void storeButtonWaitsForApprovalThenOpensStore() throws Exception {
		users(1, 0);
		// member_status is only put on the logged-in user, never saved. The store button's changed
		// answer after the second put shows it reads this local object.
		me.put("member_status", 0);
		View_ChattingListActivity list = openList(0);
		click(list.getWindow().getDecorView(), R.id.ctrl_btn_store);
		assertTrue(dialogMessage().contains("가입승인 대기중"));
		me.put("member_status", 1);
		click(list.getWindow().getDecorView(), R.id.ctrl_btn_store);
		assertEquals(View_StoreManActivity.class.getName(), started(list));
	}

	@Test
	public void tabsOpenTheirScreensAndBackOffersToQuit() throws Exception {
		users(1, 0);
		View_ChattingListActivity list = openList(0);
		// Tabs and screens are paired by index, so each tab click must start the screen at the
		// same position.
		int[] tabs = {R.id.tabbar_btn_main_01, R.id.tabbar_btn_main_02, R.id.tabbar_btn_main_04, R.id.tabbar_btn_main_05};
		Class<?>[] screens = {View_LoungeActivity.class, View_ResultActivity.class, View_Setting_PreferenceActivity.class, View_CenterListActivity.class};
		for (int i = 0; i < tabs.length; i++) {
			click(list.getWindow().getDecorView(), tabs[i]);
			assertEquals(screens[i].getName(), started(list));
		}
		list.onBackPressed();
		assertEquals("꽃보다소개팅을 종료 하시겠습니까?", dialogMessage());
		pressDialogButton(POS);
		assertEquals(FinActivity.class.getName(), started(list));
		assertTrue(list.isFinishing());
	}

	@Test
	public void reviewPromptPaysTenHeartsOncePerMonth() throws Exception {
		users(1, 0);
		View_ChattingListActivity list = openList(0);
		// The review prompt shows whatever text app().icon holds, so setting it makes the message
		// checkable.
		app().icon = "리뷰를 남겨주시면 하트를 드립니다.";
		list.showReviewDialog();
		assertEquals(app().icon, dialogMessage());
		pressDialogButton(POS);
		assertTrue(waitForStarted(list).getData().toString().startsWith("market://details?id="));
		assertEquals("YES", list.getSharedPreferences("Event_Preferences", 0).getString("is_review_" + list.getYearMonth(), ""));
		waitFor(() -> serverHearts() == 10);
		waitForDialog("하트 (+10)개를 지급");
	}

	@Test
	public void profileTapOpensPartnerProfile() throws Exception {
		users(1, 0);
		friends(true, null, 1, false);
		View_ChattingListActivity list = openList(1);
		click(row(list, 0), R.id.ctrl_profile_img);
		Intent profile = waitForStarted(list);
		assertEquals(View_UserProfileActivity.class.getName(), profile.getComponent().getClassName());
		// The profile opens with iLounge_step 3 and is_xp_hide set, and the partner becomes the
		// app's target user.
		assertEquals(3, profile.getIntExtra("iLounge_step", 0));
		assertTrue(profile.getBooleanExtra("is_xp_hide", false));
		assertEquals(partner.getObjectId(), app().getTargetUser().getObjectId());
	}

	@Test
	public void partnerWhoLeftGetsANoticeOnProfileAndChat() throws Exception {
		// With partner status 3, both the profile tap and the chat button show the same notice.
		// The twenty seeded hearts show the chat attempt costs nothing.
		users(3, 20);
		friends(true, null, 1, false);
		View_ChattingListActivity list = openList(1);
		click(row(list, 0), R.id.ctrl_profile_img);
		assertEquals("탈퇴하거나 이용이 정지된 회원입니다.", dialogMessage());
		pressDialogButton(POS);
		click(row(list, 0), R.id.ctrl_btn_chat);
		waitForDialog("탈퇴하거나 이용이 정지된 회원입니다.");
		assertEquals(20, serverHearts());
	}

	@Test
	public void deleteBlocksMyFriendRow() throws Exception {
		users(1, 0);
		friends(true, null, 1, false);
		View_ChattingListActivity list = openList(1);
		// Deleting does not remove the row on the server. My row is flagged is_blocked with a
		// blocked_date, and the list drops it at once.
		click(row(list, 0), R.id.ctrl_btn_friend_delete);
		pressDialogButton(POS);
		assertEquals(0, list.displayList.size());
		waitFor(() -> fetched(mine).getBoolean("is_blocked"));
		assertTrue(fetched(mine).getDate("blocked_date") != null);
	}

	@Test
	public void firstChatWithNewFriendCostsHeartsAndOpensChat() throws Exception {
		// Twenty hearts minus the 15 a first chat costs leaves the 5 checked below.
		users(1, 20);
		friends(true, null, 1, false);
		View_ChattingListActivity list = openList(1);
		click(row(list, 0), R.id.ctrl_btn_chat);
		waitForDialog("처음 대화시 하트 15개가 소모됩니다.");
		pressDialogButton(POS);
		assertEquals(View_ChatActivity.class.getName(), started(list));
		assertEquals(5, serverHearts());
		// Both rows must lose is_new_friend and gain a start_date, while recall keeps the 5 that
		// friends() seeds.
		for (ParseObject r : new ParseObject[] {mine, theirs}) {
			waitFor(() -> !fetched(r).getBoolean("is_new_friend"));
			assertEquals(5, fetched(r).getInt("recall"));
			assertTrue(fetched(r).getDate("start_date") != null);
		}
		// After the first chat, the app holds the partner's row as its store object and my row as
		// its week record, and the chat is writable.
		assertEquals(theirs.getObjectId(), app().getStoreObject().getObjectId());
		assertEquals(mine.getObjectId(), app().getWeekRecord().getObjectId());
		assertFalse(app().isChatReadOnly());
	}

	@Test
	public void firstChatWithTooFewHeartsIsRefused() throws Exception {
		// Fourteen hearts is one short of the 15 a first chat costs. The attempt is refused, no
		// screen starts and no hearts are taken.
		users(1, 14);
		friends(true, null, 1, false);
		View_ChattingListActivity list = openList(1);
		click(row(list, 0), R.id.ctrl_btn_chat);
		waitForDialog("처음 대화시");
		pressDialogButton(POS);
		waitForDialog("하트가 부족합니다!");
		assertTrue(shadowOf(list).peekNextStartedActivity() == null);
		assertEquals(14, serverHearts());
	}

	@Test
	public void expiredChatOffersExtensionForHearts() throws Exception {
		users(1, 20);
		// The chat started two days before the latest update time, past the 24-hour window. The
		// chat button therefore offers an extension for 15 hearts: 20 - 15 = 5.
		friends(false, daysBeforeLatest(2), 3, false);
		View_ChattingListActivity list = openList(1);
		click(row(list, 0), R.id.ctrl_btn_chat);
		waitForDialog("24시간 연장   ♥ -15");
		pressDialogButton(POS);
		assertEquals(View_ChatActivity.class.getName(), started(list));
		assertEquals(5, serverHearts());
	}

	@Test
	public void chatWithinADayWhenPartnerRowIsGoneGivesNotice() throws Exception {
		users(1, 20);
		// The chat started within the day, so no charge is asked. With the partner's row deleted,
		// the notice carries e22 and nothing starts.
		friends(false, daysBeforeLatest(0), 3, false);
		theirs.delete();
		View_ChattingListActivity list = openList(1);
		click(row(list, 0), R.id.ctrl_btn_chat);
		waitForDialog("더 이상 대화가 불가능합니다. (e22)");
		assertTrue(shadowOf(list).peekNextStartedActivity() == null);
	}

	@Test
	public void expiredUnansweredChatRecallsItsHearts() throws Exception {
		users(1, 0);
		// An expired row with badge 1 hides the chat button. The recall button's dialog leads to
		// the refund through its neutral choice; confirming that blocks my row, adds 5 to the
		// seeded 0 and removes the row.
		friends(false, daysBeforeLatest(2), 1, false);
		View_ChattingListActivity list = openList(1);
		View r = row(list, 0);
		assertEquals(View.GONE, r.findViewById(R.id.ctrl_btn_chat).getVisibility());
		click(r, R.id.ctrl_btn_chat_recall);
		pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(dialogMessage().contains("회수되는 하트   ♥ +5"));
		pressDialogButton(POS);
		waitForDialog("하트 5개를 회수 하였습니다.");
		assertTrue(fetched(mine).getBoolean("is_blocked"));
		assertEquals(5, serverHearts());
		assertEquals(0, list.displayList.size());
	}

	@Test
	public void expiredChatRowCanStillBeExtended() throws Exception {
		users(1, 20);
		friends(false, daysBeforeLatest(2), 1, false);
		View_ChattingListActivity list = openList(1);
		// The same dialog's positive choice extends the chat instead, charging 15: 20 - 15 = 5.
		click(row(list, 0), R.id.ctrl_btn_chat_recall);
		pressDialogButton(POS);
		assertTrue(dialogMessage().contains("대화를 연장 하시겠습니까?"));
		pressDialogButton(POS);
		assertEquals(View_ChatActivity.class.getName(), started(list));
		assertEquals(5, serverHearts());
	}

	@Test
	public void rejectedRequestRecallsItsHeartsAndFriendRowBelowKeepsDelete() throws Exception {
		users(1, 0);
		friends(true, null, 1, false);
		// A rejected request for the same partner sits beside the friend pair, so two rows are
		// listed and the rejected one is at position 0.
		ParseObject request = save(app().cityName, "user_nickname", me.getUsername(), "target_nickname", partner.getUsername(), "result", 2);
		View_ChattingListActivity list = openList(2);
		ListView lv = list.findViewById(R.id.listview_friendlist_activity);
		// Waits for the ListView to lay out both children, because the clicks here go to real
		// child views rather than adapter-made copies.
		waitFor(() -> lv.getChildCount() == 2);
		assertEquals(0, positionOf(list, 1));
		click(lv.getChildAt(0), R.id.ctrl_btn_chat_recall);
		assertTrue(dialogMessage().contains("하트 5개를 회수가 가능합니다."));
		pressDialogButton(POS);
		waitForDialog("하트 5개를 회수 하였습니다.");
		// Recalling sets the request's result to 3 and refunds 5. The list then keeps only the
		// friend row, whose delete button stays visible.
		assertEquals(3, fetched(request).getInt("result"));
		assertEquals(5, serverHearts());
		waitFor(() -> lv.getChildCount() == 1);
		assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.ctrl_btn_friend_delete).getVisibility());
	}

	@Test
	public void heartsRecalledElsewhereAreNotPaidTwice() throws Exception {
		users(1, 0);
		friends(false, daysBeforeLatest(2), 1, false);
		// Both refunds are then spent elsewhere after the list has loaded: my row is blocked and
		// this request is set to result 3, directly on the server.
		ParseObject request = save(app().cityName, "user_nickname", me.getUsername(), "target_nickname", partner.getUsername(), "result", 2);
		View_ChattingListActivity list = openList(2);
		ParseObject blocked = fetched(mine);
		blocked.put("is_blocked", true);
		blocked.save();
		ParseObject taken = fetched(request);
		taken.put("result", 3);
		taken.save();
		click(row(list, positionOf(list, 0)), R.id.ctrl_btn_chat_recall);
		pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
		pressDialogButton(POS);
		// The recall sees the changed server row, so it shows the already-recalled toast, pays
		// nothing and drops the row.
		assertEquals("하트를 다른 기기에서 이미 회수하셨습니다.", ShadowToast.getTextOfLatestToast());
		// Cleared so the second toast check cannot pass on the first toast.
		ShadowToast.reset();
		click(row(list, positionOf(list, 1)), R.id.ctrl_btn_chat_recall);
		pressDialogButton(POS);
		assertEquals("하트를 다른 기기에서 이미 회수하셨습니다.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.displayList.size());
		assertEquals(0, serverHearts());
	}
}
