/*
 * Builds one conversation list from two Parse queries: the current user's outgoing rows are
 * fetched first and replace the list, then the partner's incoming rows are appended from inside
 * that query's success callback, and the combined list is sorted and scrolled to the end. A
 * progress dialog shown in onCreate stays up until the first load attempt ends, signalled through
 * the volatile loading flag that a helper thread watches. A Timer polls the partner's record for
 * ment_badge; for any value other than 1 or 1000 it sets the badge to 1000 and reloads the list.
 * Sending saves a new row, shows it at once, then updates last_ment and ment_badge on both records
 * and calls a cloud function to push a notice.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Chat screen between the current user and targetUser. Both directions live in one Parse class
 * named by AppConfig.userEmail and are told apart by the user_nickname/target_nickname pair.
 */
public class View_ChatActivity extends ListActivity {
	/**
	 * Set to this in onCreate and passed to the AppConfig dialog helpers, including from the
	 * helper thread started by setLoading.
	 */
	public Activity activity;
	private ProgressDialog progressDialog;
	ImageButton backButton;
	/**
	 * Backing list shared with adapter: loadOutgoingMessages clears and refills it,
	 * loadIncomingMessages appends to it, and addMessage appends one local entry; it stays null
	 * unless onCreate takes its success branch.
	 */
	ArrayList<ChatMessage> messages;
	ChatListAdapter adapter;
	EditText chatInput;
	Button sendButton;
	
	ParseUser targetUser;
	/**
	 * The partner's row, which is polled for ment_badge, receives last_ment on send, and is given
	 * to the adapter as ownerObject.
	 */
	ParseObject targetRecord;
	/**
	 * The current user's row, which gets last_ment and an incremented ment_badge on send; onCreate
	 * accepts it as null only when readOnly is true.
	 */
	ParseObject myRecord;
	/**
	 * When true, onCreate hides the input field and the send button.
	 */
	boolean readOnly;

	/**
	 * Volatile because the main thread clears it through setLoading(false) while the helper thread
	 * from setLoading(true) reads it every 50 ms.
	 */
	private volatile boolean loading = false; 
	/**
	 * Stays true until the first load attempt ends; only that attempt closes the progress dialog,
	 * so later reloads from the poller leave the dialog alone.
	 */
	boolean firstLoad = true;

	/**
	 * Created in onCreate and torn down by both onBackPressed and onDestroy; because it is nulled,
	 * whichever of the two runs second skips the teardown.
	 */
	private Timer pollTimer;

	static {
		new Random();
	}

	/**
	 * Fire-and-forget: passes the recipient's objectId and a fixed notice text to the cloud
	 * function sendPushToTarget, and nothing is returned to the caller.
	 */
	public static void sendPushNotification(ParseUser user)
	{
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("targetUserId", user.getObjectId());
        params.put("message","[알림] 새로운 메시지가 도착하였습니다.");
        
        ParseCloud.callFunctionInBackground("sendPushToTarget", params, new FunctionCallback<String>() {
        @Override
        public void done(String response, ParseException e) {
            if (e != null) {
            	String errMsg = e.getMessage();
            }
        }
      });
	}
	
	/**
	 * Appends one entry, redraws, and scrolls to it; with 5 items already in the list, the new one
	 * lands at index 5, which is size()-1.
	 */
	void addMessage(ChatMessage message)
	{
		messages.add(message);
		adapter.notifyDataSetChanged();
		getListView().setSelection(messages.size()-1);
	}
	
	/**
	 * Fetches up to 600 rows that the current user sent to targetUser, keeping only the message
	 * column plus the built-in createdAt, always from the network.
	 */
	public void loadOutgoingMessages() {

		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser == null) return;

		String className = AppConfig.getInstance().userEmail;
		ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
		query.selectKeys(Arrays.asList(new String[] {"message" } ) );
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
		query.whereEqualTo("user_nickname", currentUser.getUsername());
		query.whereEqualTo("target_nickname", targetUser.getUsername());
		query.setLimit(600);
		
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> records, ParseException e) {
				if (e == null) {

					// Clearing here, before anything is appended, makes every reload (including
					// the poller's) start from an empty list; the incoming query that follows only
					// appends.
					messages.clear();
					if (records.size() > 0) {
						Collections.reverse(records); // 역순이면 이렇게 간단히 처리할수 있다.
						for (ParseObject record : records) {
							String message = record.getString("message");
							Date createdAt = record.getCreatedAt();
							// Rows that lack either the text or a creation time are skipped rather
							// than shown blank.
							if (message != null && createdAt != null) {
								ChatMessage outgoing = new ChatMessage(message, createdAt, true);
								messages.add(outgoing);
							}
						}
					}
					
					adapter.notifyDataSetChanged();

					// The call is chained here so it starts only after the outgoing rows are in
					// place; on an error the chain stops and no incoming query is made.
					loadIncomingMessages();
				} else if (firstLoad) {
					firstLoad = false;
					setLoading(false);
				}
			}// done
		});
	}

	/**
	 * Mirrors loadOutgoingMessages with the two nickname fields swapped, and appends the partner's
	 * rows to the current user marked as not mine.
	 */
	public void loadIncomingMessages() {

		ParseUser currentUser = ParseUser.getCurrentUser();
		if (currentUser == null) return;

		String className = AppConfig.getInstance().userEmail;
		ParseQuery<ParseObject> query = ParseQuery.getQuery(className);
		query.selectKeys(Arrays.asList(new String[] {"message" } ) );
		query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
		query.whereEqualTo("user_nickname", targetUser.getUsername());
		query.whereEqualTo("target_nickname", currentUser.getUsername());
		query.setLimit(600);
		
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> records, ParseException e) {
				if (e == null) {

					if (records.size() > 0) {
						Collections.reverse(records); // 역순이면 이렇게 간단히 처리할수 있다.
						for (ParseObject record : records) {
							String message = record.getString("message");
							Date createdAt = record.getCreatedAt();
							if (message != null && createdAt != null) {
								ChatMessage incoming = new ChatMessage(message, createdAt, false);
								messages.add(incoming);
							}
						}
					}

					// At this point the outgoing rows come first and the incoming rows follow
					// them; sortByDate is applied to the combined list before the redraw.
					adapter.sortByDate();
					adapter.notifyDataSetChanged();
					if (messages != null)
						getListView().setSelection(messages.size()-1);
				}
				
				// Runs whether or not this query failed, so the first load ends the dialog once
				// the chain reaches this point.
				if (firstLoad) {
					firstLoad = false;
					setLoading(false);
				}
			}// done
		});
	}	// loadIncomingMessages
	
    /**
     * Passing true shows a cancelable dialog and starts a thread that waits for the flag to clear
     * and then dismisses the dialog through AppConfig; passing false only clears the flag.
     */
    public void setLoading(boolean flag) {

    	if (flag) {
    		progressDialog = ProgressDialog.show(this, null, "꽃보다 로딩중...", true); 
    		progressDialog.setCancelable(true);

    		loading = true;

    		new Thread(new Runnable() {	// 이 스레드가 종료되면 로딩창 꺼짐.
    			public void run() {
    				try {
    					while (true) {
    						Thread.sleep(50);
    						// Because of the 50 ms sleep, the dialog can stay up for about 50 ms
    						// after setLoading(false).
    						if (loading == false) break;
    					}
    					// 끝난 경우
    					AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
    				} catch(Exception e) {
    				}
    			}
    		}).start();
    	} else {
    		loading = false;
    	}
    }// setLoading
	
	/**
	 * The timer is also stopped here, so polling ends as soon as the user backs out; onDestroy
	 * then finds the field already null.
	 */
	@Override
	 public void onBackPressed() {
		super.onBackPressed();

		// 폴링타이머 지워야한다.
		if (pollTimer != null) {
			pollTimer.cancel();	// 리스트에서 제거됨. 아직 대기중이면 실행안됨.
			pollTimer.purge(); //이미 대기중이거나 실행가능중인것들은 purge해줘야함. 그리고 timer nil ref
			pollTimer = null;
		}
	 }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This call must come before setContentView, because Android only accepts window feature
		// requests before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_chat);

		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(0xff, 0xaa, 0xaa));	// 공통처리
		
		activity = this;
		
		backButton = (ImageButton)findViewById(R.id.ctrl_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {public void onClick(View view) { onBackPressed(); } });
		
		AppConfig ads = AppConfig.getInstance();
		// All three values must be present, except the partner's row in a read-only chat, which
		// never writes it. Otherwise the else branch shows an error and leaves the screen.
		targetUser = ads.getTargetUser();
		targetRecord = ads.getWeekRecord();
		myRecord = ads.getStoreObject();
		readOnly = ads.isChatReadOnly();
		
		if (targetUser != null && targetRecord != null && (myRecord != null || readOnly)) {
			
			// 공통 처리
	        setLoading(true);
			
			// 내 아바타와 상대 아바타를 최초 한번 로딩해서 대입해준다.
			ParseFile parseFile = (ParseFile)ParseUser.getCurrentUser().get("imgFile1");
			// Each avatar loads independently of the messages; when one arrives it is decoded with
			// an 80x80 target and the list is redrawn.
			if (parseFile != null) {
				parseFile.getDataInBackground(new GetDataCallback() {
					public void done(byte[] data, ParseException e) {
						if (e == null) {
							Bitmap btm = AppConfig.getInstance().decodeSampledBitmap(data, 80, 80);
							if (btm != null) {
								adapter.myAvatar = btm;
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
			parseFile = (ParseFile)targetUser.get("imgFile1");
			if (parseFile != null) {
				parseFile.getDataInBackground(new GetDataCallback() {
					public void done(byte[] data, ParseException e) {
						if (e == null) {
							Bitmap btm = AppConfig.getInstance().decodeSampledBitmap(data, 80, 80);
							if (btm != null) {
								adapter.partnerAvatar = btm;
								adapter.notifyDataSetChanged();
							}
						}
					}
				});
			}
			
			chatInput = (EditText)findViewById(R.id.ctrl_edit_chat);
			sendButton = (Button)findViewById(R.id.ctrl_btn_send);
			LinearLayout bottomBar = (LinearLayout)findViewById(R.id.bottom_write_bar);
			
			messages = new ArrayList<ChatMessage>();
			adapter = new ChatListAdapter(this, R.layout.listview_cell_chat, messages);
			
			// On the adapter, currentUser is set to the partner, not to
			// ParseUser.getCurrentUser().
			adapter.currentUser = targetUser;
			adapter.ownerObject = targetRecord;
			adapter.peerObject = myRecord;
			
			setListAdapter(adapter);
			// Starts the outgoing-then-incoming chain whose first completion closes the progress
			// dialog.
			loadOutgoingMessages();
			
			// 상대방이 채팅을 보냈는데 읽었는지 여부를 체크한다.
			pollTimer = new Timer();
			// Runs on the Timer thread: first after 15 s, then every 10 s. It reads only
			// ment_badge of targetRecord from the class named by userPhone.
			pollTimer.schedule(new TimerTask() {
				public void run() {
					// Copied into a local so the null check and the objectId read use the same
					// reference.
					ParseObject record = targetRecord;
					if (record == null) return;

					ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().userPhone);
					query.selectKeys(Arrays.asList(new String[] {"ment_badge"}));
					query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
					
					query.getInBackground(record.getObjectId(), new GetCallback<ParseObject>() {
						public void done(final ParseObject record, ParseException e) {
							if (e == null && record != null) {
								int badge = record.getInt("ment_badge");
								// Values 1 and 1000 are left unchanged; any other value, such as 0
								// or 3, triggers a list reload after 100 ms and is set to 1000
								// after 2 s, so the reload is requested before the badge is saved.
								if (badge == 1 || badge == 1000) {}
								else {
									// 읽음 처리하자..
									// 2초간의 여유를 주자.
									new Handler().postDelayed(new Runnable() {
										public void run() {
											record.put("ment_badge", 1000);
											record.saveInBackground();
										}
									}, 2000);
									
									
					            	// 리스트를 갱신한다.
					        		new Handler().postDelayed(new Runnable() {
					        			public void run() {
					        				// Reloads both directions through the normal chain; if
					        				// firstLoad is already false, the dialog is not
					        				// touched.
					        				loadOutgoingMessages();
					        			}
					        		}, 100);
								}
							}
						}	// done
					});
				}	// run
			}, 15000, 10000);	// 10초업데이트

			if (readOnly) {	// 보기전용 메시지 상태시
				// 입력바 사라지고, 보내기 버튼 사라진다.
				chatInput.setVisibility(View.GONE);
				sendButton.setVisibility(View.GONE);
				// The button is disabled as well as hidden.
				sendButton.setEnabled(false);
			}
		} else {
			// The dialog cannot be cancelled, so its confirm button is the only way out, and
			// pressing it closes the dialog and leaves the screen.
			AlertDialog.Builder enableDlg = new AlertDialog.Builder(this);		
			enableDlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onBackPressed();
				}
			});
			enableDlg.setCancelable(false);
			enableDlg.setTitle("네트워크 오류");
			enableDlg.setMessage("현재 네트웍 상태가 좋지않습니다.\n\n어플을 종료 후 다시 실행해 주시기 바랍니다.\n\n(code_8985)");
			AppConfig.getInstance().showDialogSafely(activity, enableDlg);
		}
	}	// onCreate

	@Override
	public void onDestroy() {
		// Same teardown as in onBackPressed, for exits that do not go through the back button.
		super.onDestroy();

		// 폴링타이머 지워야한다.
		if (pollTimer != null) {
			pollTimer.cancel();	// 리스트에서 제거됨. 아직 대기중이면 실행안됨.
			pollTimer.purge(); //이미 대기중이거나 실행가능중인것들은 purge해줘야함. 그리고 timer nil ref
			pollTimer = null;
		}
	}// onDestroy
	
	/**
	 * Takes a View so it can serve as a click handler; input that is empty or only whitespace,
	 * such as "  ", trims to length 0 and does nothing.
	 */
	public void sendMessage(View view) {
		
		final String text = chatInput.getText().toString().trim();
		
		if (text != null && text.length() > 0) {
			
			ParseUser user = ParseUser.getCurrentUser();
			
			String className = AppConfig.getInstance().userEmail;
			// The new row uses the same class and nickname pair that loadOutgoingMessages queries,
			// so the next reload finds it.
			ParseObject record = new ParseObject(className);
			record.put("message", text);
			record.put("user_nickname", user.getUsername());
			record.put("target_nickname", targetUser.getUsername());
			record.saveInBackground();
			
			// 나의 리스트에 업데이트 
			Date createdAt = Calendar.getInstance().getTime();
			
			chatInput.setText("");
			ChatMessage outgoing = new ChatMessage(text, createdAt, true);
			addMessage(outgoing);

			// 100밀리 대기 후 업데이트
			new Handler().postDelayed(new Runnable() {
				// 100 ms later, the current user's row gets last_ment and ment_badge + 1, and the
				// partner is sent a push.
				public void run() {
					// 레코드의 last_ment에 메시지를 업데이트 해주자.
					myRecord.put("last_ment", text);
					
					// ment_badge를 1 증가시킨다.
					myRecord.increment("ment_badge");
					myRecord.saveInBackground();

					// 여기서 ParseUser targetUser로 푸시를 보낸다.
					sendPushNotification(targetUser);
					
				}
			}, 100);
			

			// 500밀리초 대기 후 업데이트
			new Handler().postDelayed(new Runnable() {
				// At 500 ms, the partner's row receives the same last_ment text.
				public void run() {
					// 레코드의 last_ment에 메시지를 업데이트 해주자.
					targetRecord.put("last_ment", text);
					targetRecord.saveInBackground();
				}
			}, 500);
		}
	}
}
