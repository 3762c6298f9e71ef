/*
 * Shows another member's profile. onCreate takes the target ParseUser from the AppConfig singleton
 * and the lounge step and display flags from the launching intent. It fills the fixed fields at
 * once through populateProfile, then starts loadProfileDetails, whose callback fills the
 * extra-profile fields through loadDetailTexts. Photos, friend-request state and the profile-edit
 * reminder all come back through Parse background callbacks that write into view fields bound in
 * onCreate. Tapping a photo first checks the viewer's approval status, then a per-target "already
 * paid" flag in SharedPreferences, and otherwise charges heartCost hearts before opening the image
 * viewer.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQuery.CachePolicy;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

/**
 * One onClick serves the block, three picture and friend-request buttons by comparing view ids;
 * the back button gets its own anonymous listener instead.
 */
public class View_UserProfileActivity extends Activity implements View.OnClickListener {

	/**
	 * Both hold this activity so that anonymous listeners and Parse callbacks, where "this" means
	 * the listener, can still build dialogs and start activities.
	 */
	private Activity activity;
	private Context context;

	ImageButton backButton;
	ImageButton blockButton;
	ImageButton profileImageButton;
	ImageButton picture1Button;
	ImageButton picture2Button;
	ImageButton picture3Button;
	ImageButton friendRequestButton;
	/**
	 * Shown in place of friendRequestButton when loadFriendRequestState finds an existing request
	 * row; it has no click listener.
	 */
	ImageButton waitRequestButton;
	FrameLayout friendRequestLayout;
	
	/**
	 * Set from AppConfig in onCreate and read by almost every method; targetProfile stays null
	 * until loadProfileDetails finds a row, and loadDetailTexts depends on it being set first.
	 */
	ParseUser targetUser;
	ParseObject targetProfile;
	
	TextView nicknameText;
	TextView introText;
	TextView ageText;
	TextView heightText;
	TextView bloodText;
	TextView cityDetailText;
	TextView jobText;
	
	/**
	 * The value views are filled by populateProfile and may be overwritten by loadXpValues; with
	 * hideXp they are hidden together with the label views below.
	 */
	TextView catValue;
	TextView dogValue;
	TextView loveValue;
	TextView friendValue;
	TextView flowerValue;
	TextView luckValue;
	TextView sunValue;
	TextView lakeValue;
	
	TextView catLabel;
	TextView dogLabel;
	TextView loveLabel;
	TextView friendLabel;
	TextView flowerLabel;
	TextView luckLabel;
	TextView sunLabel;
	TextView lakeLabel;
	
	TextView xpDescText;
	
	TextView schoolText;
	TextView smokeText;
	
	TextView detail1Text;
	TextView detail2Text;
	TextView detail3Text;
	TextView detail4Text;
	
	/**
	 * Set only when the third image decodes to a bitmap; until then taps on picture3Button are
	 * ignored.
	 */
	boolean hasThirdImage = false;
	
	/**
	 * Comes from the "iLounge_step" extra and keeps 0 if extras are missing; the album rule
	 * charges when it is below 2 or equal to 6.
	 */
	int loungeStep = 0;
	/**
	 * Worked out in onCreate: 1 by default, 5 when the viewer's pf_gender is 1, and 0 in limit
	 * mode whatever the gender, so a gender-1 viewer in limit mode pays 0.
	 */
	int heartCost = 0;
	
	/**
	 * The value 1 hides the whole friend-request area; any other value starts the request-state
	 * query instead.
	 */
	int hideFriendRequest = 0;
	
	/**
	 * When true, the intro text shows the match object's message for the current lounge step
	 * instead of the target's own introduction.
	 */
	boolean detailUser = false;
	boolean hideXp = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState); 
        
        // Window features must be requested before setContentView, so this order cannot be
        // swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_user_profile_main);
        
        AppConfig.getInstance().applyStatusBarColor(this, (Color.rgb(255, 170, 170)));

		activity = this;
		context = this;
		
		AppConfig appConfig = AppConfig.getInstance();		
		targetUser = appConfig.getTargetUser();
		
		friendRequestLayout = (FrameLayout) findViewById(R.id.ctrl_layout_friend_request);
		
		// Stays true unless every extra below is read; a missing extras bundle throws inside the
		// try, which leaves it true and sends onCreate into the error dialog.
		boolean abnormalEntry = true;

		try {
			Bundle gotBasket = getIntent().getExtras();
			loungeStep = gotBasket.getInt("iLounge_step");
			detailUser = gotBasket.getBoolean("bDetailUser");
			hideXp = gotBasket.getBoolean("is_xp_hide");
			// The friend-request query is started here, before friendRequestButton and
			// waitRequestButton are looked up further down; its callback relies on being delivered
			// after onCreate has bound them.
			hideFriendRequest = gotBasket.getInt("is_hide_friend_request");
			if (hideFriendRequest == 1) {
				friendRequestLayout.setVisibility(View.GONE);
			} else {
				loadFriendRequestState();
			}
			abnormalEntry = false;
		} catch (Exception e) {
			
		}
		
		ParseObject loginUser = ParseUser.getCurrentUser();		
        // If there is no logged-in user, no target, or bad extras, only a non-cancelable error
        // dialog is shown, and its button leaves through onBackPressed; none of the profile views
        // are bound on this path.
        if (loginUser == null || targetUser == null || abnormalEntry == true)
        {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
    		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					dialog.dismiss();
					
					onBackPressed();
				}
			});			
			builder.setCancelable(false);						
			builder.setTitle("네트워크 오류");
			builder.setMessage(String.format("현재 네트웍 상태가 좋지않습니다.\n\n어플을 종료 후 다시 실행해 주시기 바랍니다.\n\n(code_3485)"));	
			appConfig.showDialogSafely(activity, builder); 
        }
        else
        {
    		// Example: a viewer with pf_gender 1 pays 5 hearts and any other viewer pays 1, unless
    		// limit mode is on, which forces 0.
    		heartCost = 1;    	    		
    		int genderId = loginUser.getInt("pf_gender");    		
    		if (genderId == 1) heartCost = 5; //하트 5개 소모
    		if (appConfig.isLimitMode()) heartCost = 0; //제한 모드인 경우 하트 0개

    		backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
    		backButton.setOnClickListener(new View.OnClickListener()
    		{
    			@Override
    			public void onClick(View v) 
    			{
    				onBackPressed();
    			}
    		});
    		
    		picture1Button = (ImageButton) findViewById(R.id.ctrl_btn_picture1);
    		picture1Button.setOnClickListener(this);
    		
    		picture2Button = (ImageButton) findViewById(R.id.ctrl_btn_picture2);
    		picture2Button.setOnClickListener(this);
    		
    		picture3Button = (ImageButton) findViewById(R.id.ctrl_btn_picture3);
    		picture3Button.setOnClickListener(this);

    		nicknameText = (TextView) findViewById(R.id.ctrl_lb_nickname);
    		introText = (TextView) findViewById(R.id.ctrl_lb_Profile_MyIntro_text);
    		profileImageButton = (ImageButton) findViewById(R.id.ctrl_pfImage);
    		
    		ageText = (TextView) findViewById(R.id.ctrl_lb_Age);
    		heightText = (TextView) findViewById(R.id.ctrl_lb_Height);
    		bloodText = (TextView) findViewById(R.id.ctrl_lb_Blood);
    		cityDetailText = (TextView) findViewById(R.id.ctrl_lb_CityDetail);
    		jobText = (TextView) findViewById(R.id.ctrl_lb_Job);
    		
    		catValue = (TextView) findViewById(R.id.ctrl_lb_xp_cat);
    		dogValue = (TextView) findViewById(R.id.ctrl_lb_xp_dog);
    		loveValue = (TextView) findViewById(R.id.ctrl_lb_xp_love);
    		friendValue = (TextView) findViewById(R.id.ctrl_lb_xp_friend);
    		flowerValue = (TextView) findViewById(R.id.ctrl_lb_xp_flower);
    		luckValue = (TextView) findViewById(R.id.ctrl_lb_xp_luck);
    		sunValue = (TextView) findViewById(R.id.ctrl_lb_xp_sun);
    		lakeValue = (TextView) findViewById(R.id.ctrl_lb_xp_lake);
    		
    		catLabel = (TextView) findViewById(R.id.ctrl_lb_xp_cat_text);
    		dogLabel = (TextView) findViewById(R.id.ctrl_lb_xp_dog_text);
    		loveLabel = (TextView) findViewById(R.id.ctrl_lb_xp_love_text);
    		friendLabel = (TextView) findViewById(R.id.ctrl_lb_xp_friend_text);
    		flowerLabel = (TextView) findViewById(R.id.ctrl_lb_xp_flower_text);
    		luckLabel = (TextView) findViewById(R.id.ctrl_lb_xp_luck_text);
    		sunLabel = (TextView) findViewById(R.id.ctrl_lb_xp_sun_text);
    		lakeLabel = (TextView) findViewById(R.id.ctrl_lb_xp_lake_text);
    		
    		xpDescText = (TextView) findViewById(R.id.ctrl_lb_xp_desc_text);
    		xpDescText.setVisibility(TextView.GONE);
    		
    		schoolText = (TextView) findViewById(R.id.ctrl_lb_School);
    		smokeText = (TextView) findViewById(R.id.ctrl_lb_Smoke);
    		
    		detail1Text = (TextView) findViewById(R.id.ctrl_lb_detail_01);
    		detail2Text = (TextView) findViewById(R.id.ctrl_lb_detail_02);
    		detail3Text = (TextView) findViewById(R.id.ctrl_lb_detail_03);
    		detail4Text = (TextView) findViewById(R.id.ctrl_lb_detail_04);
    		
    		friendRequestButton = (ImageButton) findViewById(R.id.ctrl_btn_friend_request);
    		friendRequestButton.setOnClickListener(this);
    		
    		waitRequestButton = (ImageButton) findViewById(R.id.ctrl_btn_wait_request);
    		
    		blockButton = (ImageButton) findViewById(R.id.ctrl_btn_block);
    		blockButton.setOnClickListener(this);
    		
    		// In detail mode the intro text is rebuilt from the match object in AppConfig;
    		// otherwise it shows the target's pf_myintro and the XP block may be hidden.
    		if(detailUser == true)
    		{    			
    			ParseObject matchMyInfo = appConfig.getMatchObject();
    			
    			// This local, read from the match object's lounge_step, hides the field of the
    			// same name; it only picks the intro text, while album charging still uses the
    			// field from the intent.
    			int loungeStep = matchMyInfo.getInt("lounge_step");    			
    			if(loungeStep == 1 || loungeStep == 2)
    			{
    				String genderStr = "그는 당신을";
    				int loginGender = ParseUser.getCurrentUser().getInt("pf_gender");    				
    				if (loginGender == 1) genderStr = "그녀는 당신을";
    				
    				String xpName = "이라고 생각합니다.";
    				
    				// Ids 0 and 5 map in getXpTypeName to names ending in a vowel, so they take
    				// the shorter ending; ids 1 to 4, 6, 7 and 101 map to names ending in a
    				// consonant and keep the longer one.
    				int xpType = matchMyInfo.getInt("ment_number");
    				if(xpType == 0 || xpType == 5) xpName = "라고 생각합니다.";

    				// Builds four parts: the gender-dependent opening, the match message
    				// string_ment1, the XP type name in parentheses, and the ending chosen above,
    				// separated by blank lines.
    				String ment = String.format("%s\n\n%s\n( %s ) \n\n%s",
    						genderStr,
    						matchMyInfo.getString("string_ment1"), 
    						getXpTypeName(matchMyInfo.getInt("ment_number")),
    						xpName);

    				// Replaces the intro view's layout params so the multi-line message sits
    				// centered, with a 2-pixel top margin, under the nickname.
    				LinearLayout.LayoutParams rparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);    				
    				rparam.setMargins(0, 2, 0, 0);
    				rparam.gravity = Gravity.CENTER;
    				introText.setLayoutParams(rparam);
    				introText.setTextSize(12);
    				introText.setTypeface(null, Typeface.BOLD);
    				introText.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);

    				if(ment != null && ment.length() > 0)
    				{
    					introText.setText(ment);
    				}
    			}
    			else if(loungeStep == 3)
    			{
    				introText.setTextSize(12);
    				introText.setTypeface(null, Typeface.BOLD);
    				String ment = matchMyInfo.getString("string_ment1");
    				if (ment != null) {
    					introText.setText("내 질문의 답변 : \n" + ment);
    				}
    			}
    			else if(loungeStep == 4)
    			{
    				introText.setTextSize(12);
    				introText.setTypeface(null, Typeface.BOLD);
    				String ment = matchMyInfo.getString("string_ment1");
    				if (ment != null) {
    					introText.setText(ment);
    				}
    			}
    			else
    			{
    				introText.setText(targetUser.getString("pf_myintro"));
    			}
    		}
    		else
    		{
    			introText.setText(targetUser.getString("pf_myintro"));
    			
    			// Hides all eight XP values and their eight labels, and shows the description text
    			// that was hidden during binding.
    			if (hideXp) {
    				catValue.setVisibility(View.GONE);
    	    		dogValue.setVisibility(View.GONE);
    	    		loveValue.setVisibility(View.GONE);
    	    		friendValue.setVisibility(View.GONE);
    	    		flowerValue.setVisibility(View.GONE);
    	    		luckValue.setVisibility(View.GONE);
    	    		sunValue.setVisibility(View.GONE);
    	    		lakeValue.setVisibility(View.GONE);
    	    		
    	    		catLabel.setVisibility(View.GONE);
    	    		dogLabel.setVisibility(View.GONE);
    	    		loveLabel.setVisibility(View.GONE);
    	    		friendLabel.setVisibility(View.GONE);
    	    		flowerLabel.setVisibility(View.GONE);
    	    		luckLabel.setVisibility(View.GONE);
    	    		sunLabel.setVisibility(View.GONE);
    	    		lakeLabel.setVisibility(View.GONE);
    	    		
    	    		xpDescText.setVisibility(View.VISIBLE);
    			}
    		}
    		
            // populateProfile fills what the target ParseUser already holds; loadProfileDetails
            // then fetches the extra profile row in the background.
            populateProfile();
            
            loadProfileDetails();

            // The "profile_edit_limit" preference starts at 0; for a gender-1 viewer it is set to
            // 1 before the reminder query runs, so the query is made at most once even if it
            // fails, and the query may later raise the value to 10.
            int profileUpdateLimit = this.getSharedPreferences("profile_edit_limit", Context.MODE_PRIVATE).getInt("profile_edit_limit", 0);
            
            if(profileUpdateLimit == 0 && genderId == 1)
            {
            	SharedPreferences prefs = getSharedPreferences("profile_edit_limit", Context.MODE_PRIVATE); 
            	SharedPreferences.Editor editor = prefs.edit();
            	editor.putInt("profile_edit_limit", 1);
            	editor.commit();  	
            	showProfileEditReminder();
            }
        }
    }

    //친구요청 상태를 조회한다.
	public void loadFriendRequestState()
	{		
		// Looks up one row in the class named by AppConfig's cityName that links this viewer to
		// the target, and uses it to choose between the request button and the waiting button.
		ParseUser loginUser = ParseUser.getCurrentUser();

		ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().cityName);

		// Only user_nickname and result are fetched, since the callback needs nothing else.
		Collection<String> keys = Arrays.asList("user_nickname","result");
		query.selectKeys(keys);

		// With analyticsEnabled a cached answer is allowed: up to 60000 ms (60 s) old for a
		// gender-1 viewer, 10000 ms (10 s) otherwise; without it every call goes to the network.
		if (AppConfig.getInstance().analyticsEnabled == true)
		{
			query.setCachePolicy(CachePolicy.CACHE_ELSE_NETWORK);
			long maxAge = loginUser.getInt("pf_gender") == 1 ? 60000L : 10000L;
			query.setMaxCacheAge(maxAge);
		}
		else
		{
			query.setCachePolicy(CachePolicy.NETWORK_ONLY);
		}

		query.whereEqualTo("user_nickname", loginUser.getUsername());
		query.whereEqualTo("target_nickname", targetUser.getUsername());
		query.setLimit(1);		

		query.findInBackground(new FindCallback<ParseObject>()
		{			
			@Override
			public void done(List<ParseObject> gotObject, ParseException e) 
			{				
				// Outcomes: a row with result 3 hides both buttons; any other row shows only the
				// waiting button; no row shows only the request button; a viewer with
				// member_status 0 then has both hidden; and a query error shows the request
				// button.
				if(e == null)
				{
					//기존에 친구요청이 있는 경우
					if(gotObject.size() > 0)
					{							
						waitRequestButton.setVisibility(View.VISIBLE);
						friendRequestButton.setVisibility(View.GONE);						

						ParseObject gotData = gotObject.get(0);						
						if((gotData.getInt("result") == 3))
						{
							waitRequestButton.setVisibility(View.GONE);
						}						
					}
					else
					{
						waitRequestButton.setVisibility(View.GONE);
						friendRequestButton.setVisibility(View.VISIBLE);						
					}
					
					//회원 상태가 0인 경우 친구요청 비활성화
                	ParseUser loginUser = ParseUser.getCurrentUser();
                	int memberStatus = loginUser.getInt("member_status");
                	if(memberStatus == 0)
                	{
                		waitRequestButton.setVisibility(View.GONE);
                		friendRequestButton.setVisibility(View.GONE);
                	}					
				}
				else 
				{
					waitRequestButton.setVisibility(View.GONE);
					friendRequestButton.setVisibility(View.VISIBLE);
				}
			}
		});	
	}
    
    //내 프로필 수정하는 것으로 유도.    
    public void showProfileEditReminder()
    {
    	// Checks whether the viewer already has a row in the class named by AppConfig's avatarUrl;
    	// with no row a reminder dialog is shown, with a row the preference is raised to 10, and a
    	// query error does nothing.
    	ParseUser loginUser = ParseUser.getCurrentUser();
        
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().avatarUrl);
        
        Collection<String> keys = Arrays.asList("username","email");
        query.selectKeys(keys);
        
        query.whereEqualTo("username", loginUser.getUsername());
        query.setLimit(1);        
        
        query.findInBackground(new FindCallback<ParseObject>() 
        {
			@Override
			public void done(List<ParseObject> gotObject, ParseException e) {

				if(e == null)
				{
					if(gotObject.size() == 0 )
					{
						//내가 작성한 프로필이 목록에 없으면
			    		AlertDialog.Builder builder = new AlertDialog.Builder(View_UserProfileActivity.this); 
			    		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});				
						builder.setCancelable(false);						
						builder.setTitle("안내");
						builder.setMessage("[환경설정] - [내 프로필 보기]에서 추가 프로필을 작성해보세요!\n\n지금 추가 프로필을 작성하시면 소정의 하트가 지급됩니다."); 	
						AppConfig.getInstance().showDialogSafely(activity, builder);				
					}
					else if(gotObject.size() > 0)
					{
						//추가 프로필이 있는 경우
						SharedPreferences prefs = getSharedPreferences("profile_edit_limit", Context.MODE_PRIVATE); 
			        	SharedPreferences.Editor editor = prefs.edit();
			        	editor.putInt("profile_edit_limit", 10);
			        	editor.commit();  	
					}
				}
			}
        });		
    }    
    
	/**
	 * Fetches the target's row from the class named by avatarUrl, with cached answers up to
	 * 1800000 ms (30 minutes) old, and fills school, smoke and the four detail lines from it.
	 */
	public void loadProfileDetails()
	{
		ParseUser loginUser = ParseUser.getCurrentUser();
		if (loginUser == null) return;

		ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().avatarUrl);
		query.setCachePolicy(CachePolicy.CACHE_ELSE_NETWORK);
		query.setMaxCacheAge(1800000L);
		query.whereEqualTo("username", targetUser.getUsername());

		query.findInBackground(new FindCallback<ParseObject>() 
		{
			@Override
			public void done(List<ParseObject> gotobject, ParseException e) 
			{
				if (e == null)
				{
					// With no row every field shows the "not entered" text; the detail lines here
					// get leading spaces, unlike the ones set in loadDetailTexts.
					if (gotobject.size() == 0) 
					{
						schoolText.setText("미입력");
						smokeText.setText("미입력");

						detail1Text.setText("      미입력");
						detail2Text.setText("      미입력");
						detail3Text.setText("      미입력");
						detail4Text.setText("      미입력");
						return;
					}

					if(gotobject.size() > 0)
					{							
						// Only the first row is used; storing it in targetProfile before
						// loadDetailTexts runs is needed, because that method reads only the
						// field.
						ParseObject gotData = gotobject.get(0);
						targetProfile = gotData;

						String school = targetProfile.getString("school");
						String smoke = targetProfile.getString("smoke");

						if (school == null) school = "미입력";
						schoolText.setText(school);

						if(smoke == null) smoke = "미입력";
						smokeText.setText(smoke);

						loadDetailTexts();
					}
					else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(View_UserProfileActivity.this); 
						builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog, int which) { 
								dialog.dismiss(); 
								int pid = android.os.Process.myPid();  
								android.os.Process.killProcess(pid); 
							}
						});					
						builder.setCancelable(false);							
						builder.setTitle("확인");
						builder.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_889)");	
						AppConfig.getInstance().showDialogSafely(activity, builder); 				
					}
				}
				else
				{
					// On a query error a non-cancelable dialog appears whose only button ends the
					// whole process through killProcess on its own pid, not just this screen.
					AlertDialog.Builder builder = new AlertDialog.Builder(View_UserProfileActivity.this); 
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
							int pid = android.os.Process.myPid();  
							android.os.Process.killProcess(pid); 
						}
					});					
					builder.setCancelable(false);				
					builder.setTitle("확인");
					builder.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_888)");	
					AppConfig.getInstance().showDialogSafely(activity, builder); 				
				}
			}
		});
	}
    
	/**
	 * Each of detail_1 to detail_4 is formatted with formatDetailList only when it is longer than
	 * 2 characters; for example "ab" or null shows the "not entered" text. An exception stops the
	 * rest, leaving earlier lines already set.
	 */
	public void loadDetailTexts()
	{
		try
		{			
			String detail1 = targetProfile.getString("detail_1");
			if(detail1 != null && detail1.length() > 2)
			{
				detail1Text.setText(formatDetailList(detail1));
			}
			else
			{
				detail1Text.setText("미입력");
			}

			String detail2 = targetProfile.getString("detail_2");
			if(detail2 != null && detail2.length() > 2)
			{
				detail2Text.setText(formatDetailList(detail2));
			}
			else
			{
				detail2Text.setText("미입력");
			}

			String detail3 = targetProfile.getString("detail_3");
			if(detail3 != null && detail3.length() > 2)
			{
				detail3Text.setText(formatDetailList(detail3));
			}
			else
			{
				detail3Text.setText("미입력");
			}
			
			String detail4 = targetProfile.getString("detail_4");
			if(detail4 != null && detail4.length() > 2)
			{
				detail4Text.setText(formatDetailList(detail4));
			}
			else
			{
				detail4Text.setText("미입력");
			}
		}
		catch(Exception e)
		{
			
		}
	}    
    
	/**
	 * Runs only from populateProfile when member_status is not 1. It returns at once if xp_love is
	 * above 0, keeping populateProfile's numbers; otherwise an InstallationId longer than 8
	 * characters is handed to AppConfig.decodeHexValues and the first eight entries replace the
	 * displayed values.
	 */
	public void loadXpValues()
	{
		try {
			// These locals share names with the TextView fields, so the views below have to be
			// reached through this.
			int catValue = 0;
			int dogValue = 0;
			int loveValue = 0;
			int friendValue = 0;
			int flowerValue = 0;
			int luckValue = 0;
			int sunValue = 0;
			int lakeValue = 0;

			int loveXp = targetUser.getInt("xp_love");
			if (loveXp > 0) return;

			String installationId = targetUser.getString("InstallationId");
			if(installationId != null && installationId.length() > 8)
			{
				ArrayList<Integer> xpListLong = AppConfig.getInstance().decodeHexValues(installationId);
				if(xpListLong == null) return;

				// All eight reads happen before any setText, so a list shorter than eight throws
				// into the empty catch before any view changes.
				catValue = xpListLong.get(0);
				dogValue = xpListLong.get(1);
				loveValue = xpListLong.get(2);
				friendValue = xpListLong.get(3);
				flowerValue = xpListLong.get(4);
				luckValue = xpListLong.get(5);
				sunValue = xpListLong.get(6);
				lakeValue = xpListLong.get(7);

				// Values are shown without sign through toAbsString; for example -12 is displayed
				// as "12".
				this.catValue.setText(toAbsString(catValue));
				this.dogValue.setText(toAbsString(dogValue));
				this.loveValue.setText(toAbsString(loveValue));
				this.friendValue.setText(toAbsString(friendValue));
				this.flowerValue.setText(toAbsString(flowerValue));
				this.luckValue.setText(toAbsString(luckValue));
				this.sunValue.setText(toAbsString(sunValue));
				this.lakeValue.setText(toAbsString(lakeValue));
			}
		} catch (Exception e) {}
	}
	
	/**
	 * Fills nickname, age, height, blood type, location, job and XP numbers from targetUser, then
	 * starts up to three image downloads; it returns with nothing filled when targetUser is null.
	 */
	public void populateProfile()
	{
		if(targetUser == null)
		{
			return;
		}
		nicknameText.setText(targetUser.getUsername());
		ageText.setText(Integer.toString(targetUser.getInt("pf_age")));
		heightText.setText(Integer.toString(targetUser.getInt("pf_height")));
		bloodText.setText(targetUser.getString("pf_blood"));

		// Location is the first 2 characters of pf_city plus the first 5 of pf_city_detail; for
		// example "ABCD" and "ABCDEFG" give "AB (ABCDE)", and two null fields give " ()".
		String area = "";
		String detail = "";
		String cityName = targetUser.getString("pf_city");
		if (cityName == null) cityName = "";
		if (cityName.length() >= 2) {
			area = cityName.substring(0, 2); 
		} else {
			area = cityName;
		}
		
		cityName = targetUser.getString("pf_city_detail");
		if (cityName == null) cityName = "";
		if (cityName.length() >= 5) {
			detail = cityName.substring(0, 5); 
		} else {
			detail = cityName;
		}
		cityName = String.format("%s (%s)", area, detail);

		if(cityName != null) cityDetailText.setText(cityName);	

		jobText.setText(targetUser.getString("pf_job"));	

		catValue.setText(Integer.toString(targetUser.getInt("xp_cat")));
		dogValue.setText(Integer.toString(targetUser.getInt("xp_dog")));
		loveValue.setText(Integer.toString(targetUser.getInt("xp_love")));
		friendValue.setText(Integer.toString(targetUser.getInt("xp_friend")));
		flowerValue.setText(Integer.toString(targetUser.getInt("xp_flower")));
		luckValue.setText(Integer.toString(targetUser.getInt("xp_luck")));
		sunValue.setText(Integer.toString(targetUser.getInt("xp_sun")));
		lakeValue.setText(Integer.toString(targetUser.getInt("xp_lake")));

		// Any status other than 1 hands the XP numbers to loadXpValues, which may overwrite what
		// was just set.
		int memberStatus = targetUser.getInt("member_status");		
		if (memberStatus != 1) loadXpValues(); //회원 상태가 1이 아닌 경우 XP 값을 다시 설정한다.

		// The three downloads run on their own and may finish in any order; an exception here,
		// such as a field that is not a ParseFile, skips any image not yet started.
		try
		{
			ParseFile targetFile = ((ParseFile) targetUser.get("imgFile1"));
			if(targetFile != null)
			{
				targetFile.getDataInBackground(new GetDataCallback(){

					@Override
					public void done(byte[] data, ParseException e) 
					{
						if (e == null)
						{
							// The first image is decoded sampled to about 100x100; a 100x100 copy
							// compressed at quality 70 becomes the profile thumbnail, while the
							// decoded bitmap itself goes on picture1Button.
							int imageSize = 100;
							AppConfig appConfig = AppConfig.getInstance();
							Bitmap bm = appConfig.decodeSampledBitmap(data, imageSize, imageSize);															
							if(bm!=null)
							{
								Bitmap thumb = BitmapUtil.scaleBitmap(bm, 100, 100);
								thumb = BitmapUtil.compressBitmap(thumb, 70);

								profileImageButton.setImageBitmap(thumb);
								profileImageButton.setScaleType(ScaleType.CENTER_CROP);

								picture1Button.setImageBitmap(bm);
								picture1Button.setScaleType(ScaleType.CENTER_CROP);
							}
						}	
					}}); 			
			}		
			
			ParseFile targetFile2 = ((ParseFile) targetUser.get("imgFile2"));
			if(targetFile2 != null)
			{
				targetFile2.getDataInBackground(new GetDataCallback(){
					
					@Override
					public void done(byte[] data, ParseException e) 
					{
						if (e == null)
						{
							AppConfig appConfig = AppConfig.getInstance();
							Bitmap bm = appConfig.decodeSampledBitmap(data, 100, 100);														
							if(bm != null)
							{
								picture2Button.setScaleType(ScaleType.CENTER_CROP);
								picture2Button.setImageBitmap(bm);		
							}
						}	
					}});	 			
			}		
			
			ParseFile targetFile3 = ((ParseFile) targetUser.get("imgFile3"));
			if(targetFile3 != null)
			{
				targetFile3.getDataInBackground(new GetDataCallback(){
					
					@Override
					public void done(byte[] data, ParseException e) 
					{
						if (e == null)
						{
							AppConfig appConfig = AppConfig.getInstance();
							Bitmap bm = appConfig.decodeSampledBitmap(data, 100, 100);														
							if(bm != null)
							{
								picture3Button.setImageBitmap(bm);
								picture3Button.setScaleType(ScaleType.CENTER_CROP);
								
								// Only a decoded third image enables taps on picture3Button.
								hasThirdImage = true;
							}
						}	
					}});	 			
			}		
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Splits dataSet on '|' and '*' (each character is a separator and empty pieces are skipped)
	 * and joins the first five pieces with ", "; for example "a|b*c" becomes "a, b, c". Any
	 * exception returns "".
	 */
	public String formatDetailList(String dataSet)
	{
		try
		{
			StringTokenizer st = new StringTokenizer(dataSet, "|*");
			
			int index = 0;
			String result = "";
			while(st.hasMoreTokens())
			{
				if(index == 0)
				{
					String gotName = st.nextToken();
					if(gotName != null && gotName.length() > 0)
					{
						// The first piece starts a new result and each later piece is appended,
						// each followed by ", ".
						result = String.format("%s, ", gotName);
					}
				}	
				else if(index == 1)
				{
					String gotName = st.nextToken();
					if(gotName != null && gotName.length() > 0)
					{
						result = String.format("%s%s, ", result, gotName);
					}			
				}	
				else if(index == 2)
				{
					String gotName = st.nextToken();
					if(gotName != null && gotName.length() > 0)
					{
						result = String.format("%s%s, ", result, gotName);						
					}
				}	
				else if(index == 3)
				{
					String gotName = st.nextToken();
					if(gotName != null && gotName.length() > 0)
					{
						result = String.format("%s%s, ", result, gotName);
					}			
				}
				else if(index == 4)
				{
					String gotName = st.nextToken();
					if(gotName != null && gotName.length() > 0)
					{
						result = String.format("%s%s, ", result, gotName);
					}			
				}		
				
				index++;
			}			

			if(result != null)
			{
				// Removes the last ", " so the list does not end with a separator; an input with
				// no pieces leaves "" unchanged.
				if (result.length() >= 2 && result.substring(result.length() - 2).equals(", "))
				{						
					result = result.substring(0, result.length() -2);
				}
			}
			
			return result;
		}
		catch (Exception e) {

		}
		return "";
	}    
    
    /**
     * Returns the decimal absolute value, e.g. -7 gives "7"; Math.abs leaves Integer.MIN_VALUE
     * negative, so that value still prints with its minus sign.
     */
    public String toAbsString(int value)
    {
    	try {
    		return Integer.toString(Math.abs(value));
		} catch (Exception e) {
			
		}
    	return "0";
    }
    
	/**
	 * Maps ids 1 to 6 to their own names; 7 and 101 keep the initial default, and every other id,
	 * 0 included, falls through to the last name.
	 */
	String getXpTypeName(int nameId)
	{ 
		String name = "인연";
		
		if (nameId == 1) name = "꽃";
		else if(nameId == 2) name = "행운";
		else if(nameId == 3) name = "설렘";
		else if(nameId == 4) name = "사람";
		else if(nameId == 5) name = "친구";
		else if(nameId == 6) name = "별";
		else if(nameId != 7 && nameId != 101) name = "천사";
		
		return name;
	}
	
	/**
	 * Hands the target to the viewer activity through AppConfig's partner user and passes which
	 * picture was tapped (1 to 3) as "iPhoto_select".
	 */
	void openImageViewer(int btnTypeIndex)
	{
		Intent intent = new Intent(this, View_ImagePictureActivity.class);
		AppConfig.getInstance().setPartnerUser(targetUser);
		Bundle basket = new Bundle();
		basket.putInt("iPhoto_select", btnTypeIndex);	
		intent.putExtras(basket);							
		startActivity(intent);  
	}
    
	/**
	 * Dispatches by view id; each picture branch repeats the same approval check and payment flow
	 * and differs only in the index it opens and, for picture 3, the hasThirdImage guard.
	 */
	@Override
	public void onClick(View view) 
	{
		if (view.getId() == R.id.ctrl_btn_block)
		{
			// Position 0 blocks and 1 reports; the third entry only closes the list, since no
			// branch handles index 2.
			String[] addType = {"차단","신고(확인)","취소"};
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.drawable.style_layout_dropdown_01, addType);

			new AlertDialog.Builder(this).setTitle(null).setAdapter(adapter, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {

					
					dialog.dismiss();					

					if(which == 0)
					{
						AlertDialog.Builder blockBuilder = new AlertDialog.Builder(View_UserProfileActivity.this); 
						blockBuilder.setPositiveButton("차단", new DialogInterface.OnClickListener() {	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								
								//차단 목록에 추가한다.
								AppConfig appConfig = AppConfig.getInstance();	
								// Blocking goes through AppConfig.ensureRecord with the target's
								// username; the confirmation dialog is built right after that call
								// returns.
								appConfig.ensureRecord(targetUser.getUsername(), activity, View_UserProfileActivity.this);
								
								AlertDialog.Builder builder = new AlertDialog.Builder(View_UserProfileActivity.this); 
								builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {	
									@Override
									public void onClick(DialogInterface dialog, int which) { 
										dialog.dismiss();
									}
								});						
								builder.setCancelable(true);						
								builder.setTitle("확인");
								builder.setMessage(String.format("%s님을 차단하였습니다.", targetUser.getUsername())); 	
								AppConfig.getInstance().showDialogSafely(activity, builder);
							}
						}).setNegativeButton("취소", new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						blockBuilder.setTitle("차단");
						blockBuilder.setMessage("차단된 이성은 앞으로 서로에게 소개가 되지 않습니다.\n\n선택된 상대방을 차단하시겠습니까?");
						AppConfig.getInstance().showDialogSafely(activity, blockBuilder); 
					}
					else if(which == 1)
					{
						// 신고하기를 눌렀을 경우, 이미 신고한 내역이 있는 경우
						// 현재 신고의 상태를 보여준다.
						ParseUser loginUser = ParseUser.getCurrentUser();
						
					    // Looks for an earlier report from this viewer about this target in the
					    // class named by AppConfig's hint; if one is found its reason and detail
					    // are shown, and if none is found or the query fails the report screen
					    // opens with the target set in AppConfig.
					    ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().hint);
					    query.whereEqualTo("reporter_name", loginUser.getUsername());
					    query.whereEqualTo("target_name", targetUser.getUsername());

					    query.findInBackground(new FindCallback<ParseObject>() {
					        public void done(List<ParseObject> scoreList, ParseException e) {
					            if (e == null) {
					                // The query was successful.
					            	
					          		if(scoreList != null && scoreList.size() > 0)
					        		{
					                    ParseObject object = scoreList.get(0);

					                    String message = String.format("%s 회원은 이미 신고처리 되었습니다.\n\n신고사유: %s\n신고내용: %s\n", targetUser.getUsername(),object.getString("reason"),object.getString("detail"));
					                    
					        			AlertDialog.Builder builder = new AlertDialog.Builder(context); 
					        			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
					        				@Override
					        				public void onClick(DialogInterface dialog, int whatPressed) { 
					        					dialog.dismiss();
					        				}
					        			});
					        			
					        			builder.setCancelable(false);
					        			
					        			builder.setTitle("확인");
					        			builder.setMessage(message);
					        			AppConfig.getInstance().showDialogSafely(activity, builder);
					        		}
					          		else
					          		{
					                    ParseObject pObject = new ParseObject(AppConfig.getInstance().hint);
					                	Intent intent = new Intent(activity, View_UserReportActivity.class);
					                    Bundle basket = new Bundle();
					                    intent.putExtras(basket);
					                    AppConfig.getInstance().setTargetUser(targetUser);
					                    activity.startActivity(intent);
					          		}
					            } else {
					                // Something is wrong
	                    			ParseObject pObject = new ParseObject(AppConfig.getInstance().hint);
	                            	Intent intent = new Intent(activity, View_UserReportActivity.class);
	                            	Bundle basket = new Bundle();
	                            	intent.putExtras(basket);
	                            	AppConfig.getInstance().setTargetUser(targetUser);
	                            	activity.startActivity(intent);
	          		    }
					        }
					    });
					}
				}
			}).create().show();
		}
		else if (view.getId() == R.id.ctrl_btn_picture1) 
		{
			// A viewer whose member_status is 0 is still pending approval: a dialog chosen by
			// their pf_gender is shown and the album is not opened.
			ParseObject object = ParseUser.getCurrentUser();
			
			boolean mustReturn = false;
			int memberState = object.getInt("member_status");
			if (memberState == 0)
			{
				mustReturn = true;
			}
			
			if (mustReturn == true)
			{
				AlertDialog.Builder b = new AlertDialog.Builder(this); 
				
				if (object.getInt("pf_gender") == 1)
				{
					b.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int whichButton) { 
							dialog.dismiss();
						}
					});
					b.setCancelable(true);
					b.setTitle("체험버전 안내");
					b.setMessage("회원님은 현재 가입승인 대기중 입니다.\n승인이 완료되면 어플 이용이 가능합니다.\n\n빠른 승인을 위해서는 [환경설정] -> [프로필 보기] 에서 사진 및 소개를 기준에 맞게 잘 작성하셨는지 반드시 확인해 주시기 바랍니다.");	
					AppConfig.getInstance().showDialogSafely(activity, b);
				}
				else
				{
					b.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int whichButton) { 
							dialog.dismiss();
						}
					});
					b.setCancelable(true);					
					b.setTitle("조금만 기다려주세요.");
					b.setMessage("회원님은 현재 가입승인 대기중 입니다.\n가입이 완료되면 모든 기능 이용이 가능합니다.\n\n회원님께서 최대한 빠르게 심사가 완료 될 수 있도록 최선을 다하겠습니다.");
					AppConfig.getInstance().showDialogSafely(activity, b);
				}
				return;
			}

			// The key is "preview_album_" plus the target's username and is shared by all three
			// picture buttons, so one payment unlocks every photo of that target on this device.
			String keyValue = String.format("preview_album_%s", targetUser.getUsername());
			SharedPreferences sp = this.getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE);
			String data1 = sp.getString(keyValue, "");
			
			// Example: with the flag stored as "YES" the album opens for free; without it, steps
			// 0, 1 and 6 ask for payment while steps 2 to 5 open for free.
			boolean mustPay = true;			
			if(data1 != null && data1.equals("YES")) mustPay = false;
			if(mustPay)
			{
				//2단계 미만이거나 6단계인 경우 하트를 소모한다.
				if (loungeStep < 2 || loungeStep == 6) mustPay = true;
				else mustPay = false;
			}			

			if(mustPay == true)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(View_UserProfileActivity.this); 
		        	
				builder.setPositiveButton("앨범 미리보기", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int whichButton) { 
						dialog.dismiss();
							
					     // Hearts are re-read from the current user when the button is pressed;
					     // with fewer than heartCost a shortage dialog is shown, and with
					     // heartCost 0 this check always passes.
					     ParseObject object = ParseUser.getCurrentUser();
						 int currentHeart = object.getInt("store_heart");
						 if(currentHeart < heartCost)
						 {							
					        AlertDialog.Builder b = new AlertDialog.Builder(activity); 
					        b.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
					          @Override
					          public void onClick(DialogInterface dialog, int whichButton) { 
					              dialog.dismiss();
					          }
					        });
					        b.setTitle("확인");
					        b.setMessage(String.format("앨범 미리보기를 위한 하트가 부족합니다!\n( 하트 %d개 필요 )", heartCost));
					        AppConfig.getInstance().showDialogSafely(activity, b); 
				         }
				         else
				         {
				         	//멤버정보 차감
				            object.increment("store_heart", -(heartCost));
				            object.increment("store_heart_use", heartCost);
				            object.saveInBackground();
				             
				            String purchaseTarget = String.format("%s", targetUser.getUsername());
				            AppConfig.getInstance().logPurchaseDelayed("앨범보기", purchaseTarget, heartCost, 1);

				            // Writing "YES" here is what lets later taps on any picture of this
				            // target skip the charge.
				            String keyName = String.format("preview_album_%s", targetUser.getUsername());								
				            SharedPreferences prefs = getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE); 
				            SharedPreferences.Editor editor = prefs.edit();
				            editor.putString(keyName, "YES");
				            editor.commit();
				             
				            openImageViewer(1);
				         }
					}
				})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});		    	
				builder.setTitle("확인");

				// The default message explains that steps 0 and 1 cannot preview for free; step 6
				// gets a shorter message with the same cost.
				String messageMent = String.format("0단계,1단계 에서는 앨범을 미리볼 수 없습니다. \n\n하트를 소모하여 앨범을 미리 보시겠습니까?\n\n( 하트 %d개 소모 )", heartCost);
				if(loungeStep == 6) messageMent = String.format("하트를 소모하여 앨범을 미리 보시겠습니까?\n\n( 하트 %d개 소모 )", heartCost);
				
				builder.setMessage(messageMent);
				AppConfig.getInstance().showDialogSafely(activity, builder); 
			}
			else
			{
				openImageViewer(1);
			}
		}
		else if(view.getId() == R.id.ctrl_btn_picture2) 
		{
			// Same approval check and payment flow as picture 1, but it opens the viewer at index
			// 2.
			ParseObject object = ParseUser.getCurrentUser();			
			
			boolean mustReturn = false;
			int memberState = object.getInt("member_status");
			if (memberState == 0)
			{
				mustReturn = true;
			}
			
			if (mustReturn == true)
			{
				AlertDialog.Builder b = new AlertDialog.Builder(this); 
				
				if (object.getInt("pf_gender") == 1)
				{
					b.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int whichButton) { 
							dialog.dismiss();
						}
					});
					b.setCancelable(true);
					b.setTitle("체험버전 안내");
					b.setMessage("회원님은 현재 가입승인 대기중 입니다.\n승인이 완료되면 어플 이용이 가능합니다.\n\n빠른 승인을 위해서는 [환경설정] -> [프로필 보기] 에서 사진 및 소개를 기준에 맞게 잘 작성하셨는지 반드시 확인해 주시기 바랍니다.");	
					AppConfig.getInstance().showDialogSafely(activity, b);
				}
				else
				{
					b.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int whichButton) { 
							dialog.dismiss();
						}
					});
					b.setCancelable(true);					
					b.setTitle("조금만 기다려주세요.");
					b.setMessage("회원님은 현재 가입승인 대기중 입니다.\n가입이 완료되면 모든 기능 이용이 가능합니다.\n\n회원님께서 최대한 빠르게 심사가 완료 될 수 있도록 최선을 다하겠습니다.");
					AppConfig.getInstance().showDialogSafely(activity, b);
				}
					return;
			}

			String keyValue = String.format("preview_album_%s", targetUser.getUsername());
			SharedPreferences sp = this.getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE);
			String data1 = sp.getString(keyValue, "");
			
			boolean mustPay = true;			
			if(data1 != null && data1.equals("YES")) mustPay = false;
			if(mustPay)
			{
				//2단계 미만이거나 6단계인 경우 하트를 소모한다.
				if (loungeStep < 2 || loungeStep == 6) mustPay = true;
				else mustPay = false;
			} 			
			
			if(mustPay == true)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(View_UserProfileActivity.this); 
	        	
				builder.setPositiveButton("앨범 미리보기", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int whichButton) { 
						dialog.dismiss();
							
					     ParseObject object = ParseUser.getCurrentUser();
						 int currentHeart = object.getInt("store_heart");
						 if(currentHeart < heartCost)
						 {							
					        AlertDialog.Builder b = new AlertDialog.Builder(activity); 
					        b.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
					          @Override
					          public void onClick(DialogInterface dialog, int whichButton) { 
					              dialog.dismiss();
					          }
					        });
					        b.setTitle("확인");
					        b.setMessage(String.format("앨범 미리보기를 위한 하트가 부족합니다!\n( 하트 %d개 필요 )", heartCost));
		        			AppConfig.getInstance().showDialogSafely(activity, b);
				         }
				         else
				         {
				            object.increment("store_heart", -(heartCost));
				            object.increment("store_heart_use", heartCost);
				            object.saveInBackground();
				             
				            String purchaseTarget = String.format("%s", targetUser.getUsername());
				            AppConfig.getInstance().logPurchaseDelayed("앨범보기", purchaseTarget, heartCost, 1);
				            
				            String keyName = String.format("preview_album_%s", targetUser.getUsername());								
				            SharedPreferences prefs = getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE); 
				            SharedPreferences.Editor editor = prefs.edit();
				            editor.putString(keyName, "YES");
				            editor.commit();
				             
				            openImageViewer(2);
				         }
					}
				})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});		    	
				builder.setTitle("확인");

				String messageMent = String.format("0단계,1단계 에서는 앨범을 미리볼 수 없습니다. \n\n하트를 소모하여 앨범을 미리 보시겠습니까?\n\n( 하트 %d개 소모 )", heartCost);
				if(loungeStep == 6) messageMent = String.format("하트를 소모하여 앨범을 미리 보시겠습니까?\n\n( 하트 %d개 소모 )", heartCost);
				
				builder.setMessage(messageMent);
				AppConfig.getInstance().showDialogSafely(activity, builder); 
			}
			else
			{
				openImageViewer(2);
			}
		}
		else if(view.getId() == R.id.ctrl_btn_picture3) 
		{
			// Ignored until the third image has decoded, so no charge can be made for a missing
			// photo.
			if(hasThirdImage == false) return;
			
			// From here on the flow matches picture 1, with the viewer opened at index 3.
			ParseObject object = ParseUser.getCurrentUser();			
			
			boolean mustReturn = false;
			int memberState = object.getInt("member_status");
			if (memberState == 0)
			{
				mustReturn = true;
			}
			
			if (mustReturn == true)
			{
				AlertDialog.Builder b = new AlertDialog.Builder(this); 
				
				if (object.getInt("pf_gender") == 1)
				{
					b.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int whichButton) { 
							dialog.dismiss();
						}
					});
					b.setCancelable(true);
					b.setTitle("체험버전 안내");
					b.setMessage("회원님은 현재 가입승인 대기중 입니다.\n승인이 완료되면 어플 이용이 가능합니다.\n\n빠른 승인을 위해서는 [환경설정] -> [프로필 보기] 에서 사진 및 소개를 기준에 맞게 잘 작성하셨는지 반드시 확인해 주시기 바랍니다.");	
					AppConfig.getInstance().showDialogSafely(activity, b);
				}
				else
				{
					b.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
						@Override
						public void onClick(DialogInterface dialog, int whichButton) { 
							dialog.dismiss();
						}
					});
					b.setCancelable(true);					
					b.setTitle("조금만 기다려주세요.");
					b.setMessage("회원님은 현재 가입승인 대기중 입니다.\n가입이 완료되면 모든 기능 이용이 가능합니다.\n\n회원님께서 최대한 빠르게 심사가 완료 될 수 있도록 최선을 다하겠습니다.");
					AppConfig.getInstance().showDialogSafely(activity, b);
				}
				return;
			}

			String keyValue = String.format("preview_album_%s", targetUser.getUsername());
			SharedPreferences sp = this.getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE);
			String data1 = sp.getString(keyValue, "");
			
			boolean mustPay = true;			
			if(data1 != null && data1.equals("YES")) mustPay = false;
			if(mustPay)
			{
				//2단계 미만이거나 6단계인 경우 하트를 소모한다.
				if (loungeStep < 2 || loungeStep == 6) mustPay = true;
				else mustPay = false;
			} 			
			
			if(mustPay == true)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(View_UserProfileActivity.this); 
	        	
				builder.setPositiveButton("앨범 미리보기", new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int whichButton) { 
						dialog.dismiss();
							
					     ParseObject object = ParseUser.getCurrentUser();
						 int currentHeart = object.getInt("store_heart");
						 if(currentHeart < heartCost)
						 {							
					        AlertDialog.Builder b = new AlertDialog.Builder(activity); 
					        b.setPositiveButton("확인", new DialogInterface.OnClickListener() {				
					          @Override
					          public void onClick(DialogInterface dialog, int whichButton) { 
					              dialog.dismiss();
					          }
					        });
					        b.setTitle("확인");
					        b.setMessage(String.format("앨범 미리보기를 위한 하트가 부족합니다!\n( 하트 %d개 필요 )", heartCost));
				        	AppConfig.getInstance().showDialogSafely(activity, b);
				         }
				         else
				         {
				            object.increment("store_heart", -(heartCost));
				            object.increment("store_heart_use", heartCost);
				            object.saveInBackground();
				             
				            String purchaseTarget = String.format("%s", targetUser.getUsername());
				            AppConfig.getInstance().logPurchaseDelayed("앨범보기", purchaseTarget, heartCost, 1);
				            
				            String keyName = String.format("preview_album_%s", targetUser.getUsername());								
				            SharedPreferences prefs = getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE); 
				            SharedPreferences.Editor editor = prefs.edit();
				            editor.putString(keyName, "YES");
				            editor.commit();
				             
				            openImageViewer(3);
				         }
					}
				})
				.setNegativeButton("취소", new DialogInterface.OnClickListener() {							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});		    	
				builder.setTitle("확인");
				
				String messageMent = String.format("0단계,1단계 에서는 앨범을 미리볼 수 없습니다. \n\n하트를 소모하여 앨범을 미리 보시겠습니까?\n\n( 하트 %d개 소모 )", heartCost);
				if(loungeStep == 6) messageMent = String.format("하트를 소모하여 앨범을 미리 보시겠습니까?\n\n( 하트 %d개 소모 )", heartCost);
				
				builder.setMessage(messageMent);
				AppConfig.getInstance().showDialogSafely(activity, builder); 
			}
			else
			{
				openImageViewer(3);
			}			
		}
		else if(view.getId() == R.id.ctrl_btn_friend_request)
		{
	    	// The target is passed as partner user with popup type 0; FLAG_ACTIVITY_NO_HISTORY
	    	// keeps the request screen off the back stack, and finish closes this profile, so
	    	// going back from the request screen skips both.
	    	Intent intent = new Intent(this, View_FriendRequestActivity.class);    	   	    	
	    	AppConfig.getInstance().setPartnerUser(targetUser);
	    	Bundle basket = new Bundle();
	    	basket.putInt("iPopupType", 0);
	    	intent.putExtras(basket);        
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);				
			startActivity(intent);				
			finish();
		}
	}
}
