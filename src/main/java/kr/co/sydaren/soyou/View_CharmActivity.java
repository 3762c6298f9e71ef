/*
 * Runs a card-style rating screen where the signed-in user rates a batch of other members one at a
 * time as hate (-1), neutral (0) or like (1), then applies the batch's effects on the server.
 * onCreate sets limits by gender and calls loadCandidates, which gathers usernames to exclude and
 * hands off to refreshCandidates; that either resumes a partly rated batch in
 * AppConfig.pendingRecords or calls fetchCandidates to query a new one. Each record in that shared
 * list holds charm_value 999 until it is rated. A rating button starts showNextCard, which fills
 * the hidden ViewFlipper child; scheduleFlip and flipToNext then turn the card, and recordCharm
 * writes the value into the first pending record. After the last record is written, submitCharms
 * checks the batch, updates the rated members' counters, stores their usernames so later fetches
 * skip them, and starts the next fetch.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class View_CharmActivity extends Activity implements OnClickListener {
    
	// Button
    ImageButton backButton;
    /**
     * These three are disabled while a card is being turned and re-enabled by showCandidate's
     * lookup callback, refreshCandidates or recordCharm, so one press records exactly one rating.
     */
    ImageButton hateButton, normalButton, likeButton;
    ImageButton giveButton, sendButton;
    ImageButton firstImageButton, secondImageButton;
    ImageView firstMask, secondMask;
    
    /**
     * Rating chosen by the last button press: -1 hate, 0 neutral, 1 like. recordCharm copies it
     * into the first pending record and saveCharmRecord stores it, so it must be set before
     * showNextCard starts the flip chain.
     */
    int charmValue;
    
    /**
     * Labels of flipper child 0; the *2 labels below belong to child 1. Code picks a pair with
     * flipper.getDisplayedChild(): the shown child for the current card, the other child for the
     * card about to slide in.
     */
    TextView infoLabel1, jobLabel1;
    TextView infoLabel2, jobLabel2;
    /**
     * Shows "remaining / batch size" for the current batch.
     */
    TextView remainCountLabel;

    // UI 변수
    Activity activity;
    private ProgressDialog waitDialog;
    private ProgressDialog loadingDialog;
    ViewFlipper flipper;
    
    /**
     * Polled every 50 ms by the thread that setLoading(true) starts; volatile so that thread sees
     * the false written by setLoading(false) from another thread.
     */
    private volatile boolean isLoading = false;

    /**
     * Set in onCreate by gender. dailyLimit caps completed batches (checked against the
     * charm_count preference) and maxLimit = dailyLimit * batchSize caps single ratings (checked
     * against charm_max_limit). Gender 1 gets 2, 20 and 40; anyone else gets 7, 24 and 168.
     */
    int maxLimit, dailyLimit;
    /**
     * Rows requested per fetch; refreshCandidates resumes a stored batch only when its size equals
     * this value.
     */
    int batchSize;
    
    /**
     * User opened by a tap on a profile image. showCandidate sets it to the shown card's user, and
     * showNextCard moves it to the next card's user before the flip runs.
     */
    ParseUser selectedUser = null;
    /**
     * Shared countdown for two async fan-outs: the per-row user lookups in fetchCandidates and the
     * per-row saves in submitCharms. Whichever callback brings it to zero runs the next step, so
     * the two fan-outs must not overlap.
     */
    int pendingCount;

    /**
     * Writes one rating row (rater, target, value) to the class named by AppConfig's buttonText,
     * in the background and with no callback. The value comes from the charmValue field, not from
     * the item, so this must run while charmValue still holds the rating just applied, as it does
     * in recordCharm.
     */
    public void saveCharmRecord(HashMap<String, Object> item) {
        ParseUser profile = ParseUser.getCurrentUser();
        ParseUser targetUser = (ParseUser) item.get("target_id");
        ParseObject charmRecord = new ParseObject(AppConfig.getInstance().buttonText);
        charmRecord.put("username", profile.getUsername());
        charmRecord.put("target_name", targetUser.getUsername());
        charmRecord.put("charm_value", this.charmValue);
        charmRecord.saveInBackground();
    }

    /**
     * Reads the locally stored list of usernames already rated. Returns null when nothing has been
     * saved under charm_history, and callers treat that as an empty history.
     */
    public ArrayList<String> loadHistory() {
        HashMap<String, Object> historyData = AppConfig.getInstance().loadMap("charm_history", this.activity);
        return historyData != null ? (ArrayList) historyData.get("ar_history") : null;
    }
    
    /**
     * Runs once every record of a batch is rated. It counts the ratings and rejects the batch as
     * too one-sided unless at least four records are not likes, at least four are not hates and at
     * least three are not neutral. An accepted batch updates every rated member's counters on the
     * server, adds their usernames to the history and, for a rater of gender 2, grants a heart
     * reward. A rejected batch only shows a notice, and both paths start a new fetch.
     */
    public void submitCharms() {
        // Counts submitted batches; tryUseCharm refuses further ratings once this reaches
        // dailyLimit. It is raised before the consistency check, so a rejected batch counts as
        // well.
        SharedPreferences prefs = activity.getSharedPreferences("charm_count", Context.MODE_PRIVATE);
        int useCnt = prefs.getInt("charm_count", 0);

        useCnt = useCnt + 1;

        // commit writes synchronously, so the new count is stored before tryUseCharm reads it
        // again.
        Editor editor = activity.getSharedPreferences("charm_count", Context.MODE_PRIVATE).edit();
        editor.putInt("charm_count", useCnt);
        editor.commit();

        int likeCount = 0;
        int hateCount = 0;
        int neutralCount = 0;

        Iterator<HashMap<String, Object>> iterator = AppConfig.getInstance().pendingRecords.iterator();
        while (iterator.hasNext()) {
            HashMap<String, Object> item = iterator.next();
            // Any value other than 1 or -1 counts as neutral. recordCharm calls this only after
            // the last record has been rated, so no 999 should remain.
            int charm = (int) item.get("charm_value");
            if (charm == 1) {
                likeCount++;
            } else if (charm == -1) {
                hateCount++;
            } else {
                neutralCount++;
            }
        }

        ParseUser parseUser = ParseUser.getCurrentUser();
        int batchUserGender = parseUser.getInt("pf_gender");
        // Heart reward: 0 for a gender-1 rater, 2 for anyone else. It is granted below only when
        // the rater's gender is 2.
        int size = batchUserGender == 1 ? 0 : 2;

        // Worked example with 24 records: the batch passes only with at most 20 likes, at most 20
        // hates and at most 21 neutrals, so 22 likes fail it. With 20 records the bounds are 16,
        // 16 and 17.
        if (likeCount <= (AppConfig.getInstance().pendingRecords.size() - 4) && 
        		hateCount <= (AppConfig.getInstance().pendingRecords.size() - 4) && 
        		neutralCount <= (AppConfig.getInstance().pendingRecords.size() - 3)) {
        	
            // Collects the rated usernames in batch order for saveHistory.
            ArrayList<String> usernameList = new ArrayList<String>();
            // Arms the save countdown. Each save callback below decrements it, and the last one
            // disables the rating buttons and starts the next fetch 200 ms later. The callback
            // ignores its error argument, so a failed save still counts down.
            this.pendingCount = AppConfig.getInstance().pendingRecords.size();

            Iterator<HashMap<String, Object>> iterator2 = AppConfig.getInstance().pendingRecords.iterator();
            while (iterator2.hasNext()) {
                HashMap<String, Object> item2 = iterator2.next();
                int charmVal = (int) item2.get("charm_value");
                
                // object_id holds the row returned by the fetch query and target_id the matching
                // user. The counters are changed on the row, not on the user object.
                ParseObject userData = (ParseObject)item2.get("object_id");
                usernameList.add(userData.getString("username"));
                
                ParseUser targetUser = (ParseUser) item2.get("target_id");
                int gender = targetUser.getInt("pf_gender");
                
                int mst = userData.getInt("member_status");
                
                // 여자
                if (gender == 2 && (mst == 10 || mst == 0)) {
                	int pf_help = userData.getInt("pf_help");
                	
                	// 러브
                	if (charmVal == 1) {
                		if (pf_help < 2) {
                			userData.increment("pf_help", 1);
                		}
                	} else if (charmVal == -1) {
                		if (pf_help > -2) {
                			userData.increment("pf_help", -1);
                		}
                	}
                } else {
                    // Gender-1 targets: a like adds 2 to charm_cnt, a neutral adds 1, and a hate
                    // subtracts 1 and also adds 1 to lounge_count. All other targets have
                    // charm_cnt changed by the rating itself (-1 or +1) and nothing for a neutral.
                    if (gender == 1) {
                    	int lovePoint = 1;
                    	if (charmVal == -1) {
                    		userData.increment("lounge_count", 1);
                    		lovePoint = -1;
                    	} else if (charmVal == 1) {
                    		lovePoint = 2;
                    	}
                        userData.increment("charm_cnt", lovePoint);
                    } else if (charmVal != 0) {
                        userData.increment("charm_cnt", charmVal);
                    }
                }
                
        		// Every rated row gets one more rating in both charm_sum and charm_total,
        		// whichever branch ran. fetchCandidates sorts on charm_total ascending, so rows
        		// with fewer ratings come up first.
        		userData.increment("charm_sum", 1);
        		userData.increment("charm_total", 1);
                
                userData.saveInBackground(new SaveCallback() {
                    public void done(ParseException e) {
                    	if (--View_CharmActivity.this.pendingCount == 0) {
                    		likeButton.setEnabled(false);
                    		hateButton.setEnabled(false);
                    		normalButton.setEnabled(false);

                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    View_CharmActivity.this.fetchCandidates();
                                }
                            }, 200);
 
                    	}
                    }
                });
            }
            
            // The usernames are stored locally right after the saves start, without waiting for
            // them, and fetchCandidates then excludes these names.
            this.saveHistory(usernameList);
            
            // size is 2 here. Both heart counters receive it, and the grant is logged as a
            // negative amount.
            if (batchUserGender == 2) {
            	// 하트 보상
            	parseUser.increment("store_heart", size);
            	parseUser.increment("store_heart_bonus", size);
            	parseUser.saveInBackground();
            	
                 // 내역 추가.
            	AppConfig.getInstance().logPurchaseDelayed("매력평가", "", -size, 1);

            	String strMessage = String.format("매력평가 보상으로 하트 %d개를 지급받았습니다.", size);

            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

            	    @Override
            	    public void onClick(DialogInterface dialog, int which) {
            	    	dialog.dismiss();
            	    }
            	});

            	builder.setTitle("확인");
            	builder.setMessage(strMessage);
            	AppConfig.getInstance().showDialogSafely(this, builder);
            } 
            
        } else {

            // Rejected batch: nothing is written for the rated members and their names are not
            // added to the history, so they can be fetched again. Only the message wording differs
            // by gender.
            String strMessage = "";
            
            if (batchUserGender == 1) {
                strMessage = String.format("회원님의 매력평가가 다른 유저들의 평가와 차이가 많이 날 경우 회원님의 평가는 반영되지 않습니다.\n\n매력평가를 조금 더 정확하게 해주시기 바랍니다.", new Object[0]);
            	
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                });
                builder.setTitle("매력평가 실패!");
                builder.setMessage(strMessage);
                
                AppConfig.getInstance().showDialogSafely(this, builder);
            } else {
                strMessage = String.format("회원님의 매력평가가 다른 유저들의 평가와 차이가 많이 날 경우 평가가 적용되지 않으며 하트가 지급되지 않습니다.\n\n매력평가를 조금 더 정확하게 해주시고 하트 보상을 지급받아보세요.", new Object[0]);
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                });
                builder.setTitle("보상 지급 실패!");
                builder.setMessage(strMessage);
                
                AppConfig.getInstance().showDialogSafely(this, builder);
            }

            // The buttons stay disabled until the next batch is shown; the new fetch is delayed by
            // 100 ms.
            this.likeButton.setEnabled(false);
            this.hateButton.setEnabled(false);
            this.normalButton.setEnabled(false);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    View_CharmActivity.this.fetchCandidates();
                }
            }, 100);
        }
    }

    /**
     * Shows the first pending record (charm_value 999) on the flipper child now displayed, then
     * stops. It does nothing when no record is pending or no user is signed in. The age and height
     * line is set at once; the job line and the re-enabling of the rating buttons wait for the
     * school lookup, and the photo loads on its own. The record's user also becomes selectedUser.
     */
    public void showCandidate() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            return;
        }

        Iterator<HashMap<String, Object>> it = AppConfig.getInstance().pendingRecords.iterator();
        while (it.hasNext()) {
            HashMap<String, Object> item = it.next();
            
            int wait = (Integer)item.get("charm_value");
            if (wait != 999) {
            	continue;
            }
            
            ParseUser targetUser = (ParseUser) item.get("target_id");

            String profileInfo = String.format("%s | %d세 | %dcm", targetUser.getUsername(), targetUser.getInt("pf_age"), targetUser.getInt("pf_height"));

            TextView firstLabel;
            // Child 0 uses the *1 views and child 1 the *2 views. The same rule picks the job
            // label and the image button in the callbacks below.
            if (this.flipper.getDisplayedChild() == 0) {
                firstLabel = this.infoLabel1;
            } else {
                firstLabel = this.infoLabel2;
            }
            firstLabel.setText(profileInfo);

            // Looks up the target in the table named by AppConfig's avatarUrl. When its first
            // match has a school, the job line reads "job, school"; any other outcome, a query
            // error included, shows the job alone.
            ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().avatarUrl);
            query.whereEqualTo("username", targetUser.getUsername());
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> results, ParseException error) {
                    if (error == null) {
                        currentUser.getInt("pf_gender");
                        if (results.size() > 0) {
                            String school = (String) results.get(0).get("school");
                            if (school != null) {
                                String schoolInfo = String.format("%s, %s", targetUser.getString("pf_job"), school);
                                TextView label = flipper.getDisplayedChild() == 0 ? jobLabel1 : jobLabel2;
                                label.setText(schoolInfo);
                            } else {
                                TextView label = flipper.getDisplayedChild() == 0 ? jobLabel1 : jobLabel2;
                                label.setText(targetUser.getString("pf_job"));
                            }
                        } else {
                            TextView label = flipper.getDisplayedChild() == 0 ? jobLabel1 : jobLabel2;
                            label.setText(targetUser.getString("pf_job"));
                        }
                    } else {
                        TextView label = flipper.getDisplayedChild() == 0 ? jobLabel1 : jobLabel2;
                        label.setText(targetUser.getString("pf_job"));
                    }
                    
                    // The rating buttons are re-enabled only here, after the lookup has finished
                    // in either case, so no rating can start before this card's details have been
                    // handled.
                    likeButton.setEnabled(true);
                    hateButton.setEnabled(true);
                    normalButton.setEnabled(true);
                }
            });

            // The photo is decoded to a sample near 300×300. A failed download or decode leaves
            // the previous image on the button.
            ParseFile imageFile = (ParseFile) ((ParseUser) item.get("target_id")).get("imgFile1");
            if (imageFile != null) {
                imageFile.getDataInBackground(new GetDataCallback() {
                    @Override
                    public void done(byte[] data, ParseException e) {
                        if (e == null) {
                            Bitmap bitmap = AppConfig.getInstance().decodeSampledBitmap(data, 300, 300);
                            if (bitmap != null) {
                            	ImageButton imgButton = flipper.getDisplayedChild() == 0 ? firstImageButton : secondImageButton;
                            	imgButton.setImageBitmap(bitmap);
                            }
                        }
                    }
                });
            }
            
            selectedUser = targetUser;
            break;
        }
    }

    /**
     * Appends the given usernames to the stored history and creates the history on first use; a
     * null argument leaves the store unchanged. The old list goes through trimHistory before the
     * new names are added, so the cap applies to the old entries only. For example, 1500 stored
     * names for gender 1 are kept as they are and grow to 1520 after a batch of 20.
     */
    public void saveHistory(ArrayList<String> arSaveHistory) {
        if (arSaveHistory == null) {
            return;
        }

        ArrayList<String> arHistory = this.loadHistory();
        if (arHistory == null) {
            HashMap<String, Object> saveMap = new HashMap<String, Object>();
            saveMap.put("ar_history", arSaveHistory);
            AppConfig.getInstance().saveMap(saveMap, "charm_history", activity);
        } else {
            ArrayList<String> history3 = this.trimHistory(arHistory);
            ArrayList<String> mergedHistory = new ArrayList<String>();
            mergedHistory.addAll(history3);
            mergedHistory.addAll(arSaveHistory);
            
            HashMap<String, Object> saveMap = new HashMap<String, Object>();
            saveMap.put("ar_history", mergedHistory);
            AppConfig.getInstance().saveMap(saveMap, "charm_history", this.activity);
        }
    }

    /**
     * Called on every rating press. It returns false and changes nothing when the batch counter
     * charm_count has reached dailyLimit or the per-rating counter charm_max_limit is above
     * maxLimit + 1. Otherwise it raises charm_max_limit, commits synchronously and returns true.
     * Example for gender 1: maxLimit is 40, so stored values 0 through 41 pass and at most 42
     * ratings are counted.
     */
    public boolean tryUseCharm() {
        SharedPreferences prefs = activity.getSharedPreferences("charm_count", Context.MODE_PRIVATE);
        
        if (prefs.getInt("charm_count", 0) >= this.dailyLimit) {
            return false;
        }

        prefs = activity.getSharedPreferences("charm_max_limit", Context.MODE_PRIVATE);
        int mutchCnt = prefs.getInt("charm_max_limit", 0);
        
        if (mutchCnt > (this.maxLimit + 1)) {
            return false;
        }
        
        mutchCnt += 1;

        prefs = activity.getSharedPreferences("charm_max_limit", Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor.putInt("charm_max_limit", mutchCnt);
        editor.commit();

        return true;
    }
    
    /**
     * Opens the profile screen for selectedUser. The user is handed over through
     * AppConfig.setTargetUser, not in the intent. Nothing happens before a card has been shown.
     */
    public void openUserProfile() {
        if (this.selectedUser != null) {

            Intent intent = new Intent(this, View_UserProfileActivity.class);
            Bundle extras = new Bundle();
            extras.putInt("iLounge_step", 5);
            extras.putInt("is_hide_friend_request", 0);
            extras.putBoolean("bDetailUser", false);
            extras.putBoolean("is_xp_hide", false);
            intent.putExtras(extras);
            
            AppConfig.getInstance().setTargetUser(selectedUser);

            startActivity(intent);
        }
    }
    
    /**
     * Returns a width × height bitmap filled with one colour. showNextCard uses a white 300×300
     * one to blank the incoming card when no record follows.
     */
    public Bitmap createColorBitmap(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(0, 0, width, height, paint);
        return bitmap;
    }
    
    /**
     * First step after onCreate. It rebuilds AppConfig.recentSearches from the relation table: a
     * gender-1 user is matched in column m and collects the w names of those rows, and any other
     * user is matched in w and collects the m names. fetchCandidates later excludes these names.
     * Success continues with refreshCandidates; a failure shows a dialog whose confirm button ends
     * the process.
     */
    public void loadCandidates() {

    	AppConfig.getInstance().recentSearches.clear();

        final ParseUser currentUser = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().relationTable);

        if (currentUser.getInt("pf_gender") == 1) {
        	query.whereEqualTo("m", currentUser.getUsername());
        } else {
        	query.whereEqualTo("w", currentUser.getUsername());
        }

        // Reads at most 999 relation rows in one request.
        query.setLimit(999);
        
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        for (ParseObject obj : objects){

                        	String wKey = "m";
                            if (currentUser.getInt("pf_gender") == 1) {
                            	wKey = "w";
                            }
                        	
                        	String userName = obj.getString(wKey);
                        	// Rows without a name on the other side are skipped.
                        	if(userName != null){
                        		AppConfig.getInstance().recentSearches.add(userName);
                        	}
                        }
                    }

                    refreshCandidates();
                    
                } else {

                	String strMessage = String.format("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_6221)");

                    AlertDialog.Builder builder = new AlertDialog.Builder(View_CharmActivity.this);
                    
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	dialog.dismiss();
                        	
                        	// 앱 종료.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    // The dialog cannot be cancelled, so the only way to close it is the confirm
                    // button, which kills the process.
                    builder.setCancelable(false);

                    builder.setTitle("확인");
                    builder.setMessage(strMessage);
                    
                    AppConfig.getInstance().showDialogSafely(View_CharmActivity.this.activity, builder);
                    
                    View_CharmActivity.this.showWaitDialog(false);
                }
            }
        });
    }
    
    /**
     * Returns every integer from first to second inclusive, used as an "in" filter on age. Returns
     * an empty list when first is greater than second. Example: (27, 36) gives 10 values.
     */
    public List<Integer> rangeList(int first, int second) {

        List<Integer> list = new ArrayList<Integer>();
        for (int i = first; i <= second; i++) {
            list.add(i);
        }
        
        return list;
    }

    /**
     * Maps a province or metropolitan-city name to a regional group from 1 to 3 by exact string
     * match. null and any name not listed give 0. fetchCandidates filters on the resulting
     * city_group.
     */
    public int cityGroup(String cityName) {
        if (cityName == null) {
            return 0;
        }
        if (
            cityName.equals("경기도") ||
            cityName.equals("인천광역시") ||
            cityName.equals("강원도")
        ) {
            return 1;
        }
        
        if (
            cityName.equals("부산광역시") ||
            cityName.equals("대구광역시") ||
            cityName.equals("울산광역시") ||
            cityName.equals("경상북도") ||
            cityName.equals("경상남도") ||
            cityName.equals("제주특별자치도")
        ) {
            return 2;
        }

        if (
            cityName.equals("대전광역시") ||
            cityName.equals("충청북도") ||
            cityName.equals("충청남도") ||
            cityName.equals("광주광역시") ||
            cityName.equals("전라북도") ||
            cityName.equals("전라남도") ||
            cityName.equals("세종특별시")
        ) {
            return 3;
        }

        return 0;
    }
    
	/**
	 * One click handler for the two list buttons, the three rating buttons and both profile
	 * images. Each rating branch runs the same steps with its own mask image and value. The
	 * daily-limit notice states dailyLimit * batchSize, which is 40 for gender 1 and 168
	 * otherwise.
	 */
	@Override
	public void onClick(View v) {
		
		// Both list buttons open the same list screen, told apart by bFirstSegment, with the
		// transition animation turned off.
		if (v.getId() == R.id.ctrl_btn_charm_give) {
			
			Intent intent = new Intent(this, View_CharmListActivity.class);
			Bundle extras = new Bundle();
			extras.putBoolean("bFirstSegment", true);
			intent.putExtras(extras);
			startActivity(intent);
			this.overridePendingTransition(0, 0);
			
		} else if (v.getId() == R.id.ctrl_btn_charm_send) {
			
			Intent intent = new Intent(this, View_CharmListActivity.class);
			Bundle extras = new Bundle();
			extras.putBoolean("bFirstSegment", false);
			intent.putExtras(extras);
			startActivity(intent);
			this.overridePendingTransition(0, 0);
			
		} else if (v.getId() == R.id.ctrl_btn_charm_hate) {

            // The mask covers the card now on screen, and the value is stored for recordCharm. The
            // buttons are disabled until recordCharm re-enables them, and showNextCard then starts
            // the flip.
            if (this.tryUseCharm()) {

            	if (flipper.getDisplayedChild() == 0) {
	            	firstMask.setVisibility(View.VISIBLE);
	            	firstMask.setImageResource(R.drawable.charm_view_imagemask_hate_black);
            	} else {
	            	secondMask.setVisibility(View.VISIBLE);
	            	secondMask.setImageResource(R.drawable.charm_view_imagemask_hate_black);
            	}
            	
                this.charmValue = -1;
                this.likeButton.setEnabled(false);
                this.hateButton.setEnabled(false);
                this.normalButton.setEnabled(false);

                this.showNextCard();
                
            } else {
                String strMessage = String.format("매력 평가하기는 하루 %d회까지만 이용 가능합니다.\n\n내일 다시 이용해주세요.",
                		this.dailyLimit * this.batchSize);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("확인",  new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                });
                
                builder.setTitle("확인");
                builder.setMessage(strMessage);
                
                AppConfig.getInstance().showDialogSafely(this, builder);
            }
			
		} else if (v.getId() == R.id.ctrl_btn_charm_nomal) {

            // Same steps as the hate branch, with value 0 and the neutral mask.
            if (this.tryUseCharm()) {
            	
            	if (flipper.getDisplayedChild() == 0) {
	            	firstMask.setVisibility(View.VISIBLE);
	            	firstMask.setImageResource(R.drawable.charm_view_imagemask_normal_black);
            	} else {
	            	secondMask.setVisibility(View.VISIBLE);
	            	secondMask.setImageResource(R.drawable.charm_view_imagemask_normal_black);
            	}
            	
                this.charmValue = 0;
                this.likeButton.setEnabled(false);
                this.hateButton.setEnabled(false);
                this.normalButton.setEnabled(false);

                this.showNextCard();
            } else {
                String strMessage = String.format("매력 평가하기는 하루 %d회까지만 이용 가능합니다.\n\n내일 다시 이용해주세요.",
                		this.dailyLimit * this.batchSize);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("확인",  new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                });
                
                builder.setTitle("확인");
                builder.setMessage(strMessage);
                
                AppConfig.getInstance().showDialogSafely(this, builder);
            }
			
		} else if (v.getId() == R.id.ctrl_btn_charm_like) {
			
            // Same steps as the hate branch, with value 1 and the like mask.
            if (this.tryUseCharm()) {

            	if (flipper.getDisplayedChild() == 0) {
	            	firstMask.setVisibility(View.VISIBLE);
	            	firstMask.setImageResource(R.drawable.charm_view_imagemask_like_black);
            	} else {
	            	secondMask.setVisibility(View.VISIBLE);
	            	secondMask.setImageResource(R.drawable.charm_view_imagemask_like_black);
            	}
            	
                this.charmValue = 1;
                this.likeButton.setEnabled(false);
                this.hateButton.setEnabled(false);
                this.normalButton.setEnabled(false);

                this.showNextCard();
            } else {
                String strMessage = String.format("매력 평가하기는 하루 %d회까지만 이용 가능합니다.\n\n내일 다시 이용해주세요.",
                		this.dailyLimit * this.batchSize);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("확인",  new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.dismiss();
                    }
                });
                
                builder.setTitle("확인");
                builder.setMessage(strMessage);
                
                AppConfig.getInstance().showDialogSafely(this, builder);
            }
			
		} else if (v.getId() == R.id.ctrl_img_first || v.getId() == R.id.ctrl_img_second) {

            // Both images open selectedUser's profile. Between a rating press and its flip, that
            // is already the next card's user.
            this.openUserProfile();
			
		}
	}
	
	/**
	 * Binds the views, sets up the flipper animations, sets the limits by gender and starts
	 * loading. pf_gender is read from the current user without a null check, so a user must be
	 * signed in.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_charm);
		
		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(0xff, 0xaa, 0xaa));
		
		this.activity = this;
		
		ParseUser currentUser = ParseUser.getCurrentUser();

		hateButton = (ImageButton) findViewById(R.id.ctrl_btn_charm_hate);
		hateButton.setOnClickListener(this);
		normalButton = (ImageButton) findViewById(R.id.ctrl_btn_charm_nomal);
		normalButton.setOnClickListener(this);
		likeButton = (ImageButton) findViewById(R.id.ctrl_btn_charm_like);
		likeButton.setOnClickListener(this);
		
		giveButton = (ImageButton) findViewById(R.id.ctrl_btn_charm_give);
		giveButton.setOnClickListener(this);

		sendButton = (ImageButton) findViewById(R.id.ctrl_btn_charm_send);
		sendButton.setOnClickListener(this);
		
		// 후보 프로필 사진
		firstImageButton = (ImageButton) findViewById(R.id.ctrl_img_first);
		firstImageButton.setOnClickListener(this);
		secondImageButton = (ImageButton) findViewById(R.id.ctrl_img_second);
		secondImageButton.setOnClickListener(this);
		
		// 후보 마스크 이미지
		firstMask = (ImageView) findViewById(R.id.ctrl_img_first_mask);
		secondMask = (ImageView) findViewById(R.id.ctrl_img_second_mask);
		
		// 후보 정보1 라벨
		infoLabel1 = (TextView) findViewById(R.id.ctrl_lb_desc1_01);
		
		// 후보 정보2 라벨
		jobLabel1 = (TextView) findViewById(R.id.ctrl_lb_desc1_02);
		
		// 후보 정보1 라벨
		infoLabel2 = (TextView) findViewById(R.id.ctrl_lb_desc2_01);
		
		// 후보 정보2 라벨
		jobLabel2 = (TextView) findViewById(R.id.ctrl_lb_desc2_02);
		
		// 남은숫자 표시
		remainCountLabel = (TextView) findViewById(R.id.ctrl_lb_remain_count);
		
		// 뷰 플리퍼
	    flipper = (ViewFlipper) findViewById(R.id.simpleViewFlipper);        
        // On every showNext the new card slides in from the left and the old card slides out to
        // the right.
        Animation in, out;
        in = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
        out = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        flipper.setInAnimation(in);
        flipper.setOutAnimation(out);
		
		// 뒤로가기 버튼
		backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
        int gender = currentUser.getInt("pf_gender");
        int batchSize;
        int dailyLimit;
        if (gender == 1) {
            dailyLimit = 2;
            batchSize = 20;
        } else {
            dailyLimit = 7;
            batchSize = 24;
        }

        this.dailyLimit = dailyLimit;
        this.batchSize = batchSize;
        // maxLimit is computed only after both fields are set; tryUseCharm compares the per-rating
        // counter against it.
        this.maxLimit = this.dailyLimit * this.batchSize;
        
        this.loadCandidates();
	}
	
	/**
	 * Resumes the batch kept in AppConfig.pendingRecords when it holds exactly batchSize records
	 * and at least one is still pending; otherwise it fetches a new batch. A resumed batch shows
	 * the remaining count and its first pending card. For example, with 5 of 24 rated the label
	 * reads "19 / 24".
	 */
	public void refreshCandidates() {
		
        // A batch that came back with fewer than batchSize records, say 18 when 24 were requested,
        // is not resumed and is replaced by a new fetch.
        if (AppConfig.getInstance().pendingRecords != null && AppConfig.getInstance().pendingRecords.size() == this.batchSize) {
            boolean isAllProcessed = true;
            int index = 0;

            Iterator<HashMap<String, Object>> iterator = AppConfig.getInstance().pendingRecords.iterator();
            while (iterator.hasNext()) {
                HashMap<String, Object> item = iterator.next();
                if ((int)item.get("charm_value") == 999) {
                	// index is the number of records rated before the first pending one, so the
                	// label counts the cards still to rate, including the one about to be shown.
                	this.remainCountLabel.setText(String.format("%d / %d", new Object[]{this.batchSize - index, this.batchSize}));
                    isAllProcessed = false;
                    break;
                }
                ++index;
            }
            
            if (!isAllProcessed) {
                this.showCandidate();

                this.likeButton.setEnabled(true);
                this.hateButton.setEnabled(true);
                this.normalButton.setEnabled(true);

                return;
            }
        }
        
		this.fetchCandidates();
	}
	
    /**
     * Clears the shared batch and queries up to batchSize rows to rate, choosing the table and
     * filters by the rater's gender. The query excludes usernames already rated or related and
     * rows created less than two days before the session start, and sorts by lowest charm_total
     * first. For each returned row it then looks up the matching user and adds a pending record.
     * Records are appended in the order the lookups finish, and the last lookup shows the first
     * card.
     */
    public void fetchCandidates() {

    	AppConfig.getInstance().pendingRecords.clear();

        ParseUser currentUser = ParseUser.getCurrentUser();
        int gender = currentUser.getInt("pf_gender");

        ParseQuery<ParseObject> query = null;
        int minAge;
        int maxAge;
        
        // Gender-1 raters search the table named by nickname for member_status 0, 1 or 10 and
        // join_member -1, 0, 1 or 10, with a random age spread of 5 to 11 years on each side.
        // Example: age 30 and join_rand 7 give ages 23 to 37.
        if (gender == 1) {
			query = ParseQuery.getQuery(AppConfig.getInstance().nickname);
			List<Integer> statusUserList = new ArrayList<Integer>();
			statusUserList.add(0);
			statusUserList.add(1);
			statusUserList.add(10);
			query.whereContainedIn("member_status", statusUserList);

			List<Integer> joinList = new ArrayList<Integer>();
			joinList.add(-1);
			joinList.add(0);
			joinList.add(1);
			joinList.add(10);

			query.whereContainedIn("join_member", joinList);
			
			int join_rand = new Random().nextInt(7) + 5;
            minAge = currentUser.getInt("pf_age") - join_rand;
            maxAge = currentUser.getInt("pf_age") + join_rand;
		} else {
			// Other raters search the table named by dateKey for member_status 1 and lounge_count
			// at most 8. The age window leans older: with age 30 and join_rand 5 it runs from 30 -
			// 5 + 2 = 27 to 30 + 5 + 1 = 36.
			query = ParseQuery.getQuery(AppConfig.getInstance().dateKey);
			query.whereEqualTo("member_status", 1);
			query.whereLessThanOrEqualTo("lounge_count", 8);
			
			int join_rand = new Random().nextInt(6) + 2;
            minAge = currentUser.getInt("pf_age") - join_rand + (join_rand / 2);
            maxAge = currentUser.getInt("pf_age") + join_rand + 1;
		}
		
        List<Integer> ageList = rangeList(minAge, maxAge);
        query.whereContainedIn("pf_age", ageList);
        
        // The rater's own region group is usually kept. With a chance of 1 in 3 (groups 0 and 1)
        // or 1 in 5 (groups 2 and 3) it is swapped: 1 becomes 0, 0 becomes 1, and 2 and 3 trade
        // places.
        int city_group = cityGroup(currentUser.getString("pf_city"));
        int loc_rand = 0;
        if (city_group == 0 || city_group == 1) {
            loc_rand = new Random().nextInt(3);
        } else {
        	loc_rand = new Random().nextInt(5);
        }

        if (loc_rand == 0) {
        	if (city_group == 1) {
        		city_group = 0;
        	} else if (city_group == 2) {
        		city_group = 3;
        	} else if (city_group == 3) {
        		city_group = 2;
        	} else {
        		city_group = 1;
        	}
        }

        query.whereEqualTo("city_group", city_group);

        // Only these columns are fetched for each row; they are the ones submitCharms reads and
        // increments.
        List<String> selectKeys = Arrays.asList(
        		new String[]{"username", "lounge_count", "charm_cnt", "charm_sum", "charm_total", "pf_help", "member_status"}
        		);

        query.selectKeys(selectKeys);

        // With a saved history, the username filter is applied twice, the second time with
        // recentSearches plus the history. Without a history, recentSearches alone is excluded
        // when it is not empty.
        ArrayList<String> arHistory = this.loadHistory();
        if (arHistory != null) {
            query.whereNotContainedIn("username", arHistory);
            
            ArrayList<String> exceptList = new ArrayList<String>();
            if(AppConfig.getInstance().recentSearches != null){
                if(AppConfig.getInstance().recentSearches.size() > 0){
                	exceptList.addAll(AppConfig.getInstance().recentSearches);
                }
            }
            
            exceptList.addAll(arHistory);
            query.whereNotContainedIn("username", exceptList);
        } else if(AppConfig.getInstance().recentSearches != null){
            if(AppConfig.getInstance().recentSearches.size() > 0){
            	
            	ArrayList<String> exceptList = new ArrayList<String>();
            	exceptList.addAll(AppConfig.getInstance().recentSearches);

        		query.whereNotContainedIn("username", exceptList);
            }
        }

        query.addAscendingOrder("charm_total");

        // The cutoff is two days before the session start; only rows created before it are
        // returned.
        Date loginDate = AppConfig.getInstance().getSessionStart();
        Calendar cal = Calendar.getInstance();
        cal.setTime(loginDate);
        cal.add(Calendar.DATE, -2);
        Date afterDate = cal.getTime();

        query.whereLessThan("createdAt", afterDate);
        query.setLimit(this.batchSize);
        
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                    	// Arms the lookup countdown. Every lookup callback decrements it, whether
                    	// or not a user was found, and the one that reaches zero finishes the
                    	// load.
                    	View_CharmActivity.this.pendingCount = objects.size();
                        for (ParseObject obj : objects) {
                            
	                            ParseQuery<ParseUser> query = ParseUser.getQuery();
	                            
	                            List<String> selectKeys = Arrays.asList(
	                            		new String[]{"username", "imgFile1", "imgFile2", "imgFile3",
	                            					"member_status", "user_total_login", "pf_help",
	                            					"pf_myintro", "pf_wonder",
	                            					"pf_age", "pf_job", "pf_height", "pf_blood", "pf_city", "pf_city_detail",
	                            					"xp_cat", 
	                            					"xp_dog", "xp_love", "xp_friend", "xp_flower",
	                            					"xp_luck", "xp_sun", "xp_lake",
	                            					"InstallationId", "pf_gender"}
	                            		);
	                            
	                            query.selectKeys(selectKeys);
	                            // A lookup may be answered from the local cache when the cached
	                            // result is younger than getTimeoutSeconds(). The value is
	                            // multiplied by 1000 because setMaxCacheAge takes milliseconds.
	                            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
	                            query.setMaxCacheAge(AppConfig.getInstance().getTimeoutSeconds() * 1000);
	                            
	                            query.whereEqualTo("username", obj.get("username"));
	                            query.getFirstInBackground(new GetCallback<ParseUser>() {
	                                public void done(ParseUser object, ParseException error) {
	                                    // A found user becomes a pending record (charm_value 999)
	                                    // that pairs the row with the user. When the lookup
	                                    // returns no user or fails with OBJECT_NOT_FOUND, the row
	                                    // is deleted in the background; any other error just
	                                    // leaves it out of this batch.
	                                    if (error == null && object != null) {
	                                    	object.getInt("member_status");
	                                        HashMap<String, Object> item = new HashMap<String, Object>();
	                                        item.put("object_id", obj);
	                                        item.put("target_id", object);
	                                        item.put("charm_value", 999);
	                                        item.put("createdAt", object.getCreatedAt());

	                                        AppConfig.getInstance().pendingRecords.add(item);
	                                    } else if (error == null || error.getCode() == ParseException.OBJECT_NOT_FOUND) {
	                                        obj.getString("username");
	                                        obj.deleteInBackground();
	                                    }

	                                    // After the last lookup the label reads "n / n", where n
	                                    // is the number of records actually added; this can be
	                                    // fewer than the rows returned.
	                                    if (--View_CharmActivity.this.pendingCount == 0) {
	                                    	remainCountLabel.setText(String.format("%d / %d", new Object[]{AppConfig.getInstance().pendingRecords.size(), AppConfig.getInstance().pendingRecords.size()}));
	                                        showCandidate();
	                                        setLoading(false);
	                                    }
	                                }
	                            });
                        }
                        // Returns here so that the setLoading(false) below runs only for an empty
                        // result or an error; when rows came back, the last lookup calls it.
                        return;
                    }
                } else {
                    Toast.makeText(View_CharmActivity.this, "매력평가 이성 로딩 실패.(err_0252)", 0).show();
                }

                setLoading(false);
            }
        });
    }

    /**
     * Prepares the card that follows the one being rated on the hidden flipper child, then
     * schedules the flip. It first finds the first pending record. If no record follows it, the
     * hidden child is blanked with empty labels and a white image. Otherwise the next record's
     * details fill the hidden child and selectedUser moves to that user. When there is a photo,
     * the flip waits for its download, so recordCharm always runs after it.
     */
    public void showNextCard() {

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            return;
        }

        // Ends as the index of the first pending record. If none is pending it ends at the last
        // index, or at -1 for an empty batch, and both cases take the blanking branch below.
        int currentIndex = -1;

        Iterator<HashMap<String, Object>> it = AppConfig.getInstance().pendingRecords.iterator();
        while (it.hasNext()) {
            ++currentIndex;
            HashMap<String, Object> item = it.next();
            
            if ((int)item.get("charm_value") != 999) {
            	continue;
            }
            
            break;
        }

        // Example with 20 records: rating record 19 gives 20 >= 20, so no next card is prepared.
        if (currentIndex + 1 >= AppConfig.getInstance().pendingRecords.size()) {
            if (this.flipper.getDisplayedChild() == 1) {
                this.infoLabel1.setText("");
                this.jobLabel1.setText("");
                this.firstImageButton.setImageBitmap(this.createColorBitmap(300, 300, Color.WHITE));
            } else {
                this.infoLabel2.setText("");
                this.jobLabel2.setText("");
                this.secondImageButton.setImageBitmap(this.createColorBitmap(300, 300, Color.WHITE));
            }

            this.scheduleFlip();

            return;
        }

        HashMap<String, Object> item = AppConfig.getInstance().pendingRecords.get(currentIndex + 1);

        int wait = (Integer)item.get("charm_value");
        if (wait != 999) {
        	this.scheduleFlip();
        	return;
        }
        
        ParseUser targetUser = (ParseUser) item.get("target_id");

        String profileInfo = String.format("%s | %d세 | %dcm", targetUser.getUsername(), targetUser.getInt("pf_age"), targetUser.getInt("pf_height"));
        TextView firstLabel;
        // The reverse of showCandidate's choice: while child 1 is shown, the *1 views on child 0
        // are filled, and the other way round, because that child slides in next.
        if (this.flipper.getDisplayedChild() == 1) {
            firstLabel = this.infoLabel1;
        } else {
            firstLabel = this.infoLabel2;
        }
        firstLabel.setText(profileInfo);

        // Same school lookup as in showCandidate, but it does not touch the rating buttons;
        // recordCharm re-enables them after the flip.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().avatarUrl);
        query.whereEqualTo("username", targetUser.getUsername());
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> results, ParseException error) {
                if (error == null) {
                    currentUser.getInt("pf_gender");
                    if (results.size() > 0) {
                        String school = (String) results.get(0).get("school");
                        if (school != null) {
                            String schoolInfo = String.format("%s, %s", targetUser.getString("pf_job"), school);
                            TextView jobLabel;
                            if (flipper.getDisplayedChild() == 1) {
                                jobLabel = jobLabel1;
                            } else {
                                jobLabel = jobLabel2;
                            }
                            jobLabel.setText(schoolInfo);
                        } else {
                            TextView jobLabel = flipper.getDisplayedChild() == 1 ? jobLabel1 : jobLabel2;
                            jobLabel.setText(targetUser.getString("pf_job"));
                        }
                    } else {
                        TextView jobLabel = flipper.getDisplayedChild() == 1 ? jobLabel1 : jobLabel2;
                        jobLabel.setText(targetUser.getString("pf_job"));
                    }
                } else {
                    TextView jobLabel = flipper.getDisplayedChild() == 1 ? jobLabel1 : jobLabel2;
                    jobLabel.setText(targetUser.getString("pf_job"));
                }
            }
        });


        ParseFile imageFile = (ParseFile) ((ParseUser) item.get("target_id")).get("imgFile1");
        if (imageFile != null) {
            imageFile.getDataInBackground(new GetDataCallback() {
                @Override
                public void done(byte[] data, ParseException e) {
                    if (e == null) {
                        Bitmap bitmap = AppConfig.getInstance().decodeSampledBitmap(data, 300, 300);
                        if (bitmap != null) {
                        	// The photo goes to the hidden child's button, chosen the same
                        	// reversed way as the labels.
                        	ImageButton imgButton = flipper.getDisplayedChild() == 1 ? firstImageButton : secondImageButton;
                        	imgButton.setImageBitmap(bitmap);
                        }
                    }
                    // scheduleFlip runs in this callback whether or not the download worked, so
                    // the card always turns.
                    scheduleFlip();
                }
            });
        } else {
            this.scheduleFlip();
        }
        
        this.selectedUser = targetUser;
    }

    /**
     * Caps the stored history at 3000 names, or 1500 for a gender-1 user. Past the cap it drops
     * the first 201 entries, which are the oldest because saveHistory appends; count values 0 to
     * 200 are skipped. Example: 1520 names for gender 1 become 1319. At or under the cap the same
     * list object is returned.
     */
    public ArrayList<String> trimHistory(ArrayList<String> history) {
   
        int maxCount = 3000;
        if (ParseUser.getCurrentUser().getInt("pf_gender") == 1) {
            maxCount = 1500;
        }
        
        if (history.size() > maxCount) {

            ArrayList<String> trimmed = new ArrayList<String>();

            int count = 0;
            Iterator<String> it = history.iterator();
            while (it.hasNext()) {
            	String item = it.next();
                if (count > 200) {
                	trimmed.add(item);
                }
                count++;
            }
            
            return trimmed;
        }
        return history;
    }
    
    /**
     * Last step of each flip. It hides both masks, writes charmValue into the first pending
     * record, stores that rating row and updates the remaining label. When that record was the
     * last one, it calls submitCharms. The buttons are re-enabled whenever a pending record was
     * found, even just before submitCharms, which disables them again on its way to the next
     * fetch.
     */
    public void recordCharm() {
    	firstMask.setVisibility(View.GONE);
    	secondMask.setVisibility(View.GONE);
    	
        // Counts the records rated before the first pending one, so it ends as that record's
        // index. Example: with 20 records and 19 rated, index 19 is written and the label reads "0
        // / 20"; after the increment below, 20 equals the size and the batch is submitted. If no
        // record was pending, the increment gives size + 1 and nothing is submitted.
        int currentIndex = 0;
        boolean isLast = true;

        Iterator<HashMap<String, Object>> it = AppConfig.getInstance().pendingRecords.iterator();
        while (it.hasNext()) {
            HashMap<String, Object> item = it.next();
            
            int wait = (Integer)item.get("charm_value");
            if (wait != 999) {
            	currentIndex++;
            	continue;
            }
            
            isLast = false; 
            
            item.put("charm_value", this.charmValue);
            AppConfig.getInstance().pendingRecords.set(currentIndex, item);
            this.saveCharmRecord(item);
            // Example: writing index 4 of 24 shows "19 / 24", the same count refreshCandidates
            // would show on resuming.
            this.remainCountLabel.setText(String.format("%d / %d", AppConfig.getInstance().pendingRecords.size() - (currentIndex + 1), AppConfig.getInstance().pendingRecords.size()));
            
            break;
        }

        ++currentIndex;

        if (currentIndex == AppConfig.getInstance().pendingRecords.size()) {
            this.submitCharms();
        }

        if (!isLast) {
            this.likeButton.setEnabled(true);
            this.hateButton.setEnabled(true);
            this.normalButton.setEnabled(true);
        }
    }

    /**
     * Waits 200 ms before flipping, so the mask set in onClick stays on screen for that long.
     */
    public void scheduleFlip() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                flipToNext();
            }
        }, 200);
    }

    /**
     * Shows the next flipper child, printing any exception instead of throwing it, then records
     * the rating 600 ms later.
     */
    public void flipToNext() {
        
        try {
            this.flipper.showNext();
        } catch (Exception e) {
            e.printStackTrace();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recordCharm();
            }
        }, 600);
    }

    /**
     * Showing runs on the UI thread and is skipped while the activity is finishing; a spinner
     * replaces the dialog's default content. Hiding goes through AppConfig.dismissDialogSafely and
     * does nothing if no dialog was ever shown.
     */
    public void showWaitDialog(boolean bShow) {
        if (bShow) {
            if (!isFinishing()) {
            	final Context self = this;
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        waitDialog = ProgressDialog.show(self, null, null);
                        if (waitDialog != null) {
                            ProgressBar progressBar = new ProgressBar(self);
                            waitDialog.setContentView(progressBar);
                        }
                    }
                });
            }
        } else if (this.waitDialog != null) {
        	
        	AppConfig.getInstance().dismissDialogSafely(activity, waitDialog);
        }
    }

    /**
     * true shows a cancelable loading dialog and starts a thread that polls isLoading every 50 ms
     * and dismisses the dialog once the flag turns false. false only clears the flag, so the
     * dialog closes on the next poll.
     */
    public void setLoading(boolean bShow) {
        if (bShow) {
            loadingDialog = ProgressDialog.show(this, null, "꽃보다 로딩중...", true);
            loadingDialog.setCancelable(true);
            isLoading = true;
            Thread waitThread = new Thread(new Runnable() {
                public void run() {
                    try {

                        do {
                            Thread.sleep(50);
                        } while (isLoading);

                        // The dismiss is passed to AppConfig from this background thread, and the
                        // thread ends after it.
                        AppConfig.getInstance().dismissDialogSafely(activity, loadingDialog);

                    } catch (Exception e) {
                    }
                }
            });

            waitThread.start();
            return;
        }

        isLoading = false;
    }
    
}
