/*
 * Builds the settings screen for the logged-in user. onCreate registers the activity in the shared
 * AppConfig activity stack, inflates the layout, wires the bottom tab bar and one listener per
 * settings button, and shows the app version and the store heart count read from the current
 * ParseUser. Most buttons simply open their own activity without a transition animation. The store
 * buttons first check AppConfig flags, and the push button flips a string flag in
 * SharedPreferences and relabels itself. onResume re-reads the user to show or hide the store
 * section and refresh the heart count, and onDestroy takes the activity off the stack again.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;

public class View_Setting_PreferenceActivity extends Activity implements View.OnClickListener {
	Button profileButton;
	Button tutorialButton;
	/**
	 * Set to this in onCreate so the anonymous listeners can pass the activity to showDialogSafely
	 * as the dialog host.
	 */
	private Activity activity;
    TextView versionText;
    
    Button storeButton;
    Button freeStoreButton;
	Button storePayListButton;
	
	Button loginInfoButton;
	Button pushButton;
	
	Button loungeTabButton;
	Button resultTabButton;
	Button chattingTabButton;
	Button mainTabButton;
	Button centerTabButton;
	/**
	 * Written by refreshHeartCount, so it must be looked up before that method is first called.
	 */
	TextView heartText;
	/**
	 * Shown or hidden in onResume depending on member_status.
	 */
	LinearLayout storeLayout;
	LinearLayout freeStoreLayout;
	
	/**
	 * Shows a notice that cannot be cancelled; confirming it dismisses the dialog and finishes
	 * this activity, so the user also leaves the settings screen.
	 */
	void showUnsupportedVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
        builder.setCancelable(false);
		builder.setMessage("이 버전은 상점 이용이 불가능합니다.\n\n기타 문의 사항이나 하트 문의는 support@mail.example으로 메일을 보내주세요.");
		AppConfig.getInstance().showDialogSafely(activity, builder);
	}    
	
    /**
     * Reads store_heart from the cached current ParseUser, where Parse's getInt yields 0 for a
     * missing key, and shows it as plain digits, e.g. 12 becomes "12". Requires a logged-in user,
     * since the user object is used without a null check.
     */
    public void refreshHeartCount() {
    	ParseUser user = ParseUser.getCurrentUser();
    	
    	int iStoreHeart = 0;
    	iStoreHeart = user.getInt("store_heart");
    	heartText.setText(Integer.toString(iStoreHeart));
    }    
    
	/**
	 * Replaces the plain back action with an exit confirmation; the negative button only dismisses
	 * the dialog and leaves the screen open.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setPositiveButton("종료하기",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// FinActivity is started with CLEAR_TOP before the loop below finishes every
				// activity held in the shared stack, this one included.
				Intent intent = new Intent(getApplicationContext(), FinActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);				
				
				for (int i = 0; i < AppConfig.getInstance().activityStack.size(); i++ ) {
					AppConfig.getInstance().activityStack.get(i).finish();
				}
			}
		});
		
		builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setTitle("어플종료");
		builder.setMessage("꽃보다소개팅을 종료 하시겠습니까?");
		AppConfig.getInstance().showDialogSafely(activity, builder);
	}	

	/**
	 * Only tabs 01, 02, 03 and 05 start a screen; tab 04, which is this screen, and any other id
	 * return without doing anything.
	 */
	@Override
	public void onClick(View v) {
        Intent intent = null;
		
		if( v.getId() == R.id.tabbar_btn_main_01 )
        {
        	intent = new Intent(this, View_LoungeActivity.class);
        }
        else if( v.getId() == R.id.tabbar_btn_main_02 )
        {
        	intent = new Intent(this, View_ResultActivity.class);
        }
        else if( v.getId() == R.id.tabbar_btn_main_03 )
        {
        	intent = new Intent(this, View_ChattingListActivity.class);
        }        
        else if( v.getId() == R.id.tabbar_btn_main_05 )
        {
        	intent = new Intent(this, View_CenterListActivity.class);
        }
        else
        {
        	return;
        }

        // REORDER_TO_FRONT brings an existing instance of the target screen forward instead of
        // stacking a new one, and NO_ANIMATION makes the switch look like a tab change.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
	}	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		// Adds this screen to the stack that the exit dialog walks; onDestroy removes it again.
		AppConfig.getInstance().activityStack.add(this);    	
    	
    	super.onCreate(savedInstanceState);
    	
    	// requestWindowFeature has to run before setContentView, or Android throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        setContentView(R.layout.activity_view_setting_preference_main);
        
        AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));
        
        activity = this;
        
        storeLayout = (LinearLayout) findViewById(R.id.layout_store);
        freeStoreLayout = (LinearLayout) findViewById(R.id.layout_free_store);
        
        loungeTabButton = (Button) findViewById(R.id.tabbar_btn_main_01);
        loungeTabButton.setOnClickListener(this);
        loungeTabButton.setSelected(false);
        
        resultTabButton = (Button) findViewById(R.id.tabbar_btn_main_02);
        resultTabButton.setOnClickListener(this);
        resultTabButton.setSelected(false);
        
        chattingTabButton = (Button) findViewById(R.id.tabbar_btn_main_03);
        chattingTabButton.setOnClickListener(this);
        chattingTabButton.setSelected(false);
        
        mainTabButton = (Button) findViewById(R.id.tabbar_btn_main_04);
        mainTabButton.setOnClickListener(this);
        // Only the settings tab is marked selected, so it is drawn as the current tab.
        mainTabButton.setSelected(true);
        
        centerTabButton = (Button) findViewById(R.id.tabbar_btn_main_05);
        centerTabButton.setOnClickListener(this);
        centerTabButton.setSelected(false);        
        
        heartText = (TextView) findViewById(R.id.ctrl_lb_heart);
        // heartText was assigned just above, which this call depends on.
        refreshHeartCount();
        versionText = (TextView) findViewById(R.id.ctrl_lb_version);
        try {
			// The version name is formatted after the label prefix, e.g. versionName "1.2" shows
			// "1.2" after it. If the package lookup fails, only the stack trace is logged and the
			// label keeps its layout text.
			PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
			String text = String.format("버전정보 : %s", i.versionName);
			versionText.setText(text);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        
        //프로필 설정
        profileButton = (Button) findViewById(R.id.ctrl_btn_my_profile);
        profileButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ParseObject user = ParseUser.getCurrentUser();
				int member_status = 0;
				member_status = user.getInt("pf_gender");
				int iMemberStatus = user.getInt("member_status");
				int iHelp = user.getInt("pf_help");
				int iMinAge = user.getInt("pf_age");
				int iMaxAge = user.getInt("pf_max_age");
				
				if( member_status == 2 && iMemberStatus == 1 && iHelp == 1 && 
						iMinAge < 30 && iMaxAge > 28) {
					
					Date latestUpdate = AppConfig.getInstance().getLatestUpdate();
					Calendar aCalendar = Calendar.getInstance();
					aCalendar.setTime(latestUpdate);
					aCalendar.add(Calendar.DATE, -10);
					
					Calendar userCalendar = Calendar.getInstance();
					userCalendar.setTime(user.getCreatedAt());
					aCalendar.before(userCalendar);
					
				}
				
				Intent intent = new Intent(View_Setting_PreferenceActivity.this, View_Setting_UserProfileActivity.class);
				startActivity(intent);
				// Passing 0, 0 right after startActivity turns off the open animation, as every
				// settings button here does.
				overridePendingTransition(0, 0);
				
			}
		});
        
        //튜토리얼설정
        tutorialButton = (Button) findViewById(R.id.ctrl_btn_tutorial);
        tutorialButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(View_Setting_PreferenceActivity.this, View_Setting_WaitActivity.class);
				startActivity(intent);	
				overridePendingTransition(0, 0);				
			}
		});
         
        //착한스토어
        storeButton = (Button) findViewById(R.id.ctrl_btn_store);
        storeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// The version check comes first: when the store is disabled, the dialog finishes
				// this activity and nothing else is opened.
				if (AppConfig.getInstance().isStoreDisabled()) {
					showUnsupportedVersionDialog();
					return;
				}
				
				Intent intent = null;
				
				ParseUser user = ParseUser.getCurrentUser();
				int member_status = 0;
				member_status = user.getInt("pf_gender");
				if( member_status == 1 )
				{
					intent = new Intent(View_Setting_PreferenceActivity.this, View_StoreManActivity.class);
				}
				else
				{
					intent = new Intent(View_Setting_PreferenceActivity.this, View_StoreManActivity.class);
				}
				startActivity(intent);	
				overridePendingTransition(0, 0);				
			}
		});
        
        //무료스토어
        freeStoreButton = (Button) findViewById(R.id.ctrl_btn_free_store);        
        freeStoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The isSaving flag from AppConfig gates the free store. When it is false, a
				// notice that can only be dismissed is shown; when it is true, the free store
				// opens with iPopupType 1 in its extras.
				if( AppConfig.getInstance().isSaving == false )
			    {
			    	
			        AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_PreferenceActivity.this);
			            
			        builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			            }
			        });
			        
			        builder.setCancelable(false);
			        builder.setMessage("무료상점은 현재 이용이 불가합니다.\n\n불편을 드려 죄송합니다.");
			        AppConfig.getInstance().showDialogSafely(activity, builder);
			    }
			    else
			    {
					Intent intent = new Intent(View_Setting_PreferenceActivity.this, View_FreeStoreActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("iPopupType", 1);
					intent.putExtras(bundle);	        		
					startActivity(intent);	
					overridePendingTransition(0, 0);		
			    }
			}
		});        
        
        //내 착한스토어 구매점수
        storePayListButton = (Button) findViewById(R.id.ctrl_btn_store_paylist);        
        storePayListButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(View_Setting_PreferenceActivity.this, View_StorePayListActivity.class);
				Bundle bundle = new Bundle();
				intent.putExtras(bundle);	        		
				startActivity(intent);	
				overridePendingTransition(0, 0);				
			}
		});
        
        //계정설정
        loginInfoButton = (Button) findViewById(R.id.ctrl_btn_login_info);
        loginInfoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(View_Setting_PreferenceActivity.this, View_Setting_LoginInfoActivity.class);
				startActivity(intent);	
				overridePendingTransition(0, 0);				
			}
		});
        
        //푸쉬알람설정
        pushButton = (Button) findViewById(R.id.ctrl_btn_push);
        // The label is set from the stored flag once, at creation. Only the exact string "YES"
        // counts as off, so an absent key (default empty string) or any other value shows the push
        // alarm as on.
        SharedPreferences pref = getSharedPreferences("SettingInfo_Preferences", MODE_PRIVATE);
		String pushOff = pref.getString("SETTING_PUSH_OFF",  "");
        if( pushOff != null && pushOff.equals("YES") )
        {
        	pushButton.setText("푸쉬 알람   (현재 꺼짐)");
        }
        else
        {
        	pushButton.setText("푸쉬 알람   (현재 켜짐)");
        }
        
        pushButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the flag again on every click and writes the opposite value: "YES" becomes
				// "NO", while empty or any other value becomes "YES". commit saves synchronously
				// before the label is updated and a confirmation dialog is shown.
				SharedPreferences pref = getSharedPreferences("SettingInfo_Preferences", MODE_PRIVATE);
				String pushOff = pref.getString("SETTING_PUSH_OFF",  "");
				String versionString = null;
				if( pushOff != null && pushOff.equals("YES") )
				{
					SharedPreferences.Editor editor = pref.edit();
					
					editor.putString("SETTING_PUSH_OFF", "NO");
					editor.commit();	
					
					pushButton.setText("푸쉬 알람   (현재 켜짐)");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_PreferenceActivity.this);
			        
			        builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			            }
			        });
			            
			        versionString = "푸쉬 알람을 설정하였습니다.";
			        builder.setMessage(versionString);
			        AppConfig.getInstance().showDialogSafely(activity, builder);					
				}
				else
				{
					SharedPreferences.Editor editor = pref.edit();
					
					editor.putString("SETTING_PUSH_OFF", "YES");
					editor.commit();		
					
					pushButton.setText("푸쉬 알람   (현재 꺼짐)");
					
					AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_PreferenceActivity.this);
			        
			        builder.setPositiveButton("확인",new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.dismiss();
			            }
			        });
			            
			        versionString = "푸쉬 알람을 중지하였습니다.";
			        builder.setMessage(versionString);
			        AppConfig.getInstance().showDialogSafely(activity, builder);										
				}

			}
		});                
 
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // Runs each time the screen returns to the foreground, so visibility and the heart count
        // follow the cached user as it is now rather than as it was in onCreate.
        ParseUser user = ParseUser.getCurrentUser();
        int member_status = user.getInt("member_status");
        // member_status 0 hides the store section and any other value shows it; the free store
        // section is hidden in every case.
        if( member_status == 0 ) {
        	this.storeLayout.setVisibility(LinearLayout.GONE);
        } else {
        	this.storeLayout.setVisibility(LinearLayout.VISIBLE);
        }
    	this.freeStoreLayout.setVisibility(LinearLayout.GONE);
        
		refreshHeartCount();
    }    
    
    @Override
    protected void onDestroy() {
        // Removed here so the exit loop in onBackPressed does not reach an activity that is
        // already destroyed.
        AppConfig.getInstance().activityStack.remove(this);
        super.onDestroy();
    }
}
