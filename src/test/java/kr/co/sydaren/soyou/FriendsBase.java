package kr.co.sydaren.soyou;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Shared setup of the friends/chat/request tests: two users, their friend rows, the friends screen. */
public abstract class FriendsBase extends AppTestCase {
	ParseUser partner, me;
	ParseObject mine, theirs;
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@After
	public void destroyOpened() {
		for (ActivityController<?> c : opened) c.pause().stop().destroy();
	}

	<T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	int serverHearts() throws ParseException {
		return ParseUser.getQuery().get(me.getObjectId()).getInt("store_heart");
	}

	/** The partner (female, given status) signs up first, then me (male, status 1, given hearts), who stays logged in. */
	void users(int partnerStatus, int hearts) throws ParseException {
		partner = signUpUser(2, partnerStatus);
		me = signUpUser(1, 1);
		me.put("store_heart", hearts);
		me.put("pf_city", "서울특별시");
		me.save();
	}

	/** Friend rows both ways, as View_FriendRequestActivity.makeFriends writes them; start null = never chatted. */
	void friends(boolean isNew, Date start, int badge, boolean partnerBlocked) throws ParseException {
		mine = save(app().userPhone, "user_nickname", me.getUsername(), "target_nickname", partner.getUsername(),
				"last_ment", "새 친구", "is_new_friend", isNew, "is_blocked", false, "ment_badge", badge, "recall", 5);
		theirs = save(app().userPhone, "user_nickname", partner.getUsername(), "target_nickname", me.getUsername(),
				"last_ment", "새 친구", "is_new_friend", isNew, "is_blocked", partnerBlocked, "ment_badge", 1, "recall", 5);
		if (start != null) {
			mine.put("start_date", start);
			mine.save();
			theirs.put("start_date", start);
			theirs.save();
		}
	}

	static Date daysBeforeLatest(int days) {
		return new Date(app().getLatestUpdate().getTime() - days * 86400000L);
	}

	View_ChattingListActivity openList(int rows) throws Exception {
		View_ChattingListActivity list = open(View_ChattingListActivity.class, new Intent());
		waitFor(() -> list.displayList.size() == rows);
		return list;
	}

	/** The row view the list's own adapter makes for the item at this position. */
	static View row(View_ChattingListActivity list, int position) {
		ListView lv = list.findViewById(R.id.listview_friendlist_activity);
		return lv.getAdapter().getView(position, null, lv);
	}

	static int positionOf(View_ChattingListActivity list, int popupType) {
		for (int i = 0; i < list.displayList.size(); i++)
			if ((Integer) list.displayList.get(i).get("iPopupType") == popupType) return i;
		throw new AssertionError("no row of type " + popupType);
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A chat on a friend row started less than 24 h ago: the chat button opens the chat with no cost. */
	View_ChatActivity openChatViaList(int myBadge) throws Exception {
		friends(false, daysBeforeLatest(0), myBadge, false);
		View_ChattingListActivity list = openList(1);
		click(row(list, 0), R.id.ctrl_btn_chat);
		Intent chat = waitForStarted(list);
		return open(View_ChatActivity.class, chat);
	}
}
