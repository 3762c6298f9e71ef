/*
 * List adapter for the friend list. Each item is a map holding the friend record under object_id,
 * the other user under target_user_id, a bitmap under target_Image and an int under iPopupType.
 * getView decides per row whether to show the chat or recall button and attaches listeners that
 * carry the adapter, view holder and position. Those listeners call back into openChatRoom,
 * openChatRoomFlagged, startChat, showBlockedNotice and the two recall methods. Chats are opened
 * by storing the target user, friend record and query result in the AppConfig singleton before
 * starting the chat activity.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class FriendListAdapter extends ArrayAdapter<HashMap<String, Object>> {

	/**
	 * Used to build dialogs and toasts; package-visible so the listener classes can reach it.
	 */
	Context context;
	private int itemLayout;
	/**
	 * getCount, getItem and getView read this list directly, so a removal followed by
	 * notifyDataSetChanged updates the rows.
	 */
	ArrayList<HashMap<String, Object>> items;
	private LayoutInflater inflater;
	/**
	 * Spinner dialog managed by showProgress around the recall operations, kept separate from
	 * loadingDialog.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Not assigned anywhere in this class; dialogs are shown through it via
	 * AppConfig.showDialogSafely, and showProgress does nothing while it is null.
	 */
	public Activity activity;
	
	private ProgressDialog loadingDialog;
	/**
	 * Volatile because a background thread started by setLoading polls it to decide when to
	 * dismiss loadingDialog.
	 */
	private volatile boolean loading = false;
	
	public FriendListAdapter(Context context, int itemLayout,
			ArrayList<HashMap<String, Object>> items) {
		super(context, itemLayout, items);
		
		this.context = context;
		this.itemLayout = itemLayout;		
		this.items = items;
		
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Tells the user that the other side removed them as a friend, with code appended to show
	 * which check led here, and offers to open the chat read-only. OK calls openChatRoomFlagged
	 * with this position and obj, which may be null when no record was found; cancel only closes.
	 */
	public void showBlockedNotice(final int position, final ParseObject obj, final String code) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
			.setPositiveButton("확인", new DialogInterface.OnClickListener() {                  
			public void onClick(DialogInterface dialog, int id) {                              
				dialog.dismiss();                                                       		
				openChatRoomFlagged(position, obj);
			}                                                                       	
			})                                                                              			         
			.setNegativeButton("취소", new DialogInterface.OnClickListener() {              
			public void onClick(DialogInterface arg0, int arg1) {                               arg0.dismiss();                                                         
			}                                                                           
		});                                                                                 	
		// 다이얼로그를 보여줍니다.
		builder.setTitle("알림");
		builder.setMessage(String.format("아쉽게도 상대방이 당신을 친구 삭제하였기 때문에 더 이상 대화가 불가능합니다. %s\n\n대화 내용을 확인 하시겠습니까?", code));
		
		AppConfig.getInstance().showDialogSafely(this.activity, builder);
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		if (items != null)
			return items.size();
		return 0;
	}
	
	@Override
	public long getItemId(final int position) {
		// Ids are positions, so they shift after a row is removed.
		return position;
	}


	/*
	 * @see android.widget.ArrayAdapter#getItem(int)
	 */
	@Override
	public HashMap<String, Object> getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * Caches a row's child views in convertView's tag so recycled rows skip the lookups; listeners
	 * keep a reference to it to toggle the buttons.
	 */
	class ViewHolder {
		ImageButton profileImage;
		TextView userIdLabel;
		TextView lastMentLabel;
		TextView createDateLabel;
		ImageView badgeImage;
		ImageButton chatButton;
		ImageButton recallButton;
		ImageButton deleteButton;
	}
	

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A null convertView means a fresh row, so children are looked up once; a recycled row
		// reuses the holder from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(itemLayout, null);
		
			holder.profileImage = (ImageButton)convertView.findViewById(R.id.ctrl_profile_img);
			holder.userIdLabel = (TextView)convertView.findViewById(R.id.ctrl_lb_user_id);
			holder.lastMentLabel = (TextView)convertView.findViewById(R.id.ctrl_lb_last_ment);
			holder.createDateLabel = (TextView)convertView.findViewById(R.id.ctrl_lb_createDate);
			holder.badgeImage = (ImageView)convertView.findViewById(R.id.ctrl_img_ment_badge);
			
			holder.chatButton = (ImageButton)convertView.findViewById(R.id.ctrl_btn_chat);
			holder.recallButton = (ImageButton)convertView.findViewById(R.id.ctrl_btn_chat_recall);
			holder.deleteButton = (ImageButton)convertView.findViewById(R.id.ctrl_btn_friend_delete);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		HashMap<String, Object> nFound = items.get(position);
		if (nFound != null) {
			
			ParseObject object = (ParseObject) nFound.get("object_id");
			
			holder.profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			Bitmap bm = (Bitmap) nFound.get("target_Image");
			holder.profileImage.setImageBitmap(bm);
			
			// Literal text is wrapped around the date fields, and the creation time is shown in
			// Seoul time with a 1-12 hour and an AM/PM marker, so 15:20 appears as hour 3 with the
			// afternoon marker.
			SimpleDateFormat format = new SimpleDateFormat("등록일 : MM월 dd일, aa h시");
			format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
			String createdDate = format.format(object.getCreatedAt());
			holder.createDateLabel.setText(createdDate);
			
			int iPopupType = (Integer)nFound.get("iPopupType");
			// iPopupType 1 is a rejected friend request: only the recall button is offered, wired
			// to RecallClickListener.
			if (iPopupType == 1) {
				// 친구 신청이 거절된 경우
				holder.userIdLabel.setText(object.getString("target_nickname"));
				holder.lastMentLabel.setText(String.format("아쉽게도 %s 님에 대한 친구 신청이 거절되었습니다.", object.getString("target_nickname")));
				holder.badgeImage.setVisibility(View.GONE);	
				
				holder.recallButton.setVisibility(View.VISIBLE);
				holder.chatButton.setVisibility(View.GONE);
				// INVISIBLE still reserves the button's space in the layout, unlike GONE.
				holder.deleteButton.setVisibility(View.INVISIBLE);
				
				RecallClickListener l = new RecallClickListener(this, holder, position);
				holder.recallButton.setOnClickListener(l);
				// Null clears any profile handler left from a recycled chat row.
				holder.profileImage.setOnClickListener(null);
			} else {
				ParseUser obj1 = (ParseUser) nFound.get("target_user_id");
				
				holder.userIdLabel.setText(obj1.getUsername());
				holder.lastMentLabel.setText(object.getString("last_ment"));
				
				int ment_badge = object.getInt("ment_badge");
				
				// The badge is hidden for values 1 and 1000 and shown for any other value,
				// including 0 when the field is missing.
				if (ment_badge == 1 || ment_badge == 1000) {
					holder.badgeImage.setVisibility(View.GONE);
				} else {
					holder.badgeImage.setVisibility(View.VISIBLE);
				}
				
				int pf_gender = ParseUser.getCurrentUser().getInt("pf_gender");
				Date dtLatestDate = AppConfig.getInstance().getLatestUpdate();
				Date startDate = null;
				try {
					startDate = object.getDate("start_date");
				} catch (Exception e) {
				}
				
				boolean is_new_friend = object.getBoolean("is_new_friend");
				
				
				// Reset to visible on each bind because a recycled row may have had it hidden.
				holder.deleteButton.setVisibility(View.VISIBLE);
				// No start date, a pf_gender of 2 or a new friend shows the chat button; only
				// other rows go through the expiry check.
				if (startDate == null || pf_gender == 2 || is_new_friend) {
					holder.recallButton.setVisibility(View.GONE);
					holder.chatButton.setVisibility(View.VISIBLE);
				} else {
					Calendar end = Calendar.getInstance();
					end.setTime(dtLatestDate);
					// end is one day before the latest update time: with the latest update at
					// 18:00 on the 12th, a start_date before 18:00 on the 11th together with a
					// ment_badge of 1 makes the row an expired chat showing the recall button.
					end.add(Calendar.DATE, -1);
					
					Calendar start = Calendar.getInstance();
					start.setTime(startDate);
					
					boolean timeOver = start.before(end);
					if (start.before(end) && ment_badge == 1) {						
						// 만료된 대화인경우
						holder.recallButton.setVisibility(View.VISIBLE);
						holder.chatButton.setVisibility(View.GONE);
						holder.deleteButton.setVisibility(View.INVISIBLE);
						
					} else {
						holder.recallButton.setVisibility(View.GONE);
						holder.chatButton.setVisibility(View.VISIBLE);
					}
				}
				
				// Delete reads the row again by position at click time, asks for confirmation,
				// then marks the friend record blocked with blocked_date.
				holder.deleteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						ParseUser obj = (ParseUser) items.get(position).get("target_user_id");
						
						String strMsg = String.format("%s님을 친구목록에서 삭제합니다.\n\n삭제후에는 %s님과 더이상 대화를 할 수 없습니다.\n\n%s님을 정말 친구목록에서 삭제하시겠습니까?", obj.getUsername(), obj.getUsername(), obj.getUsername());
						
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder
							.setPositiveButton("친구삭제", new DialogInterface.OnClickListener() {                  
							public void onClick(DialogInterface dialog, int id) {                              
								dialog.dismiss();                                                       		
								
								// 친구 삭제
								ParseUser currentUser = ParseUser.getCurrentUser();
								Date dtLatestDate = AppConfig.getInstance().getLatestUpdate();
								ParseObject object = (ParseObject) items.get(position).get("object_id");
								object.put("is_blocked", true);
								object.put("blocked_date", dtLatestDate);
								// The save is not awaited, and the row is removed locally right
								// away whatever the save's outcome.
								object.saveInBackground();
								
								items.remove(position);
								notifyDataSetChanged();
							}                                                                       	
							})                                                                              			         
							.setNegativeButton("취소", new DialogInterface.OnClickListener() {              
							public void onClick(DialogInterface arg0, int arg1) {                               arg0.dismiss();                                                         
							}                                                                           
						});                                                                                 	
						// 다이얼로그를 보여줍니다.
						builder.setTitle(obj.getUsername());
						builder.setMessage(strMsg);
						
						AppConfig.getInstance().showDialogSafely(activity, builder);
					}
				});
				
				// Profile tap shows a notice for a member_status other than 1; otherwise it stores
				// the target user in AppConfig and opens the profile screen with fixed extras.
				holder.profileImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						
						ParseUser currentUser = (ParseUser) items.get(position).get("target_user_id");
						int mem_status = currentUser.getInt("member_status");
						if (mem_status != 1) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);
							builder
								.setPositiveButton("확인", new DialogInterface.OnClickListener() {                  
								public void onClick(DialogInterface dialog, int id) {                              
									dialog.dismiss();                                                       		
									
								}                                                                       	
							});                                                                                 	
							// 다이얼로그를 보여줍니다.
							builder.setTitle("알림");
							builder.setMessage("탈퇴하거나 이용이 정지된 회원입니다.");
							
							AppConfig.getInstance().showDialogSafely(activity, builder);
							return;
						}
						
						// View_UserProfileActivity.
						Intent intent = new Intent(getContext(), View_UserProfileActivity.class);
						Bundle extras = new Bundle();
						extras.putInt("iLounge_step", 3);
						extras.putInt("is_hide_friend_request", 1);
						extras.putBoolean("bDetailUser", false);
						extras.putBoolean("is_xp_hide", true);
						
						intent.putExtras(extras);
						
						// Set before startActivity so the target is already in AppConfig when the
						// activity launches.
						AppConfig.getInstance().setTargetUser(currentUser);
						
						getContext().startActivity(intent);
					}
				});	
				
				// New listeners are created on each bind, replacing those bound for the row's
				// previous position.
				ChatClickListener l = new ChatClickListener(this, holder, position);
				holder.recallButton.setOnClickListener(l);
				
				ChatButtonClickListener chatListener = new ChatButtonClickListener(this, holder, position);
				holder.chatButton.setOnClickListener(chatListener);
			}
			
		}
		
		return convertView;
	}	
	
	/**
	 * Opens the chat screen in writable mode. It returns silently if the row map, the query
	 * result, the friend record or the target user is null. Otherwise it puts the target user,
	 * friend record and query result into AppConfig before starting View_ChatActivity.
	 */
	public void openChatRoom(final int position, ParseObject anObject) {
		HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
		if (item == null)
			return;
		
		if (anObject == null)
			return;		
		
		ParseObject obj = (ParseObject) item.get("object_id");
		ParseUser obj1 = (ParseUser) item.get("target_user_id");
		
		if (obj == null)
			return;
		if (obj1 == null)
			return;
		
		Intent intent = new Intent(this.getContext(), View_ChatActivity.class);
		
		AppConfig appStore = AppConfig.getInstance();
		appStore.setTargetUser(obj1);
		appStore.setWeekRecord(obj);
		appStore.setStoreObject(anObject);
		appStore.setChatReadOnly(false);
		getContext().startActivity(intent);
	}
	
	/**
	 * Same as openChatRoom but read-only, and without the null check on anObject, so it still
	 * opens when the notice came from a missing record.
	 */
	public void openChatRoomFlagged(final int position, ParseObject anObject) {
		HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
		if (item == null)
			return;
		
		ParseObject obj = (ParseObject) item.get("object_id");
		ParseUser obj1 = (ParseUser) item.get("target_user_id");
		
		if (obj == null)
			return;
		if (obj1 == null)
			return;
		
		Intent intent = new Intent(this.getContext(), View_ChatActivity.class);
		
		AppConfig appStore = AppConfig.getInstance();
		appStore.setTargetUser(obj1);
		appStore.setWeekRecord(obj);
		appStore.setStoreObject(anObject);
		appStore.setChatReadOnly(true);
		getContext().startActivity(intent);
	}
	
	/**
	 * Charges hearts to start or extend a chat. It turns loading on and queries the target's
	 * record about the current user. For an unblocked result it checks store_heart against
	 * maxMatches. With enough hearts it updates start_date, is_new_friend and recall on both the
	 * list's friend record and the query result, and deducts the hearts. Once the user save
	 * succeeds, it saves both records and opens the chat.
	 */
	public void startChat(final int position)
	{
		setLoading(true);
		
		ParseUser currentUser = ParseUser.getCurrentUser();
		ParseObject object = (ParseObject) items.get(position).get("object_id");
		
		ParseQuery query = ParseQuery.getQuery(AppConfig.getInstance().userPhone);
		// user_nickname is also selected because it becomes the product id in the purchase log
		// below.
		query.selectKeys(Arrays.asList("is_blocked", "ment_badge", "user_nickname"));
		query.whereEqualTo("user_nickname", object.getString("target_nickname"));
		query.whereEqualTo("target_nickname", currentUser.getUsername());
		// Retrieve on background
		query.getFirstInBackground(new GetCallback<ParseObject>()
		{
			private ParseException lastError;
			@Override
			public void done(final ParseObject objects, ParseException e)
			{
				if (e == null) {
					if (objects != null) {
						boolean bBlocked = objects.getBoolean("is_blocked");
						if (bBlocked) {
							showBlockedNotice(position, objects, "(e14)");
						}
						else {
							ParseObject user = ParseUser.getCurrentUser();
							int iStoreHeart = user.getInt("store_heart");
							// With maxMatches 3, a store_heart of 2 stops here with a shortage
							// notice and nothing is saved.
							if (iStoreHeart < AppConfig.getInstance().maxMatches) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder
									.setPositiveButton("확인", new DialogInterface.OnClickListener() {                  
									public void onClick(DialogInterface dialog, int id) {                              
										dialog.dismiss();                                                       		
									}                                                                       	
								});                                                                                 	
								// 다이얼로그를 보여줍니다.
								builder.setTitle("확인");
								builder.setMessage("이성과 대화를 시도하기 위한 하트가 부족합니다!");
								
								AppConfig.getInstance().showDialogSafely(activity, builder);
							}
							else {
								// 하트 소모
								try {
									String productId = String.format("%s", objects.getString("user_nickname"));
									AppConfig.getInstance().logPurchaseDelayed("대화하기", productId, AppConfig.getInstance().maxMatches, 1);
									
									final ParseObject obj = (ParseObject) items.get(position).get("object_id");
									
									Date dtLatestDate = AppConfig.getInstance().getLatestUpdate();
									// Both records get the same start time, flag and recall
									// amount, so later expiry checks measure from this latest
									// update time.
									obj.put("start_date", dtLatestDate);
									obj.put("is_new_friend", false);
									obj.put("recall", AppConfig.getInstance().maxChats);
									
									objects.put("start_date", dtLatestDate);
									objects.put("is_new_friend", false);
									objects.put("recall", AppConfig.getInstance().maxChats);
									
									// With maxMatches 3, store_heart drops by 3 and
									// store_heart_use rises by 3.
									user.increment("store_heart", (Integer)(-1 * AppConfig.getInstance().maxMatches));
									user.increment("store_heart_use", AppConfig.getInstance().maxMatches);
									
									// The two records are sent only after the user's heart
									// deduction saves; on failure a toast is shown and they are
									// not saved.
									user.saveInBackground(new SaveCallback() {
										@Override
										public void done(ParseException e1) {
											if (e1 == null) {
												obj.saveInBackground();
												objects.saveInBackground();
												
												AppConfig.getInstance().updateDailyStatsDelayed(false, false, false, false, false, false, false, false, false, false, true, 0, activity);
												
												openChatRoom(position, objects);
											} else {
												e1.printStackTrace();
												Toast.makeText(context, "서버연결 실패", Toast.LENGTH_SHORT).show();
											}
											setLoading(false);
										}
									});
									// Returns so loading stays on until the save callback clears
									// it.
									return;
								} catch (Exception e1) {
									e1.printStackTrace();
									
									Toast.makeText(context, "서버연결 실패", Toast.LENGTH_SHORT).show();						
								}
							}
						}						
						// Reached after a blocked notice, a shortage notice or a caught exception;
						// it clears loading and skips the shared call at the end.
						setLoading(false);
						return;
					}
					else {
						showBlockedNotice(position, objects, "(e13)");
					}
				} else {
					lastError = e;
					// Not-found is treated like a block; other errors show a plain failure dialog.
					if (e.getCode() != ParseException.OBJECT_NOT_FOUND) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {                  
							public void onClick(DialogInterface dialog, int id) {                              
								dialog.dismiss();                                                       		
							}                                                                       	
						});                                                                                 	
						// 다이얼로그를 보여줍니다.
						builder.setTitle("확인");
						builder.setMessage("채팅에 실패하였습니다.\n문제가 지속되면 어플을 종료후 다시 시도해주세요. (e11)");
						
						AppConfig.getInstance().showDialogSafely(activity, builder);
					}
					else {
						
						showBlockedNotice(position, objects, "(e12)");
					}
				}
				
				setLoading(false);
			}
		});
		
	}
	
	/**
	 * Shows or hides progressDialog. Showing is posted to the UI thread and skipped if the
	 * activity is finishing. Hiding goes through AppConfig.dismissDialogSafely. With no activity
	 * set, neither happens.
	 */
	public void showProgress(boolean bShow)
	{
		if (this.activity != null) {
			if (bShow) {
				if (!this.activity.isFinishing()) {
					this.activity.runOnUiThread(new Runnable() {
						public void run() {
							progressDialog = ProgressDialog.show(activity, null, null);
							if(progressDialog != null) {
								progressDialog.setContentView(new ProgressBar(activity));
							}
						}
					});
				}				
	    	}
			else {
				if (progressDialog != null) {
					AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
				}
			}
		}
	}
	
	/**
	 * setLoading(true) shows a cancelable dialog and starts a thread that checks the flag every 50
	 * ms, dismissing the dialog once setLoading(false) clears it. setLoading(false) only clears
	 * the flag, so dismissal can come up to about 50 ms later.
	 */
	public void setLoading(boolean bLoading) {
		if (bLoading) {
			loadingDialog = ProgressDialog.show(context, null, "꽃보다 로딩중...", true);
			loadingDialog.setCancelable(true);
			loading = true;
			
			Thread th = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						while(true) {
							Thread.sleep(50);
							
							if (!loading) {
								break;
							}
						}
						// Dismissal from the polling thread goes through
						// AppConfig.dismissDialogSafely with the activity.
						AppConfig.getInstance().dismissDialogSafely(activity, loadingDialog);
						
					} catch (Exception e) {
					}
				}
			});
			
			th.start();
		} else {
			loading = false;
		}
	}
	
	/**
	 * Reclaims the hearts paid for an expired chat, using blocking fetch and save calls. It marks
	 * the friend record blocked with blocked_date and saves it. It then credits the record's
	 * recall count back to store_heart, takes the same amount off store_heart_use and saves the
	 * user. Finally it logs the refund, removes the row and reports the count. Any ParseException
	 * shows a toast and hides the progress dialog.
	 */
	public void recallChatHearts(final int position) {
		
		showProgress(true);
				
		// 현재유저
		ParseObject user = ParseUser.getCurrentUser();		
		
		Date dtLatestDate = AppConfig.getInstance().getLatestUpdate();
		ParseObject obj = (ParseObject) items.get(position).get("object_id");	
		
		try {
			// Fetched first so a recall already done on another device, which set is_blocked, is
			// detected; the row is then dropped without crediting hearts.
			obj.fetch();
			
			boolean bBlocked = obj.getBoolean("is_blocked");
			if (bBlocked) {
				items.remove(position);
				notifyDataSetChanged();
				
				Toast.makeText(context, "하트를 다른 기기에서 이미 회수하셨습니다.", Toast.LENGTH_SHORT).show();
				
				showProgress(false);
				return;
			}
			
			obj.put("is_blocked", true);
			obj.put("blocked_date", dtLatestDate);
			
			// The record save comes first; if it throws, no hearts are credited.
			obj.save();
			
			int iRecall = obj.getInt("recall");
			
			
			// With recall 3, store_heart rises by 3 and store_heart_use falls by 3.
			user.increment("store_heart", iRecall);
			user.increment("store_heart_use", -1 * iRecall);
			
			user.save();
			
			String productId = String.format("%s", obj.getString("target_nickname"));
			// Logged as a negative amount, e.g. -3 for a recall of 3.
			AppConfig.getInstance().logPurchaseDelayed("대화회수", productId, -1 * iRecall, 1);
			
			items.remove(position);
			notifyDataSetChanged();		
			
			String strMsg = String.format("하트 %d개를 회수 하였습니다.", iRecall);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {                  
				public void onClick(DialogInterface dialog, int id) {                              
					dialog.dismiss();                                                       		
				}                                                                       	
			});                                                                                 	
			// 다이얼로그를 보여줍니다.
			builder.setTitle("확인");
			builder.setMessage(strMsg);
			
			AppConfig.getInstance().showDialogSafely(activity, builder);
			
			showProgress(false);
		} catch (ParseException e) {
			e.printStackTrace();
			
			Toast.makeText(context, "서버연결 실패", Toast.LENGTH_SHORT).show();
			
			showProgress(false);
		}
		
	}
	
	/**
	 * Reclaims hearts for a rejected friend request, following the same blocking fetch-then-save
	 * order as recallChatHearts. After the fetch, result is checked. If it can still be recalled,
	 * result becomes 3 and the record is saved. Then maxVotes hearts, first raised to at least 5
	 * in AppConfig, are credited to the user, logged, and the row is removed.
	 */
	public void recallFriendHearts(final int position) {
		
		showProgress(true);
		
		// 현재유저
		ParseObject user = ParseUser.getCurrentUser();		
		
		Date dtLatestDate = AppConfig.getInstance().getLatestUpdate();
		ParseObject obj = (ParseObject) items.get(position).get("object_id");
		
		try {
			obj.fetch();
			
			int iResult = obj.getInt("result");
			// Only results 0 and 2 can be recalled; a result of 3 from an earlier recall removes
			// the row with a toast and credits nothing.
			if (iResult != 0 && iResult != 2) {
				items.remove(position);
				notifyDataSetChanged();
				
				Toast.makeText(context, "하트를 다른 기기에서 이미 회수하셨습니다.", Toast.LENGTH_SHORT).show();
				
				showProgress(false);
				return;
			}
			
			obj.put("result", 3);
			
			obj.save();
			
			int nStoreHeart = AppConfig.getInstance().maxVotes;
			// Same floor as RecallClickListener, so the amount credited matches the amount the
			// dialog offered.
			if (nStoreHeart < 5) {
				AppConfig.getInstance().maxVotes = 5;
			}
			
			user.increment("store_heart", AppConfig.getInstance().maxVotes);
			user.increment("store_heart_use", -1 * AppConfig.getInstance().maxVotes);
			
			user.save();
			
			String productId = String.format("%s", obj.getString("target_nickname"));
			AppConfig.getInstance().logPurchaseDelayed("친구하트회수", productId, -1 * AppConfig.getInstance().maxVotes, 1);
			
			items.remove(position);
			notifyDataSetChanged();		
			
			String strMsg = String.format("하트 %d개를 회수 하였습니다.", AppConfig.getInstance().maxVotes);
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {                  
				public void onClick(DialogInterface dialog, int id) {                              
					dialog.dismiss();                                                       		
				}                                                                       	
			});                                                                                 	
			// 다이얼로그를 보여줍니다.
			builder.setTitle("확인");
			builder.setMessage(strMsg);
			
			AppConfig.getInstance().showDialogSafely(activity, builder);
			
			showProgress(false);
		} catch (ParseException e) {
			e.printStackTrace();
			
			Toast.makeText(context, "서버연결 실패", Toast.LENGTH_SHORT).show();
			
			showProgress(false);
		}
		
	}

}
