/*
 * Drives the friend-request popup in the two modes chosen by its iPopupType extra: 0 sends a
 * request to the partner, 1 answers an incoming one. openRequest puts the partner and the request
 * row into the app before launch. It also registers a local receiver that records the
 * get_popup_data extra of every lounge_popup_delete broadcast, so a test can check what the popup
 * announces when it closes. Requests are rows of the app().cityName table with result 0 while
 * open, and the tests expect 1 after accepting and 2 after rejecting.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** View_FriendRequestActivity. */
public class FriendsRequestTest extends FriendsBase {
	private static final int POS = DialogInterface.BUTTON_POSITIVE;
	/**
	 * Filled by the receiver that openRequest registers. Each test calls openRequest once, so the
	 * list holds one test's broadcasts.
	 */
	private final List<String> broadcasts = new ArrayList<>();

	private View_FriendRequestActivity openRequest(int popupType, ParseObject request) {
		// Set before launch so the screen has them when it is set up. The request is null in send
		// mode.
		app().setPartnerUser(partner);
		app().setMatchObject(request);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				broadcasts.add(i.getStringExtra("get_popup_data"));
			}
		}, new IntentFilter("lounge_popup_delete"));
		return open(View_FriendRequestActivity.class, new Intent().putExtra("iPopupType", popupType));
	}

	private EditText answer(View_FriendRequestActivity a) {
		return a.findViewById(R.id.ctrl_edit_answer);
	}

	private ParseObject incoming() throws Exception {
		// An open request from the partner to me, with the message that answer mode is expected to
		// show.
		return save(app().cityName, "user_nickname", partner.getUsername(), "target_nickname", me.getUsername(), "ment", "반가워요", "result", 0);
	}

	@Test
	public void sendRequestCostsHeartsAndRecordsIt() throws Exception {
		users(1, 30);
		// A stored earlier message is expected to prefill the answer box.
		RuntimeEnvironment.getApplication().getSharedPreferences("FriendRequest_Preferences", 0).edit()
				.putString("friend_request_answer", "안녕하세요 저와 친구해요").commit();
		View_FriendRequestActivity a = openRequest(0, null);
		assertEquals("안녕하세요 저와 친구해요", answer(a).getText().toString());
		a.findViewById(R.id.ctrl_btn_ok).performClick();
		// Thirty hearts and a cost of 25 leave the 5 checked below.
		assertTrue(dialogMessage().contains("(하트 ♥ -25개 소모)"));
		pressDialogButton(POS);
		waitForDialog("친구신청이 완료 되었습니다.");
		ParseQuery<ParseObject> q = ParseQuery.getQuery(app().cityName);
		q.whereEqualTo("user_nickname", me.getUsername());
		ParseObject request = q.getFirst();
		assertEquals(partner.getUsername(), request.getString("target_nickname"));
		assertEquals("안녕하세요 저와 친구해요", request.getString("ment"));
		assertEquals(0, request.getInt("result"));
		assertEquals(5, serverHearts());
		// Sending also records the pair in the app().dayKey table, with u as sender and i as
		// target.
		ParseQuery<ParseObject> pair = ParseQuery.getQuery(app().dayKey);
		pair.whereEqualTo("u", me.getUsername());
		waitFor(() -> pair.count() == 1);
		assertEquals(partner.getUsername(), pair.getFirst().getString("i"));
		// Confirming the completion dialog closes the popup.
		pressDialogButton(POS);
		assertTrue(a.isFinishing());
	}

	@Test
	public void sendRequestNeedsTwoCharactersAndEnoughHearts() throws Exception {
		// 24 hearts is one short of 25. After the too-short message is refused, a valid one gets
		// the hearts-needed notice and the OK button stays enabled.
		users(1, 24);
		View_FriendRequestActivity a = openRequest(0, null);
		answer(a).setText("a");
		a.findViewById(R.id.ctrl_btn_ok).performClick();
		assertEquals("상대방에게 보내실 친구신청 메시지를 2글자 이상 써주세요.", dialogMessage());
		pressDialogButton(POS);
		answer(a).setText("안녕하세요");
		a.findViewById(R.id.ctrl_btn_ok).performClick();
		assertTrue(dialogMessage().contains("(하트 25개 필요)"));
		assertTrue(a.findViewById(R.id.ctrl_btn_ok).isEnabled());
	}

	@Test
	public void acceptMakesFriendsBothWays() throws Exception {
		users(1, 0);
		ParseObject request = incoming();
		// With selected row 7 and finished row 0, accepting is expected to copy the selected row
		// into the finished row.
		app().setSelectedRow(7);
		app().setFinishedRow(0);
		View_FriendRequestActivity a = openRequest(1, request);
		assertEquals("반가워요", answer(a).getText().toString());
		// In answer mode, the received message is shown and cannot be edited.
		assertFalse(answer(a).isEnabled());
		a.findViewById(R.id.ctrl_btn_ok_02).performClick();
		waitForDialog(partner.getUsername() + "님과 친구가 되었습니다.");
		assertEquals(1, fetched(request).getInt("result"));
		// Accepting writes one friend row each way: new, unblocked and badge 1, as
		// FriendsBase.friends seeds them. It also writes one relationTable row with m as me and w
		// as the partner.
		for (String[] pair : new String[][] {{me.getUsername(), partner.getUsername()}, {partner.getUsername(), me.getUsername()}}) {
			ParseQuery<ParseObject> q = ParseQuery.getQuery(app().userPhone);
			q.whereEqualTo("user_nickname", pair[0]);
			q.whereEqualTo("target_nickname", pair[1]);
			waitFor(() -> q.count() == 1);
			ParseObject row = q.getFirst();
			assertTrue(row.getBoolean("is_new_friend"));
			assertFalse(row.getBoolean("is_blocked"));
			assertEquals(1, row.getInt("ment_badge"));
		}
		ParseQuery<ParseObject> relation = ParseQuery.getQuery(app().relationTable);
		relation.whereEqualTo("m", me.getUsername());
		relation.whereEqualTo("w", partner.getUsername());
		waitFor(() -> relation.count() == 1);
		pressDialogButton(POS);
		assertTrue(a.isFinishing());
		assertEquals(7, app().getFinishedRow());
		// Exactly one broadcast arrives, sent when the popup closes.
		assertEquals("[popup_delete_ok]", broadcasts.toString());
	}

	@Test
	public void rejectMarksRequestRejected() throws Exception {
		users(1, 0);
		ParseObject request = incoming();
		View_FriendRequestActivity a = openRequest(1, request);
		a.findViewById(R.id.ctrl_btn_cancel_02).performClick();
		assertEquals("친구신청을 거절하시겠습니까?", dialogMessage());
		pressDialogButton(POS);
		assertTrue(a.isFinishing());
		assertEquals("[popup_delete_ok]", broadcasts.toString());
		// The rejected result is written asynchronously, so it is awaited after the popup has
		// closed.
		waitFor(() -> fetched(request).getInt("result") == 2);
	}
}
