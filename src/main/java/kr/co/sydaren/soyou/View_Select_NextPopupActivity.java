/*
 * Drives one popup in a two-person "lounge" matching flow: the user answers or accepts a partner
 * at stage 2 or 3, and the choice is written to Parse records and announced by push. onCreate
 * pulls the two users and two lounge records from the AppConfig singleton, and onClick routes the
 * visible buttons to saveSelection. saveSelection marks the records as resolved and then chains
 * into saveChoiceOne, which for pair mode chains into saveChoiceTwo; choice 4 ends in
 * createFriendship or createFriendshipPair instead. Pair mode charges 20 hearts and is reached by
 * a second instance of this same activity, which the first starts with the users and records
 * swapped. A shared clicking flag and a progress dialog guard each submission until the async
 * saves finish.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.parse.FunctionCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;

/**
 * Popup screen whose layout variant comes from the iPopupType extra: 0 shows the single-choice
 * buttons, 1 the "also pick the other person" entry buttons, 2 the paid pair-confirm buttons.
 */
public class View_Select_NextPopupActivity extends Activity implements View.OnClickListener {
	private Activity activity;
	
	/**
	 * The person being chosen; onCreate fills it from AppConfig.getPartnerUser(), and its profile
	 * fields drive the screen.
	 */
	ParseUser userOne;
	/**
	 * The other person in the lounge, read from AppConfig.getMyUser(); in pair mode this is the
	 * second person who also gets chosen.
	 */
	ParseUser userTwo;

	ImageButton backButton;

	/**
	 * Lounge record for this selection, read from getMatchObject(); saveSelection needs it and
	 * stops with error e11 when it is null.
	 */
	ParseObject loungeRecord;
	/**
	 * Counterpart lounge record, read from getChatRoom(); popupType 0 needs it (error e12 if
	 * null), and saveChoiceTwo takes ment_number for XP from it.
	 */
	ParseObject partnerLoungeRecord;
	private ProgressDialog progressDialog;
	/**
	 * Set when an OK or cancel button starts a submission so a second tap is ignored; cleared on
	 * validation failures and in onResume for okButton02.
	 */
	boolean clicking = false;

	/**
	 * Lounge stage from the iStepLounge extra; 2 maps to choice 3 and 3 maps to choice 4 in
	 * onClick, and any other value submits nothing.
	 */
	int step;
	/**
	 * Chooses both the visible button row and whether the save chain runs one record (0) or
	 * continues into the second person (non-zero).
	 */
	int popupType;
	/**
	 * Answer typed in the first popup and passed in as strPointMentAnswer; only set when popupType
	 * is 2 and saved by saveChoiceTwo.
	 */
	String mentAnswer;
	EditText answerEdit;
	/**
	 * Text read from answerEdit just before a submission; saveChoiceOne stores it as string_ment1.
	 */
	String answerText;


	ImageView profileImage;
	TextView titleText;
	TextView introText;
	TextView descText1;
	TextView descText2;

	ImageButton okButton;
	ImageButton cancelButton;
	ImageButton okButton02;
	ImageButton cancelButton02;
	ImageButton okButton03;
	ImageButton cancelButton03;

	LinearLayout selectLayout1;
	LinearLayout selectLayout2;
	LinearLayout selectLayout3;

	/**
	 * Sends a new-friend push to the user through the sendPushToTarget cloud function, keyed by
	 * object id. The result is not awaited and an error does not reach the caller, so the
	 * friendship saves never depend on the push.
	 */
	public static void notifyNewFriend(ParseUser user) {
		HashMap<String, String> parm = new HashMap<String, String>();
		parm.put("targetUserId", user.getObjectId());
		parm.put("message", "[알림] 새로운 친구가 등록 되었습니다!");
		ParseCloud.callFunctionInBackground("sendPushToTarget", parm, new FunctionCallback<String>() {
			@Override
			public void done(String result, ParseException e) {
				if (e != null) {
					e.getMessage();
				}
			}
		});
	}

	/**
	 * Same push path as notifyNewFriend with a stage-2 message; saveSelection calls it when choice
	 * is 3.
	 */
	public static void notifyStep2Arrived(ParseUser user) {
		HashMap<String, String> parm = new HashMap<String, String>();
		parm.put("targetUserId", user.getObjectId());
		parm.put("message", "알림이 도착했습니다. [2단계]");
		ParseCloud.callFunctionInBackground("sendPushToTarget", parm, new FunctionCallback<String>() {
			@Override
			public void done(String result, ParseException e) {
				if (e != null) {
					e.getMessage();
				}
			}
		});
	}

	/**
	 * Entry point for a confirmed choice (3 or 4 from onClick); notify is true only for the paid
	 * pair button. It first saves loungeRecord and only inside that save's callback writes the XP,
	 * partner record and new records, so none of that happens when the first save fails. Every
	 * branch either hides the progress dialog or hands off to saveChoiceOne, which does.
	 */
	public void saveSelection(final int choice, final boolean notify) {
		// 초기화
		AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "1", false, activity);
		// Clears all three cached flags classPrefix+"1", "2" and "3", so a stale flag from an
		// earlier selection cannot survive this one.
		AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "2", false, activity);
		AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "3", false, activity);
		
		if (loungeRecord != null) {
			// Marks this record resolved with value 2 and records userTwo's name; is_new_lounge
			// false stops it counting as a new lounge.
			loungeRecord.put("mr_name", userTwo.getUsername());
			loungeRecord.put("is_result_selected", 2);
			loungeRecord.put("is_new_lounge", false);
			loungeRecord.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException e) {
					if (e == null) {
						// Of the values onClick passes (3 and 4), only 3 earns XP here, so the
						// stage-3 friend choice adds none.
						if (choice == 2 || choice == 3) {
							ParseObject meInfo = ParseUser.getCurrentUser();
							int num;
							try {
								// getInt gives 0 for a missing key, and the catch also maps any
								// read error to 0; both fall to the xp_lake default below.
								num = loungeRecord.getInt("ment_number");
							} catch (Exception e1) {
								num = 0;
							}
							// 카테고리1
							String strCategory = "";
							// Maps ment_number 1 to 7 to one XP category, anything else to
							// xp_lake. For example, ment_number 3 adds 1 to xp_love and, below, 1
							// to xp_total on the current user.
							if (num==1) {
								strCategory = "xp_flower";
							} else if (num==2) {
								strCategory = "xp_luck";
							} else if (num==3) {
								strCategory = "xp_love";
							} else if (num==4) {
								strCategory = "xp_sun";
							} else if (num==5) {
								strCategory = "xp_friend";
							} else if (num==6) {
								strCategory = "xp_dog";
							} else if (num==7) {
								strCategory = "xp_cat";
							} else {
								strCategory = "xp_lake";
							}
							meInfo.increment(strCategory);
							
							// 토탈
							meInfo.increment("xp_total");

							// Fire-and-forget save of the XP counters; its outcome does not affect
							// the selection flow.
							meInfo.saveInBackground();
						}

						// Single mode (0) also updates the partner record before saving the new
						// record; pair mode skips it here because markLoungeSelected handles the
						// partner record when notify is true.
						if (popupType == 0) {
							// Without the partner record the selection is reported as failed (e12)
							// and the progress is hidden, but loungeRecord has already been saved
							// as resolved above.
							if (partnerLoungeRecord==null) {
								// Alert창 출력
								AlertDialog.Builder alertDialog = null;
								alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
								alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								alertDialog.setTitle("확인");
								alertDialog.setMessage("오류가 있어 선택에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e12)");
								AppConfig.getInstance().showDialogSafely(activity, alertDialog);
								toggleProgress(false);
							} else {
								partnerLoungeRecord.put("mr_name", userOne.getUsername());
								// Value 1 on the partner side, against 2 on this side; if
								// markLoungeSelected runs below, it overwrites this with 2 and
								// saves again.
								partnerLoungeRecord.put("is_result_selected", 1);
								partnerLoungeRecord.put("is_new_lounge", false);
								partnerLoungeRecord.saveInBackground();
								// 선택값 DB저장
								saveChoiceOne(choice);
							}
						} else {
							// Pair mode goes straight to the record chain, which continues into
							// saveChoiceTwo for the second person.
							saveChoiceOne(choice);
						}

						// step2 알림
						if (choice == 3) {
							// 알림
							notifyStep2Arrived(userOne);
						}
						// Only the paid pair button passes notify as true; it then also resolves
						// the partner record and, for choice 3, pushes to userTwo as well as
						// userOne.
						if (notify) {
							markLoungeSelected(choice);
							// step2 알림
							if (choice == 3) {
								// 알림
								notifyStep2Arrived(userTwo);
							}
						}
					} else {
						// Save failure keeps the user on this screen with a non-cancelable
						// "selection on hold" notice; the clicking flag is left set, so the
						// buttons stay locked.
						AlertDialog.Builder alertDialog = null;
						alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
						alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.setCancelable(false);
						alertDialog.setTitle("선택 보류");
						alertDialog.setMessage("현재 네트웍 상태가 좋지않아 선택을 보류하였습니다. 휴대폰의 인터넷에 문제가 없는지 확인해 보시기 바랍니다."
								+ "\n\n[선택보류시 선택한 이성과 하트는 안전하게 유지 됩니다.]\n\n안전을 위해 어플을 종료후 다시 실행해 주시기 바랍니다."
								+ "\n\n(code_7676)");
						AppConfig.getInstance().showDialogSafely(activity, alertDialog);
						toggleProgress(false);
					}
				}
			});
		} else {
			// Alert창 출력
			AlertDialog.Builder alertDialog = null;
			alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
			alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alertDialog.setTitle("확인");
			alertDialog.setMessage("오류가 있어 선택에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e11)");
			AppConfig.getInstance().showDialogSafely(activity, alertDialog);
			toggleProgress(false);
		}
	}

	/**
	 * Sets the partner record to resolved (2) with userOne's name and saves it in the background;
	 * it does nothing when partnerLoungeRecord is null.
	 */
	public void markLoungeSelected(int choice) {
		if (partnerLoungeRecord != null) {
			partnerLoungeRecord.put("mr_name", userOne.getUsername());
			partnerLoungeRecord.put("is_result_selected", 2);
			partnerLoungeRecord.put("is_new_lounge", false);
			partnerLoungeRecord.saveInBackground();
		}
	}

	/**
	 * Loads userOne's imgFile1 in the background and shows it center-cropped. The catch also
	 * covers imgFile1 holding something other than a ParseFile.
	 */
	public void loadProfileImage() {
		try {
			ParseFile imageFile = (ParseFile) userOne.get("imgFile1");
			if (imageFile != null) {
				imageFile.getDataInBackground(new GetDataCallback() {
					@Override
					public void done(byte[] bytes, ParseException e) {
						if (e == null) {
							// Decodes with an 80 by 80 target so a large upload is not decoded at
							// full size into a small avatar view; a null bitmap leaves the
							// placeholder in place.
							Bitmap image = AppConfig.getInstance().decodeSampledBitmap(bytes, 80, 80);
							if (image != null) {
								profileImage.setImageBitmap(image);
								profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Friendship between the current user and userOne, as two records in the class named by
	 * AppConfig.userPhone, one per direction, with swapped user_nickname and target_nickname.
	 * Single mode ends here with the congratulation dialog; other modes continue into
	 * createFriendshipPair for userTwo.
	 */
	public void createFriendship() {
		ParseObject friendInfo1 = new ParseObject(AppConfig.getInstance().userPhone);

		ParseUser meInfo = ParseUser.getCurrentUser();

		friendInfo1.put("user_nickname", meInfo.getUsername());
		friendInfo1.put("target_nickname", userOne.getUsername());
		friendInfo1.put("last_ment", "새로운 친구가 등록 되었습니다!\n먼저 대화를 신청해 보세요!");
		friendInfo1.put("is_new_friend", true);
		friendInfo1.put("is_blocked", false);
		// Each side starts with badge 1 and recall set to AppConfig.maxChats; both saves run in
		// the background without callbacks.
		friendInfo1.put("ment_badge", 1);
		friendInfo1.put("recall", AppConfig.getInstance().maxChats);
		friendInfo1.saveInBackground();

		ParseObject friendInfo2 = new ParseObject(AppConfig.getInstance().userPhone);
		friendInfo2.put("user_nickname", userOne.getUsername());
		friendInfo2.put("target_nickname", meInfo.getUsername());
		friendInfo2.put("last_ment", "새로운 친구가 등록 되었습니다!\n먼저 대화를 신청해 보세요!");
		friendInfo2.put("is_new_friend", true);
		friendInfo2.put("is_blocked", false);
		friendInfo2.put("ment_badge", 1);
		friendInfo2.put("recall", AppConfig.getInstance().maxChats);
		friendInfo2.saveInBackground();

		if (popupType == 0) {
			// 알림
			notifyNewFriend(userOne);

			// 메시지
			final String message = String.format("%s님과 친구가 되었습니다.\n\n이제 친구목록에서 먼저 대화를 신청 하시거나 "
					+ "상대방의 대화신청을 기다려 주세요.\n\n(친구는 한달 후 자동 삭제됩니다.)", userOne.getUsername());
			// Alert창 출력
			AlertDialog.Builder alertDialog = null;
			alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
			alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Closing order on confirm: record the selected row as finished, finish this
					// activity, then broadcast lounge_popup_delete with popup_delete_ok so a
					// listening screen can drop the popup entry.
					AppConfig.getInstance().setFinishedRow(AppConfig.getInstance().getSelectedRow());
					finish();

					Intent p_Intent = new Intent("lounge_popup_delete");
					p_Intent.putExtra("get_popup_data", "popup_delete_ok");
					LocalBroadcastManager.getInstance(View_Select_NextPopupActivity.this).sendBroadcast(p_Intent);
				}
			});
			// Non-cancelable, so the user can only leave through the button that finishes the
			// activity and sends the broadcast.
			alertDialog.setCancelable(false);
			alertDialog.setTitle("축하합니다.");
			alertDialog.setMessage(message);
			
			AppConfig.getInstance().showDialogSafely(this, alertDialog);
		} else {
			createFriendshipPair();
		}
	}

	/**
	 * Second half of pair mode at stage 3: the same two mirrored friend records for userTwo,
	 * pushes to both users, and the 20-heart charge. Together with createFriendship this writes
	 * four friend records for one tap.
	 */
	public void createFriendshipPair() {
		ParseObject friendInfo1 = new ParseObject(AppConfig.getInstance().userPhone);

		ParseUser meInfo = ParseUser.getCurrentUser();

		friendInfo1.put("user_nickname", meInfo.getUsername());
		friendInfo1.put("target_nickname", userTwo.getUsername());
		friendInfo1.put("last_ment", "새로운 친구가 등록 되었습니다!\n먼저 대화를 신청해 보세요!");
		friendInfo1.put("is_new_friend", true);
		friendInfo1.put("is_blocked", false);
		friendInfo1.put("ment_badge", 1);
		friendInfo1.put("recall", AppConfig.getInstance().maxChats);
		friendInfo1.saveInBackground();

		ParseObject friendInfo2 = new ParseObject(AppConfig.getInstance().userPhone);
		friendInfo2.put("user_nickname", userTwo.getUsername());
		friendInfo2.put("target_nickname", meInfo.getUsername());
		friendInfo2.put("last_ment", "새로운 친구가 등록 되었습니다!\n먼저 대화를 신청해 보세요!");
		friendInfo2.put("is_new_friend", true);
		friendInfo2.put("is_blocked", false);
		friendInfo2.put("ment_badge", 1);
		friendInfo2.put("recall", AppConfig.getInstance().maxChats);
		friendInfo2.saveInBackground();

		// 알림
		notifyNewFriend(userOne);
		notifyNewFriend(userTwo);
		// Deducts 20 hearts and adds 20 to the usage total in one save; onClick checked for at
		// least 20 before starting, but this save does not check again.
		meInfo.increment("store_heart", -20);
		meInfo.increment("store_heart_use", 20);
		meInfo.saveInBackground();
		
		// 로그
		final String strDetail = String.format("%s,%s", userOne.getUsername(),userTwo.getUsername());
		// Records the 20-heart spend under the pair-selection label with both usernames as detail,
		// for example "alice,bob".
		AppConfig.getInstance().logPurchaseDelayed("둘다선택_2", strDetail, 20, 1);

		// 메시지
		final String message = String.format("두명의 친구가 친구목록에 추가 되었습니다.\n" + 
				"이제 친구목록에서 먼저 대화를 신청 하시거나 상대방의 대화신청을 기다려 주세요.\n\n(친구는 한 달 후 자동 삭제됩니다.)");
		// Alert창 출력
		AlertDialog.Builder alertDialog = null;
		alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
		alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppConfig.getInstance().setFinishedRow(AppConfig.getInstance().getSelectedRow());
				finish();

				Intent p_Intent = new Intent("lounge_popup_delete");
				p_Intent.putExtra("get_popup_data", "popup_delete_ok");
				LocalBroadcastManager.getInstance(View_Select_NextPopupActivity.this).sendBroadcast(p_Intent);
			}
		});
		alertDialog.setCancelable(false);
		alertDialog.setTitle("축하합니다.");
		alertDialog.setMessage(message);
		
		AppConfig.getInstance().showDialogSafely(this, alertDialog);
	}

	/**
	 * Writes the new lounge record addressed to userOne, or for choice 4 creates the friendship
	 * instead. In pair mode a successful save chains into saveChoiceTwo and returns early, so the
	 * progress dialog stays up until that second save ends.
	 */
	public void saveChoiceOne(final int choice) {
		if (choice == 4) {
			// 친구
			toggleProgress(false);
			createFriendship();
		} else {
			ParseObject lounge = new ParseObject(AppConfig.getInstance().classPrefix);
			lounge.put("user_nickname", ParseUser.getCurrentUser().getUsername());
			lounge.put("target_nickname", userOne.getUsername());
			// target_nickname is the person being sent the lounge and tr_name the other person;
			// saveChoiceTwo writes the mirror with the two swapped.
			lounge.put("tr_name", userTwo.getUsername());
			lounge.put("is_new_lounge", true);
			lounge.put("is_result_selected", 0);
			lounge.put("string_ment1", answerText);
			// lounge_step stores the choice value (3 or 4 from onClick), not the screen's step.
			lounge.put("lounge_step", choice);

			// 키보드 내리기
			try {
				// Hides the soft keyboard before the async save so the result dialog isn't
				// covered; getCurrentFocus can be null when nothing has focus, hence the check.
				if (activity.getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// 선택값 DB저장
			lounge.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException parseException) {
					if (parseException == null) {
						// Pair mode: the chain continues and saveChoiceTwo's callback hides the
						// progress dialog, which is why this branch returns before the
						// toggleProgress below.
						if (popupType != 0) {
							saveChoiceTwo(choice);
							return;
						} else {
							final String message = String.format("%s님을 선택하였습니다.", userOne.getUsername());
							// Alert창 출력
							AlertDialog.Builder alertDialog = null;
							alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
							alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									AppConfig.getInstance().setFinishedRow(AppConfig.getInstance().getSelectedRow());
									finish();

									Intent p_Intent = new Intent("lounge_popup_delete");
									p_Intent.putExtra("get_popup_data", "popup_delete_ok");
									LocalBroadcastManager.getInstance(View_Select_NextPopupActivity.this).sendBroadcast(p_Intent);
								}
							});
							alertDialog.setCancelable(false);
							alertDialog.setTitle("선택 완료");
							alertDialog.setMessage(message);
							
							AppConfig.getInstance().showDialogSafely(activity, alertDialog);
						}
					} else {
						// Alert창 출력
						AlertDialog.Builder alertDialog = null;
						alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
						alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.setTitle("확인");
						alertDialog.setMessage("오류가 있어 선택에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e12)");
						AppConfig.getInstance().showDialogSafely(activity, alertDialog);
					}
					// Reached on both success (single mode) and failure, so the dialog is always
					// removed once this save finishes.
					toggleProgress(false);
				}
			});
		}
	}

	/**
	 * Pair-mode continuation: saves a lounge record addressed to userTwo carrying mentAnswer, then
	 * charges 20 hearts and, for choice 3, adds XP using the partner record's ment_number. For
	 * choice 4 it goes to createFriendship instead.
	 */
	public void saveChoiceTwo(final int choice) {
		if (choice == 4) {
			// 친구
			createFriendship();
		} else {
			ParseObject lounge = new ParseObject(AppConfig.getInstance().classPrefix);
			lounge.put("user_nickname", ParseUser.getCurrentUser().getUsername());
			lounge.put("target_nickname", userTwo.getUsername());
			lounge.put("tr_name", userOne.getUsername());
			lounge.put("is_new_lounge", true);
			lounge.put("is_result_selected", 0);
			// mentAnswer is the answer typed in the first popup, so both recipients get the same
			// text.
			lounge.put("string_ment1", mentAnswer);
			lounge.put("lounge_step", choice);

			// 키보드 내리기
			try {
				if (activity.getCurrentFocus() != null) {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 선택값 DB저장
			lounge.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException parseException) {
					AlertDialog.Builder alertDialog = null;
					if (parseException == null) {
						ParseObject meInfo = ParseUser.getCurrentUser();
						// The heart charge is applied only after the lounge record saved, so a
						// failed save costs nothing.
						meInfo.increment("store_heart", -20);
						meInfo.increment("store_heart_use", 20);
						
						// 둘다 xp  ( 선택한 멘트 카테고리 구분 )
						if (partnerLoungeRecord != null) {
							if (choice == 2 || choice == 3) {
								int num;
								try {
									num = partnerLoungeRecord.getInt("ment_number");
								} catch (Exception e1) {
									num = 0;
								}
								// 카테고리1
								String strCategory = "";
								if (num==1) {
									strCategory = "xp_flower";
								} else if (num==2) {
									strCategory = "xp_luck";
								} else if (num==3) {
									strCategory = "xp_love";
								} else if (num==4) {
									strCategory = "xp_sun";
								} else if (num==5) {
									strCategory = "xp_friend";
								} else if (num==6) {
									strCategory = "xp_dog";
								} else if (num==7) {
									strCategory = "xp_cat";
								} else {
									strCategory = "xp_lake";
								}
								meInfo.increment(strCategory);
								
								// 토탈
								meInfo.increment("xp_total");
							}
						}
						meInfo.saveInBackground();
						
						// 로그
						final String strDetail = String.format("%s,%s", userOne.getUsername(),userTwo.getUsername());
						AppConfig.getInstance().logPurchaseDelayed("둘다선택_2", strDetail, 20, 1);
						
						// Alert창 출력
						alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
						alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								AppConfig.getInstance().setFinishedRow(AppConfig.getInstance().getSelectedRow());
								finish();

								Intent p_Intent = new Intent("lounge_popup_delete");
								p_Intent.putExtra("get_popup_data", "popup_delete_ok");
								LocalBroadcastManager.getInstance(View_Select_NextPopupActivity.this).sendBroadcast(p_Intent);
							}
						});
						alertDialog.setCancelable(false);
						alertDialog.setTitle("선택 완료");
						alertDialog.setMessage("이성이 둘다 선택 되었습니다.");
					} else {
						// Alert창 출력
						alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
						alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.setTitle("확인");
						alertDialog.setMessage("오류가 있어 선택에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e12)");
					}
					// One builder serves both outcomes; success finishes the activity and
					// broadcasts through its button, while failure only dismisses.
					AppConfig.getInstance().showDialogSafely(activity, alertDialog);

					toggleProgress(false);
				}
			});
		}
	}

	/**
	 * true creates a fresh spinner-only ProgressDialog through runOnUiThread, skipped while the
	 * activity is finishing; false dismisses the last one created, and does nothing before any has
	 * been shown.
	 */
	public void toggleProgress(boolean show) {
		if (show) {
			if (!isFinishing()) {
				final Context context = this;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog = ProgressDialog.show(context, null, null);
						if (progressDialog != null) {
							// Replaces the default title and message content with a bare
							// ProgressBar.
							progressDialog.setContentView(new ProgressBar(context));
						}
					}
				});
			}
		} else {
			if (progressDialog != null) {
				AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Single-mode OK: submits choice 3 at stage 2 or choice 4 at stage 3 without notify.
		if (v.getId() == R.id.ctrl_btn_ok) {
			if (clicking == true) {
				return;
			}
			clicking = true;
			okButton.setEnabled(false);
			
			// 2단계 체크
			if (step == 2 && answerEdit.length() < 2) {
				// Alert창 출력
				AlertDialog.Builder alertDialog = null;
				alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
				alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setTitle("확인");
				alertDialog.setMessage("상대방 질문에 대한 답변을 2글자 이상 써주세요.");
				AppConfig.getInstance().showDialogSafely(activity, alertDialog);
				// Validation failure re-enables the button and clears clicking so the user can
				// retry.
				okButton.setEnabled(true);
				clicking = false;
				return;
			}

			answerText = answerEdit.getText().toString();
			toggleProgress(true);
			if (step == 2) {
				saveSelection(3, false);
			} else if (step == 3) {
				saveSelection(4, false);
			}
		} else if (v.getId() == R.id.ctrl_btn_ok_02) {
			if (clicking == true) {
				return;
			}
			clicking = true;
			okButton02.setEnabled(false);

			if (step == 2 && answerEdit.length() < 2) {
				// Alert창 출력
				AlertDialog.Builder alertDialog = null;
				alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
				alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setTitle("확인");
				alertDialog.setMessage("상대방 질문에 대한 답변을 2글자 이상 써주세요.");
				AppConfig.getInstance().showDialogSafely(activity, alertDialog);
				okButton02.setEnabled(true);
				clicking = false;
				return;
			}

			answerText = answerEdit.getText().toString();
			Intent intent = new Intent(View_Select_NextPopupActivity.this, View_Select_NextPopupActivity.class);

			// Stored crosswise to how onCreate reads them back (partner user into userOne, match
			// object into loungeRecord), so the new instance treats userTwo as the person chosen
			// and the two records trade places.
			AppConfig.getInstance().setPartnerUser(userTwo);
			AppConfig.getInstance().setMyUser(userOne);
			AppConfig.getInstance().setMatchObject(partnerLoungeRecord);
			AppConfig.getInstance().setChatRoom(loungeRecord);

			Bundle bundle = new Bundle();
			bundle.putInt("iStepLounge", step);
			// iPopupType 2 makes the new instance show the paid confirm row and read
			// strPointMentAnswer into mentAnswer. This instance stays open, so onResume re-enables
			// okButton02 when the user comes back.
			bundle.putInt("iPopupType", 2);
			bundle.putString("strPointMentAnswer", answerText);
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (v.getId() == R.id.ctrl_btn_ok_03) {
			if (clicking == true) {
				return;
			}
			clicking = true;
			okButton03.setEnabled(false);

			// 2단계 체크
			if (step == 2 && answerEdit.length() < 2) {
				// Alert창 출력
				AlertDialog.Builder alertDialog = null;
				alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
				alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setTitle("확인");
				alertDialog.setMessage("상대방 질문에 대한 답변을 2글자 이상 써주세요.");
				AppConfig.getInstance().showDialogSafely(activity, alertDialog);
				okButton03.setEnabled(true);
				clicking = false;
				return;
			}
			
			// 하트있는지 체크
			final ParseUser meInfo = ParseUser.getCurrentUser();
			// At least 20 hearts are required, the amount charged later; 19 shows the shortage
			// dialog and unlocks the button.
			int heartCount = meInfo.getInt("store_heart");
			if (heartCount < 20) {
				// 하트부족
				// Alert창 출력
				AlertDialog.Builder alertDialog = null;
				alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
				alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setTitle("확인");
				alertDialog.setMessage("이성을 둘다 선택하기 위한 하트가 부족합니다.");
				AppConfig.getInstance().showDialogSafely(activity, alertDialog);
				okButton03.setEnabled(true);
				clicking = false;
				return;
			}

			answerText = answerEdit.getText().toString();
			toggleProgress(true);
			
			if (step == 2) {
				saveSelection(3, true);
			} else if (step == 3) {
				saveSelection(4, true);
			}
			
		} else if (v.getId() == R.id.ctrl_btn_cancel) {
			if (clicking == true) {
				return;
			}
			clicking = true;
			cancelButton.setEnabled(false);
			
			// 2단계 체크
			if (step == 2 && answerEdit.length() < 2) {
				// Alert창 출력
				AlertDialog.Builder alertDialog = null;
				alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
				alertDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alertDialog.setTitle("확인");
				alertDialog.setMessage("상대방 질문에 대한 답변을 2글자 이상 써주세요.");
				AppConfig.getInstance().showDialogSafely(activity, alertDialog);
				cancelButton.setEnabled(true);
				clicking = false;
				AppConfig.getInstance().isRefreshing = true;
				return;
			}

			answerText = answerEdit.getText().toString();
			toggleProgress(true);
			if (step == 2) {
				saveSelection(3, false);
			} else if (step == 3) {
				saveSelection(4, false);
			}
			
			// 라운지 리프레쉬
			AppConfig.getInstance().isRefreshing = true;
		} else if (v.getId() == R.id.ctrl_btn_cancel_02) {
			// Leaving the pair-entry row just goes back; nothing has been saved at this point.
			this.onBackPressed();
		} else if (v.getId() == R.id.ctrl_btn_cancel_03) {
			// Alert창 출력 (이성 둘다 선택시)
			AlertDialog.Builder alertDialog = null;
			alertDialog = new AlertDialog.Builder(View_Select_NextPopupActivity.this);
			
			alertDialog.setPositiveButton("선택취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					onBackPressed();
				}
			});
			
			alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			alertDialog.setTitle("확인");
			alertDialog.setMessage("이성 둘다선택을 취소하시겠 습니까?");
			AppConfig.getInstance().showDialogSafely(activity, alertDialog);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The pair-entry button is disabled when the second popup is launched; coming back to this
		// screen re-enables it and clears clicking so it can be tapped again.
		if (okButton02 != null && !okButton02.isEnabled()) {
			okButton02.setEnabled(true);
			clicking = false;
		}
	}

	/**
	 * FEATURE_NO_TITLE has to be requested before setContentView, or the call throws.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_select_next_popup);
		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));
		activity = this;

		backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 넘어온 데이터 받기
		AppConfig appInfo = AppConfig.getInstance();
		// Data arrives through the AppConfig singleton rather than the intent, so the caller must
		// set these four values before starting the activity.
		userOne = appInfo.getPartnerUser();
		userTwo = appInfo.getMyUser();
		loungeRecord = appInfo.getMatchObject();
		partnerLoungeRecord = appInfo.getChatRoom();
		Bundle bundle = getIntent().getExtras();
		// Both ints come back as 0 when the extra is missing, which selects the single-mode row.
		step = bundle.getInt("iStepLounge");
		popupType = bundle.getInt("iPopupType");

		selectLayout1 = (LinearLayout) findViewById(R.id.layout_select_btn_01);
		selectLayout2 = (LinearLayout) findViewById(R.id.layout_select_btn_02);
		selectLayout3 = (LinearLayout) findViewById(R.id.layout_select_btn_03);

		answerEdit = (EditText) findViewById(R.id.ctrl_edit_answer);
		descText1 = (TextView) findViewById(R.id.ctrl_desc_01);
		descText2 = (TextView) findViewById(R.id.ctrl_desc_02);

		introText = (TextView) findViewById(R.id.ctrl_lb_Profile_MyIntro_text);
		profileImage = (ImageView) findViewById(R.id.ctrl_pfImage);

		okButton = (ImageButton) findViewById(R.id.ctrl_btn_ok);
		okButton.setOnClickListener(this);
		cancelButton = (ImageButton) findViewById(R.id.ctrl_btn_cancel);
		cancelButton.setOnClickListener(this);

		okButton02 = (ImageButton) findViewById(R.id.ctrl_btn_ok_02);
		okButton02.setOnClickListener(this);
		cancelButton02 = (ImageButton) findViewById(R.id.ctrl_btn_cancel_02);
		cancelButton02.setOnClickListener(this);

		okButton03 = (ImageButton) findViewById(R.id.ctrl_btn_ok_03);
		okButton03.setOnClickListener(this);
		cancelButton03 = (ImageButton) findViewById(R.id.ctrl_btn_cancel_03);
		cancelButton03.setOnClickListener(this);

		// Only one of the three button rows is visible, so onClick only ever sees the buttons of
		// that mode.
		if (popupType == 1) {
			selectLayout1.setVisibility(View.GONE);
			selectLayout2.setVisibility(View.VISIBLE);
			selectLayout3.setVisibility(View.GONE);
		} else if (popupType == 2) {
			mentAnswer = bundle.getString("strPointMentAnswer");

			selectLayout1.setVisibility(View.GONE);
			selectLayout2.setVisibility(View.GONE);
			selectLayout3.setVisibility(View.VISIBLE);
		} else {
			selectLayout1.setVisibility(View.VISIBLE);
			selectLayout2.setVisibility(View.GONE);
			selectLayout3.setVisibility(View.GONE);
		}

		// 3단계
		if (step == 3) {
			String strMyWonder = "";

			strMyWonder = ParseUser.getCurrentUser().getString("pf_wonder");

			introText.setText(userOne.getString("pf_myintro"));
			descText1.setVisibility(View.GONE);

			String strTitle = String.format("나의질문 : %s", strMyWonder);
			descText2.setText(strTitle);

			// 상대방 답변
			String answer = loungeRecord.getString("string_ment1");
			
			answerEdit.setText(answer);
			// Disabled so the prefilled answer cannot change; answerText will then be the
			// partner's answer when saveChoiceOne runs.
			answerEdit.setEnabled(false);
		} else {
			introText.setText(userOne.getString("pf_wonder"));
			descText1.setVisibility(View.VISIBLE);
		}

		// title 설정
		titleText = (TextView) findViewById(R.id.ctrl_text_navigation_title);
		// Title from the stage number, for example step 3 gives "3단계 선택".
		final String title = String.format("%d단계 선택", step);
		titleText.setText(title);

		// Called last, after every view field is bound, because the image callback writes into
		// profileImage.
		loadProfileImage();
	}
}
