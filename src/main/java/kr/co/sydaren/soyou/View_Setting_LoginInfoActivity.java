/*
 * Settings screen for the signed-in Parse account, with buttons for logout, a password reset
 * e-mail, toggling a dormant state, withdrawing membership, and a radio group that picks a server
 * segment saved in preferences. Withdrawal is a chain of asynchronous callbacks: requestDropOut
 * reads and deletes a row and keeps its uid, saveDropOutRecord stores a record holding that uid,
 * and withdrawMembership deletes the user and related rows before logout runs. The uid field links
 * the first two steps, and the activity field is the context passed to every AppConfig dialog
 * helper. setProgressVisible shows a spinner at the start of each network action, and every
 * outcome that ends the action hides it.
 */
package kr.co.sydaren.soyou;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;
import com.parse.SaveCallback;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("WorldReadableFiles")
public class View_Setting_LoginInfoActivity extends Activity implements View.OnClickListener {
	/**
	 * Set to this in onCreate and passed to AppConfig's showDialogSafely and dismissDialogSafely,
	 * so those helpers get null if they run before onCreate.
	 */
	private Activity activity;
	private ProgressDialog progressDialog;

	ImageButton backButton;
	ImageButton logoutButton;
 	ImageButton passwordChangeButton;
	ImageButton dormantButton;
	ImageButton dropOutButton;
	
	RadioButton server0Radio;
	RadioButton server1Radio;
    RadioButton server2Radio;
    /**
     * In-memory copy of the saved "Server_Segment" preference (0, 1 or 2). Cancel handlers use it
     * to re-check the radio that matches the saved choice.
     */
    int serverSegment = 0;

	/**
	 * Filled by requestDropOut from the first matching row and read by saveDropOutRecord. It stays
	 * null when no row matched, and then no uid key is written.
	 */
	String uid = null;
	
	/**
	 * Deletes every row in the class named by AppConfig's genderKey that matches the current
	 * username. Results are ignored when the query fails or returns nothing. Called at the end of
	 * withdrawMembership without waiting for the user deletion to finish.
	 */
	public void deleteLoginInfoRecords() {
		final ParseUser user = ParseUser.getCurrentUser();
		ParseQuery<ParseObject> settingQuery = ParseQuery.getQuery(AppConfig.getInstance().genderKey);
		// Only the isPermit column is fetched, because the rows are only deleted and their other
		// fields are never read.
		settingQuery.selectKeys(Arrays.asList("isPermit"));

		String pendingText = AppConfig.getInstance().getAdvertisingId();
		// The uuid filter is added only when the advertising id is longer than 10 characters. With
		// a null or short id, rows match on username alone.
		if (pendingText != null && pendingText.length() > 10) {
			settingQuery.whereEqualTo("uuid", pendingText);
		}

		settingQuery.whereEqualTo("username", user.getUsername());
		settingQuery.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> list, ParseException ex) {
				// Each delete runs in the background, and its outcome is not checked.
				if (ex == null && list != null && list.size() > 0) {
					for (ParseObject object : list) {
						object.deleteInBackground();
					}
				}
			}
		});
	}

	// For pf_gender 2: true when change3_time lies within three days before the latest update
	public boolean isDormantRestricted() {
		ParseUser user = ParseUser.getCurrentUser();

		if (user.getInt("pf_gender") == 2) {
			Date latestUpdate = AppConfig.getInstance().getLatestUpdate();

			Date change3Time = user.getDate("change3_time");
			if (change3Time != null) {
				// Window start is latestUpdate minus three days. For example, if latestUpdate is
				// the 10th at noon, the window opens the 7th at noon: a change3_time on the 8th
				// returns true, and one on the 6th returns false.
				Calendar current3day = Calendar.getInstance();
				current3day.setTime(latestUpdate);
				current3day.add(Calendar.DAY_OF_MONTH, -3);
				Calendar modifiedDate = Calendar.getInstance();
				modifiedDate.setTime(change3Time);
				// Calendar.after is strict, so a change3_time exactly three days before
				// latestUpdate returns false.
				if (modifiedDate.after(current3day) == true) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Clears the saved password, signs out of Parse, and shows a dialog that cannot be cancelled.
	 * Only its OK button tears down the activities and opens the login screen, so the user cannot
	 * stay on this screen after signing out.
	 */
	public void logout() {
		SharedPreferences auto = getSharedPreferences("LoginInfo_Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = auto.edit();
		// Only the password is blanked. Other keys in LoginInfo_Preferences are left as they are.
		edit.putString("user_password", "");
		edit.commit();
		
        // Any exception from logOut is swallowed, so the dialog is shown even if sign-out throws.
        try {
   			ParseUser.logOut();	
		} catch (Exception e) {
		}
				
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
		 	public void onClick(DialogInterface dialog, int which) {
		 		dialog.dismiss();
		 		try {
		 			finish();
		 			// Finishes every activity recorded in AppConfig's activityStack, along with
		 			// this one, before the login screen starts. Any exception in this loop or in
		 			// the launch is swallowed.
		 			for (int n = 0 ; n < AppConfig.getInstance().activityStack.size() ; ++n) {	
		 				AppConfig.getInstance().activityStack.get(n).finish();			
		 			}
		 			Intent intent = new Intent(View_Setting_LoginInfoActivity.this, View_LoginActivity.class);
		 			startActivity(intent);
		 			// Passing 0, 0 disables the enter and exit animations for the login screen.
		 			overridePendingTransition(0, 0);
		 		} catch (Exception e) {
		 		}
	 		}
		});
		builder.setCancelable(false);

		builder.setTitle("알림");
		builder.setMessage("로그아웃 되었습니다.");
		AppConfig.getInstance().showDialogSafely(activity, builder);		
	}
	
	/**
	 * Called from the OK button of both dormant-state dialogs. It attaches a
	 * LoungeSessionController to this activity and calls its loginWithSavedPassword.
	 */
	public void showNoticeDialog() {
		LoungeSessionController sessionController = new LoungeSessionController();
		sessionController.attach(this, this);
		sessionController.loginWithSavedPassword();
	}
	
	/**
	 * The show path posts to the UI thread because Parse callbacks call this method. It also
	 * checks isFinishing first, since showing a dialog on a finishing activity fails. The spinner
	 * is a bare ProgressBar set as the dialog's content.
	 */
	public void setProgressVisible(boolean isVisible) {
		if (isVisible == true) {
			if (isFinishing() == false) {
				final Context self = this;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog = ProgressDialog.show(self, null, null);
						if (progressDialog != null) {
							progressDialog.setContentView(new ProgressBar(self));
						}
					}
				});
			}
		} else if (progressDialog != null) {
			AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
		}
	}
	
	/**
	 * Last step of withdrawal, reached only after saveDropOutRecord succeeds. It first stores
	 * SETTING_PUSH_OFF=YES in SettingInfo_Preferences, then deletes the ParseUser. Every outcome
	 * ends with setProgressVisible(false).
	 */
	public void withdrawMembership() {
	    SharedPreferences preferences = getSharedPreferences("SettingInfo_Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("SETTING_PUSH_OFF", "YES");
		edit.commit();
		final ParseUser user = ParseUser.getCurrentUser();	
		// pf_gender is read from the user object held before the delete, because the lounge class
		// and the stats flags below depend on it.
		user.deleteInBackground(new DeleteCallback() {
			public void done(ParseException e) {
				if (e == null) {
					int gender = user.getInt("pf_gender");
					
					// The class is AppConfig's dateKey when pf_gender is 1 and its nickname in
					// every other case, the same choice the dormant toggle makes.
					ParseQuery<ParseObject> loungeQuery = ParseQuery.getQuery((gender == 1) ? AppConfig.getInstance().dateKey : AppConfig.getInstance().nickname);
					loungeQuery.selectKeys(Arrays.asList("updatedAt"));
					loungeQuery.whereEqualTo("username", ParseUser.getCurrentUser().getUsername());
					loungeQuery.findInBackground(new FindCallback<ParseObject>() {
						public void done(List<ParseObject> list, ParseException ex) {
							// Both branches show the same non-cancellable completion dialog, whose
							// OK calls logout. Once the user is deleted, a failed lounge query
							// still ends in the success flow, and only the row deletion is
							// skipped.
							if (ex == null) {
								if (list.size() > 0) {
									for (ParseObject object : list) {
										object.deleteInBackground();
									}
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
								builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										logout();
									}
								});
								builder.setCancelable(false);

								builder.setTitle("회원탈퇴 완료.");
								String message = String.format("꽃보다소개팅을 이용해주셔서 감사합니다.\n\n회원탈퇴시 자동구독은 취소되지 않습니다.\n자동구독 취소는 반드시 구글스토어에서 꼭 취소해주세요.");
								builder.setMessage(message);
								AppConfig.getInstance().showDialogSafely(activity, builder);		
								
								setProgressVisible(false);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
								builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										logout();
									}
								});
								builder.setCancelable(false);

								builder.setTitle("회원탈퇴 완료.");
								
								String message = String.format("꽃보다소개팅을 이용해주셔서 감사합니다.\n\n회원탈퇴시 자동구독은 취소되지 않습니다.\n자동구독 취소는 반드시 구글스토어에서 꼭 취소해주세요.");
								builder.setMessage(message);
								AppConfig.getInstance().showDialogSafely(activity, builder);		
								
								setProgressVisible(false);
							}
						}
					});

					// The stats call runs right after the lounge query starts, not in its
					// callback. Only one positional flag differs: the sixth is set for pf_gender 1
					// and the fifth otherwise.
					if (gender == 1) {
						AppConfig.getInstance().updateDailyStatsDelayed(false, false, false, false, false, true, false, false, false, false, false, 0, activity);
					} else {
						AppConfig.getInstance().updateDailyStatsDelayed(false, false, false, false, true, false, false, false, false, false, false, 0, activity);
					}
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setCancelable(false);

					String message = String.format("회원탈퇴 실패.\n문제가 지속되면 support@mail.example으로 문의주세요.(7103)");
					builder.setMessage(message);
					AppConfig.getInstance().showDialogSafely(activity, builder);		
					setProgressVisible(false);
				}
			}
		});		
		// Runs right after the user delete is queued, so it does not depend on that delete's
		// outcome.
		deleteLoginInfoRecords();
	}
	
	/**
	 * First step of withdrawal. The progress spinner turns on here and stays visible through
	 * saveDropOutRecord and withdrawMembership until one of them hides it.
	 */
	public void requestDropOut() {
		setProgressVisible(true);
		final ParseUser user = ParseUser.getCurrentUser();	
		ParseQuery<ParseObject> loungeQuery = ParseQuery.getQuery(AppConfig.getInstance().avatarUrl);
		loungeQuery.whereEqualTo("username", user.getUsername());
		loungeQuery.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> list, ParseException ex) {
				if (ex == null) {			
					// Only the first matching row in the class named by AppConfig's avatarUrl is
					// read and deleted. An empty result still goes on to saveDropOutRecord, with
					// uid left null.
					if (list.size() > 0) {
						ParseUser user = ParseUser.getCurrentUser();
						ParseObject object = list.get(0);
						uid = object.getString("uid");
						object.deleteInBackground();
					}
					// The chain continues only when the query itself succeeded. Errors stop here
					// and show code 7101.
					saveDropOutRecord();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setCancelable(false);

					String message = String.format("회원탈퇴 실패.\n문제가 지속되면 support@mail.example으로 문의주세요.(7101)");
					builder.setMessage(message);
					AppConfig.getInstance().showDialogSafely(activity, builder);		
					setProgressVisible(false);
				}
			}
		});
	}
	
	/**
	 * Writes a new row to the class named by AppConfig's suffix. It copies the user's username,
	 * e-mail, uid when known, pf_gender stored as ver, the four store_* counters, and versionApp
	 * stored as version, with a fixed status of 13.
	 */
	public void saveDropOutRecord() {
		ParseUser user = ParseUser.getCurrentUser();
		ParseObject object = new ParseObject(AppConfig.getInstance().suffix);
		object.put("username", user.getUsername());
		object.put("email", user.getEmail());
		if (uid != null) {
			object.put("uid", uid);
		}
		object.put("ver", user.getInt("pf_gender"));
		object.put("store_pay_cash", user.getInt("store_pay_cash"));
		object.put("store_heart_cash", user.getInt("store_heart_cash"));
		object.put("store_heart_auto", user.getInt("store_heart_auto"));
		object.put("store_heart", user.getInt("store_heart"));
		object.put("version", user.getInt("versionApp"));
		object.put("status", 13);
		object.saveInBackground(new SaveCallback() {
			public void done(ParseException ex) {
				// The user is deleted only after this record is saved. A save failure shows code
				// 7102 and leaves the account in place.
				if (ex ==  null) {
					withdrawMembership();		
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setCancelable(false);

					String message = String.format("회원탈퇴 실패.\n문제가 지속되면 support@mail.example으로 문의주세요.(7102)");
					builder.setMessage(message);
					AppConfig.getInstance().showDialogSafely(activity, builder);		
					setProgressVisible(false);
				}
			}
		});
	}
	
	/**
	 * Sends Parse's password reset e-mail to the current user's address. Both the success and
	 * failure dialogs finish this activity when OK is tapped.
	 */
	public void requestPasswordReset() {
		final ParseUser user = ParseUser.getCurrentUser();	
		ParseUser.requestPasswordResetInBackground(user.getEmail(), new RequestPasswordResetCallback() {
			public void done(ParseException e) {
				if (e == null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					builder.setCancelable(false);

					builder.setTitle("확인");

					String message = String.format("가입하신 아이디(이메일)로 비밀번호 변경 이메일이 전송 되었습니다.\n이메일을 확인하신 후 비밀번호를 변경해 주세요.\n\n이메일은 신청 후 약 5분 내외로 발송됩니다.");
					builder.setMessage(message);
					AppConfig.getInstance().showDialogSafely(activity, builder);

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					builder.setCancelable(false);

					builder.setTitle("확인");

					String message = String.format("비밀번호변경 메일 전송에 실패하였습니다.");
					builder.setMessage(message);
					AppConfig.getInstance().showDialogSafely(activity, builder);		
				}
			}
		});
	}
	
	/**
	 * Shared handler for the four buttons registered with this in onCreate, dispatched by view id.
	 * Logout acts at once. Password reset and withdrawal first ask for confirmation, and the
	 * dormant button branches on member_status.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ctrl_btn_logout) {
			logout();
		} else if (v.getId() == R.id.ctrl_btn_transe_pass) {
			// Only the positive button starts the reset. The negative button just closes the
			// dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
			builder.setPositiveButton("신청하기", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					requestPasswordReset();
				}
			}).setNegativeButton("취소",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setTitle("비밀번호 변경 확인");

			String message = String.format(
					"비밀번호변경을 신청하시면 가입하신 이메일로 비밀번호변경 이메일이 발송됩니다.\n\n비밀번호 변경을 신청 하시겠습니까?");
			builder.setMessage(message);
			AppConfig.getInstance().showDialogSafely(activity, builder);		
		} else if (v.getId() == R.id.ctrl_btn_dormant) {
			ParseUser currentUser = ParseUser.getCurrentUser();
			// Status 1 turns dormant, 10 turns back to active, and 0 or any other value shows a
			// refusal message without changing anything.
			int status = currentUser.getInt("member_status");
			if (status == 1) {
				setProgressVisible(true);
				// The user's status is saved without waiting for the result, separately from the
				// matching lounge row below.
				currentUser.put("member_status", 10);
				currentUser.saveInBackground();
				
				// The lounge row comes from AppConfig's dateKey class for pf_gender 1 and its
				// nickname class otherwise, matched by username.
				ParseQuery<ParseObject> currentQuery = ParseQuery.getQuery((currentUser.getInt("pf_gender") == 1) ? AppConfig.getInstance().dateKey :  AppConfig.getInstance().nickname);
				currentQuery.whereEqualTo("username", ParseUser.getCurrentUser().getUsername());
				currentQuery.findInBackground(new FindCallback<ParseObject>() {
					public void done(List<ParseObject> list ,ParseException e) { 
						if (e == null) {
							// The lounge row is updated only when exactly one row matches. For
							// zero or several matches nothing is written and no dialog appears,
							// but the spinner is still hidden.
							if (list.size() == 1) {
								ParseObject object = list.get(0);
								// The lounge row normally gets 10, the same value written to the
								// user. When isDormantRestricted is true it gets 3 instead. For
								// example, a pf_gender 2 user whose change3_time falls within
								// three days before the latest update gets 3.
								int origin = 10;
								if (isDormantRestricted() == true) {
									origin = 3;
								}
								// lounge_count is set to 100 only when turning dormant. The
								// reactivation path leaves it unchanged.
								object.put("lounge_count", 100);
								object.put("member_status", origin);
								object.saveInBackground();
								
								AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
								builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										showNoticeDialog();
									}
								});
								builder.setCancelable(false);

								String message = String.format("계정이 휴면 상태로 전환되었습니다.\n\n[설정][로그인 정보] 화면에서 다시 휴면상태 해제가 가능합니다.");
								builder.setMessage(message);
								AppConfig.getInstance().showDialogSafely(activity, builder);		

								// The seventh positional flag is set for pf_gender 1 when turning
								// dormant, and the sixth otherwise. Reactivation below uses the
								// tenth and ninth flags instead.
								if (ParseUser.getCurrentUser().getInt("pf_gender") == 1) {
									AppConfig.getInstance().updateDailyStatsDelayed(false, false, false, false, false, false, false, true, false, false, false, 0, activity);
								} else {
									AppConfig.getInstance().updateDailyStatsDelayed(false, false, false, false, false, false, true, false, false, false, false, 0, activity);
								}
							}
						} 
						// Sits outside the e == null check, so the spinner is hidden on query
						// errors as well.
						setProgressVisible(false);
					}
				});
			} else if (status == 10) {
				setProgressVisible(true);
				// Reactivation writes 1 to both the user and the single matching lounge row,
				// whatever value the lounge row held before.
				currentUser.put("member_status", 1);
				currentUser.saveInBackground();
				
				ParseQuery<ParseObject> currentQuery = ParseQuery.getQuery((currentUser.getInt("pf_gender") == 1) ? AppConfig.getInstance().dateKey :  AppConfig.getInstance().nickname);
				currentQuery.whereEqualTo("username", ParseUser.getCurrentUser().getUsername());
				currentQuery.findInBackground(new FindCallback<ParseObject>() {
					public void done(List<ParseObject> list ,ParseException e) { 
						if (e == null) {
							if (list.size() == 1) {
								ParseObject object = list.get(0);
								object.put("member_status", 1);
								object.saveInBackground();
								
								AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
								builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										showNoticeDialog();
									}
								});
								builder.setCancelable(false);

								String message = String.format("계정이 정상 상태로 전환되었습니다.");
								builder.setMessage(message);
								AppConfig.getInstance().showDialogSafely(activity, builder);
		
								if (ParseUser.getCurrentUser().getInt("pf_gender") == 1) {
									AppConfig.getInstance().updateDailyStatsDelayed(false, false, false, false, false, false, false, false, false, true, false, 0, activity);
								} else {
									AppConfig.getInstance().updateDailyStatsDelayed(false, false, false, false, false, false, false, false, true, false, false, 0, activity);
								}
							}
						} 
						setProgressVisible(false);
					}
				});
				
			} else if (status == 0) {
				// Status 0 gets its own message. Any other value besides 1 and 10 falls to the
				// generic refusal below.
				AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setCancelable(false);

				String message = String.format("심사 대기중에는 휴면 상태 신청이 불가능 합니다.");
				builder.setMessage(message);
				AppConfig.getInstance().showDialogSafely(activity, builder);		
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setCancelable(false);

				String message = String.format("현재 회원님은 휴면 상태 신청이 불가능 합니다.");
				builder.setMessage(message);
				AppConfig.getInstance().showDialogSafely(activity, builder);		
			}
		} else if (v.getId() == R.id.ctrl_btn_drop_out) {
			// Withdrawal starts only from this dialog's positive button, which runs
			// requestDropOut.
			AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
			builder.setPositiveButton("탈퇴신청", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
					requestDropOut();
				}
			}).setNegativeButton("취소",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setTitle("탈퇴하신다니 정말 마음이 아픕니다!");

			String message = String.format(
					"정말로 꽃보다소개팅을 탈퇴 하시겠습니까?");
			builder.setMessage(message);
			AppConfig.getInstance().showDialogSafely(activity, builder);		
		}
	}
	
	/**
	 * Binds the buttons and the server radios, then restores the saved server segment. The radio
	 * listeners are attached before the restore, and because setChecked does not fire
	 * OnClickListener, the restore does not reopen the confirmation dialogs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_setting_login_info_main);

		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));
        
		// Must run before any AppConfig dialog helper call, because those calls pass this field.
		activity = this;
		
		backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                onBackPressed();
			}
		});		
		
		logoutButton = (ImageButton) findViewById(R.id.ctrl_btn_logout);
		logoutButton.setOnClickListener(this);
		
		passwordChangeButton = (ImageButton) findViewById(R.id.ctrl_btn_transe_pass);
		passwordChangeButton.setOnClickListener(this);
		
		dormantButton = (ImageButton) findViewById(R.id.ctrl_btn_dormant);
		dormantButton.setOnClickListener(this);
						
		dropOutButton = (ImageButton) findViewById(R.id.ctrl_btn_drop_out);
		dropOutButton.setOnClickListener(this);

		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup_Server);
        // Each radio asks for confirmation before it persists its segment. Segment 0 uses a plain
        // notice, while 1 and 2 show a warning.
        server0Radio = (RadioButton) findViewById(R.id.ctrl_Segment_Server0);
        server0Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
                builder.setPositiveButton("서버 변경", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences preferences = getSharedPreferences("Server_Segment", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("Server_Segment", 0);
                        editor.commit();
                        // The preference is written first and then mirrored into serverSegment, so
                        // the two stay equal after a confirmed change.
                        serverSegment = 0;

                    }
                }).setNegativeButton("취소",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling re-checks the radio for the saved segment, undoing the tap.
                        // For example, with serverSegment 0, tapping radio 2 and cancelling checks
                        // server0Radio again.
                        if (serverSegment == 1) {
                            server1Radio.setChecked(true);
                        } else if (serverSegment == 2) {
                            server2Radio.setChecked(true);
                        } else {
                            server0Radio.setChecked(true);
                        }
                    }
                });

                builder.setCancelable(false);
                builder.setTitle("알림");

                String message = String.format(
                        "기본서버로 변경 하시겠습니까?");
                builder.setMessage(message);
                AppConfig.getInstance().showDialogSafely(activity, builder);
            }
        });
        // Same flow as segment 0, except the value stored is 1.
        server1Radio = (RadioButton) findViewById(R.id.ctrl_Segment_Server1);
        server1Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
                builder.setPositiveButton("서버 변경", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences preferences = getSharedPreferences("Server_Segment", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("Server_Segment", 1);
                        editor.commit();
                        serverSegment = 1;
                    }
                }).setNegativeButton("취소",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (serverSegment == 1) {
                            server1Radio.setChecked(true);
                        } else if (serverSegment == 2) {
                            server2Radio.setChecked(true);
                        } else {
                            server0Radio.setChecked(true);
                        }
                    }
                });

                builder.setTitle("경고");

                String message = String.format(
                        "정말 긴급서버 1번으로 변경하시겠습니까?\n\n긴급서버는 기본서버가 접속이 안될때만 기능에 제약을 두고 접속하는 서버입니다.\n\n(기본서버에 문제가 없는데 긴급서버를 사용하시다가 생기는 모든 문제는 개발사에서 책임을 지지 않습니다.)");
                builder.setCancelable(false);
                builder.setMessage(message);
                AppConfig.getInstance().showDialogSafely(activity, builder);
            }
        });
        // Same flow as segment 0, except the value stored is 2.
        server2Radio = (RadioButton) findViewById(R.id.ctrl_Segment_Server2);
        server2Radio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
                builder.setPositiveButton("서버 변경", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        SharedPreferences preferences = getSharedPreferences("Server_Segment", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putInt("Server_Segment", 2);
                        editor.commit();
                        serverSegment = 2;
                    }
                }).setNegativeButton("취소",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (serverSegment == 1) {
                            server1Radio.setChecked(true);
                        } else if (serverSegment == 2) {
                            server2Radio.setChecked(true);
                        } else {
                            server0Radio.setChecked(true);
                        }
                    }
                });

                builder.setTitle("경고");

                String message = String.format(
                        "정말 긴급서버 2번으로 변경하시겠습니까?\n\n긴급서버는 기본서버가 접속이 안될때만 기능에 제약을 두고 접속하는 서버입니다.\n\n(기본서버에 문제가 없는데 긴급서버를 사용하시다가 생기는 모든 문제는 개발사에서 책임을 지지 않습니다.)");
                builder.setCancelable(false);
                builder.setMessage(message);
                AppConfig.getInstance().showDialogSafely(activity, builder);
            }
        });


        // Reads the saved segment, defaulting to 0 when it has never been set, and checks the
        // matching radio.
        SharedPreferences preferences = getSharedPreferences("Server_Segment", Context.MODE_PRIVATE);
        int serverSegmentPreferences = preferences.getInt("Server_Segment", 0);
        // Segments 1 and 2 also show a non-cancellable alert on every opening of this screen, for
        // as long as the preference keeps that value.
        if (serverSegmentPreferences == 1) {
            serverSegment = 1;
            server1Radio.setChecked(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);

            builder.setTitle("긴급알림!");

            String message = String.format(
                    "현재 서버가 긴급서버로 설정되어 있습니다.\n\n긴급서버는 모든기능이 정상적으로 동작하지 않습니다!\n\n반드시 제일 하단으로 스크롤 하신뒤 기본서버로 설정을 바꿔주세요!");
            builder.setMessage(message);
            AppConfig.getInstance().showDialogSafely(activity, builder);
        } else if (serverSegmentPreferences == 2) {
            serverSegment = 2;
            server2Radio.setChecked(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_LoginInfoActivity.this);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setCancelable(false);

            builder.setTitle("긴급알림!");

            String message = String.format(
                    "현재 서버가 긴급서버로 설정되어 있습니다.\n\n긴급서버는 모든기능이 정상적으로 동작하지 않습니다!\n\n반드시 제일 하단으로 스크롤 하신뒤 기본서버로 설정을 바꿔주세요!");
            builder.setMessage(message);
            AppConfig.getInstance().showDialogSafely(activity, builder);
        } else {
            // Any value other than 1 or 2 counts as segment 0.
            serverSegment = 0;
            server0Radio.setChecked(true);
        }
	}

}
