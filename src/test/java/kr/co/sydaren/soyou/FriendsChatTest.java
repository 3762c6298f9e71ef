/*
 * Drives the chat screen, either through a friend row's chat button or by launching it directly,
 * using the two users and friend rows that FriendsBase seeds, and checks what it loads, sends and
 * shows. Messages are rows of the app().userEmail table, with user_nickname as sender and
 * target_nickname as receiver. Sending and polling are checked by re-fetching the two friend rows
 * until last_ment and ment_badge change. The read-only cases pass through the deleted-friend
 * notice, then check hearts, the hidden input and the private poll timer.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;

/** View_ChatActivity. */
public class FriendsChatTest extends FriendsBase {

	/**
	 * Renders message i as its text plus /me or /them, so a whole conversation's order and
	 * direction compare as one string, such as m1/me m2/them.
	 */
	private String text(View_ChatActivity chat, int i) {
		return chat.messages.get(i).getText() + (chat.messages.get(i).isMine() ? "/me" : "/them");
	}

	@Test
	public void chatOpensWithBothSidesMessagesInOrder() throws Exception {
		// No hearts are needed: openChatViaList seeds a chat started at the latest update time, so
		// the chat button opens it without charging.
		users(1, 0);
		// The three rows alternate sender and are saved in this order. The expected string shows
		// they load in save order, with direction taken from user_nickname.
		save(app().userEmail, "message", "m1", "user_nickname", me.getUsername(), "target_nickname", partner.getUsername());
		save(app().userEmail, "message", "m2", "user_nickname", partner.getUsername(), "target_nickname", me.getUsername());
		save(app().userEmail, "message", "m3", "user_nickname", me.getUsername(), "target_nickname", partner.getUsername());
		View_ChatActivity chat = openChatViaList(1);
		waitFor(() -> chat.messages.size() == 3);
		assertEquals("m1/me m2/them m3/me", text(chat, 0) + " " + text(chat, 1) + " " + text(chat, 2));
		// The adapter must hold the same three items, not only the messages list.
		assertEquals(3, chat.getListView().getAdapter().getCount());
	}

	@Test
	public void sendSavesMessageAndTellsPartner() throws Exception {
		users(1, 0);
		View_ChatActivity chat = openChatViaList(1);
		((EditText) chat.findViewById(R.id.ctrl_edit_chat)).setText(" 안녕하세요 ");
		// The typed text has spaces around it, and the assertions expect it trimmed, appended as
		// my message, and the input box emptied.
		chat.findViewById(R.id.ctrl_btn_send).performClick();
		assertEquals("안녕하세요/me", text(chat, chat.messages.size() - 1));
		assertEquals("", ((EditText) chat.findViewById(R.id.ctrl_edit_chat)).getText().toString());
		// The server writes come after the click, so each is awaited: my row gets the text as
		// last_ment, and the partner's badge goes from its seeded 1 to 2.
		waitFor(() -> fetched(mine).getString("last_ment").equals("안녕하세요"));
		waitFor(() -> fetched(theirs).getInt("ment_badge") == 2);
		assertEquals("안녕하세요", fetched(theirs).getString("last_ment"));
		ParseQuery<ParseObject> sent = ParseQuery.getQuery(app().userEmail);
		sent.whereEqualTo("user_nickname", me.getUsername());
		sent.whereEqualTo("target_nickname", partner.getUsername());
		waitFor(() -> sent.count() > 0);
		assertEquals("안녕하세요", sent.getFirst().getString("message"));
	}

	@Test
	public void pollMarksPartnersNewMessagesRead() throws Exception {
		users(1, 0);
		openChatViaList(3);
		// My row starts with badge 3. After sleeping 15.5 s so the screen's timer can run, the
		// badge is awaited at 1000.
		Thread.sleep(15500);
		waitFor(() -> fetched(mine).getInt("ment_badge") == 1000);
	}

	/** Starts a first chat from the list, confirms the prompt and the deleted-friend notice with this code; returns the screen it opens. */
	private Intent firstChatThroughDeletedNotice(String code) throws Exception {
		// openList(1) waits for exactly one row, so callers must seed a single friend pair. That
		// pair is new, so the chat button first asks to confirm the first chat.
		View_ChattingListActivity list = openList(1);
		click(row(list, 0), R.id.ctrl_btn_chat);
		waitForDialog("처음 대화시");
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The bracketed code tells which case the list found: e14 when the partner's row is
		// blocked, e12 when the row is gone.
		waitForDialog("친구 삭제하였기 때문에 더 이상 대화가 불가능합니다. " + code);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		return waitForStarted(list);
	}

	@Test
	public void partnerWhoDeletedMeLeavesAReadOnlyChat() throws Exception {
		// Twenty hearts are seeded so the unchanged count afterwards shows that the notice path
		// charged nothing.
		users(1, 20);
		friends(true, null, 1, true);
		Intent intent = firstChatThroughDeletedNotice("(e14)");
		assertTrue(app().isChatReadOnly());
		assertEquals(20, serverHearts());
		View_ChatActivity chat = open(View_ChatActivity.class, intent);
		assertEquals(View.GONE, chat.findViewById(R.id.ctrl_edit_chat).getVisibility());
		assertEquals(View.GONE, chat.findViewById(R.id.ctrl_btn_send).getVisibility());
		assertFalse(chat.findViewById(R.id.ctrl_btn_send).isEnabled());
		chat.findViewById(R.id.ctrl_btn_back).performClick();
		assertTrue(chat.isFinishing());
		// pollTimer is private, so it is read by reflection. The test expects it to be null once
		// the read-only screen has closed.
		java.lang.reflect.Field timer = View_ChatActivity.class.getDeclaredField("pollTimer");
		timer.setAccessible(true);
		assertNull(timer.get(chat));
	}

	/** The partner's row is gone: the notice's confirm still opens the history, read-only. */
	@Test
	public void partnerWithoutRowLeavesAReadOnlyChat() throws Exception {
		users(1, 20);
		friends(true, null, 1, false);
		// Deleting the partner's row before the list opens gives the e12 notice. The saved message
		// then shows that the history still loads.
		theirs.delete();
		save(app().userEmail, "message", "m1", "user_nickname", me.getUsername(), "target_nickname", partner.getUsername());
		View_ChatActivity chat = open(View_ChatActivity.class, firstChatThroughDeletedNotice("(e12)"));
		waitFor(() -> chat.messages.size() == 1);
		assertEquals("m1/me", text(chat, 0));
		assertEquals(View.GONE, chat.findViewById(R.id.ctrl_btn_send).getVisibility());
	}

	@Test
	public void chatWithoutItsRowsShowsNetworkError() throws Exception {
		users(1, 0);
		// With no target user set, the directly opened screen is expected to show a dialog
		// carrying code_8985 and to finish when it is confirmed.
		app().setTargetUser(null);
		View_ChatActivity chat = open(View_ChatActivity.class, new Intent());
		assertTrue(dialogMessage().contains("(code_8985)"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(chat.isFinishing());
	}
}
