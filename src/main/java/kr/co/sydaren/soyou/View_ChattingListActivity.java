/*
 * A tabbed friend-list screen backed by Parse. loadFriendList reads the current user's non-blocked
 * relation rows, fetches each partner's user record and thumbnail, and counts the callbacks down
 * in pendingCount. When the count reaches zero it starts a second phase, loadPopupItems, which
 * adds up to five extra rows from another class. sortAndDisplay then copies everything into the
 * adapter's list, newest update first. A polled loading flag ties the progress dialog to both
 * phases. The screen also resets limits on the shared AppConfig singleton, may prompt for a store
 * review that grants hearts, and handles the tab bar, store, refresh and exit actions.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Listens to its own tab and refresh buttons; the store button has its own anonymous listener.
 */
public class View_ChattingListActivity extends Activity implements OnClickListener {
    private ListView friendListView;
    /**
     * Set on the UI thread and read by the dismiss thread started in setLoading; volatile makes
     * that thread see the change.
     */
    private volatile boolean loading=false;
    private ProgressDialog progressDialog;
    public Activity activity;
    Button mainTabButton1;
    Button mainTabButton2;
    Button mainTabButton3;
    Button mainTabButton4;
    Button mainTabButton5;
    ImageButton refreshButton;
    ImageButton storeButton;

    /**
     * The list the adapter draws; it is only filled by sortAndDisplay, which appends the maps
     * already sorted in friendList.
     */
    public ArrayList<HashMap<String, Object>> displayList;
    /**
     * Working list that both loading phases append rows to before sorting. Each row is a map keyed
     * by strings such as object_id, updatedAt, iPopupType and target_Image.
     */
    public ArrayList<HashMap<String, Object>> friendList;
    private FriendListAdapter adapter;

    /**
     * Count of Parse callbacks still outstanding in the current phase. Both loadFriendList and
     * loadPopupItems reuse it, so the second phase only sets it after the first has run down to
     * zero.
     */
    int pendingCount;
    /**
     * Built in showReviewDialog and read again later by the dialog's button handlers, so they mark
     * the same month's key that was checked.
     */
    String reviewPrefKey = "";
    /**
     * Hearts added per review reward. The same value is also shown in the congratulation message.
     */
    int heartReward = 10;

    /**
     * Shown from the store button when isOneStore() is true. It cannot be cancelled, and
     * confirming it also finishes this activity.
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
        builder.setMessage("이 버전은 상점 이용이 불가능합니다.\n\n기타 문의 사항이나 하트 문의는 contact@mail.example으로 메일을 보내주세요.");
        AppConfig.getInstance().showDialogSafely(activity, builder);
    }

    /**
     * Decides whether to ask for a store review and builds the two-button prompt. Either button
     * records this month's key in Event_Preferences. The positive button may also add hearts to
     * the user record, opens the store page, and 3 s later shows a reward notice.
     */
    public void showReviewDialog() {
        ParseUser me = ParseUser.getCurrentUser();
        if (me == null) return;

        AppConfig app = AppConfig.getInstance();
        // app.icon supplies the dialog's message text further down, so a missing or one-character
        // value means no prompt at all.
        if (app.icon == null || app.icon.length() <= 1) return;

        // The key changes every calendar month, because getYearMonth returns the year and month. A
        // user can therefore be asked again in a new month.
        reviewPrefKey = String.format("is_review_%s", getYearMonth());
        SharedPreferences prefs = this.getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE);
        String value = prefs.getString(reviewPrefKey, "");
        // When this month's key is already YES, only users with pf_gender 1 get through, and only
        // on a one-in-five draw (nextInt(5) returning 0). Everyone else returns here.
        if (value != null && value.equals("YES")) {
            int gender = me.getInt("pf_gender");
            if (new Random().nextInt(5) != 0 || gender != 1) return;
        }

        // Only members with member_status 1 are prompted.
        if (me.getInt("member_status") != 1) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("리뷰 작성하기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                {
                    ParseObject po = ParseUser.getCurrentUser();
                    int store_heart_event = po.getInt("store_heart_event");
                    // The reward stops once store_heart_event reaches 120. For example, at 110 the
                    // increment takes both counters up by 10 to 120, and every later review adds
                    // nothing. saveInBackground persists the change without blocking the click.
                    if (store_heart_event < 120) {
                        po.increment("store_heart", heartReward);
                        po.increment("store_heart_event", heartReward);
                        po.saveInBackground();
                        AppConfig.getInstance().logPurchaseDelayed("이벤트 하트1", "", -heartReward, 1);
                    }
                }
                {
                    // commit writes synchronously, so the key is stored before the store app takes
                    // over the screen.
                    SharedPreferences prefs = getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE);
                    Editor editor = prefs.edit();
                    editor.putString(reviewPrefKey, "YES");
                    editor.commit();
                }

                Uri uri;
                // Picks the store deep link. When isOneStore() is false it uses the market details
                // page for this package.
                if (AppConfig.getInstance().isOneStore()) {
                    uri = Uri.parse("onestore://common/product/0000650533?view_type=1");  // One Store
                } else {
                    uri = Uri.parse("market://details?id=" + getPackageName());
                }

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

                // Delayed by 3000 ms so the notice is posted after the store activity has been
                // launched. It uses the outer activity as the dialog context because this code
                // runs inside a dialog callback.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(View_ChattingListActivity.this);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        String msg = String.format("축하드립니다!\n\n하트 (+%d)개를 지급받으셨습니다.", heartReward);
                        builder.setCancelable(false);
                        builder.setTitle("리뷰쓰기 하트 지급");
                        builder.setMessage(msg);
                        AppConfig.getInstance().showDialogSafely(activity, builder);
                    }
                }, 3000);
            }
        }).setNegativeButton("다음에쓰기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                {
                    // Declining also marks the month as done, so the same rules apply next time as
                    // after a review.
                    SharedPreferences prefs = getSharedPreferences("Event_Preferences", Context.MODE_PRIVATE);
                    Editor editor = prefs.edit();
                    editor.putString(reviewPrefKey, "YES");
                    editor.commit();
                }
            }
        });
        builder.setCancelable(false);
        builder.setTitle("소중한 리뷰를 남겨주세요.");
        String notice = app.icon;
        builder.setMessage(notice);
        AppConfig.getInstance().showDialogSafely(activity, builder);
    }

    /**
     * Formats the current date as yyyyMM, a four-digit year followed by a two-digit month. This
     * string becomes the monthly suffix of the review preference key.
     */
    public String getYearMonth() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        Date now = new Date();
        String ret = sdf.format(now);
        return ret;
    }

    /**
     * First loading phase. It resets the limits, clears both lists, shows the progress dialog,
     * then queries the relation class whose name is held in AppConfig.userPhone. Each result row
     * starts its own user lookup, and the last lookup to finish calls loadPopupItems. The refresh
     * button stays hidden until the second phase succeeds.
     */
    public void loadFriendList() {

        refreshButton.setVisibility(View.GONE);

        final ParseUser me = ParseUser.getCurrentUser();
        int gender = me.getInt("pf_gender");

        // Limits are written to the shared singleton. For example, pf_gender 1 gets 15 matches and
        // anyone else gets 5, and limit mode then forces matches and chats to 0 while votes stay
        // at 5. onResume repeats the same rules.
        if(gender==1) {
            AppConfig.getInstance().maxMatches = 15;
        } else {
            AppConfig.getInstance().maxMatches = 5;
        }
        AppConfig.getInstance().maxChats = 5;
        AppConfig.getInstance().maxVotes = 5;
        if(AppConfig.getInstance().isLimitMode()==true) {
            AppConfig.getInstance().maxMatches = 0;
            AppConfig.getInstance().maxChats = 0;
        }

        // Both lists are cleared before any callback can append, so a refresh never mixes old and
        // new rows.
        displayList.clear();
        friendList.clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

        // Shows the dialog now; it is dismissed only after a later setLoading(false) from either
        // phase.
        setLoading(true);

        AppConfig.getInstance().getSessionStart();

        // Selects only the listed columns of rows owned by the current username and not marked
        // blocked.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().userPhone);
        List<String> keysToRetrieve = Arrays.asList("target_nickname", "start_date", "last_ment", "is_new_friend", "ment_badge", "recall");
        query.selectKeys(keysToRetrieve);
        query.whereEqualTo("user_nickname", me.getUsername());
        query.whereEqualTo("is_blocked", false);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException e) {
                if (e == null) {
                    if (scoreList.size() > 0) {
                        // Set before any lookup starts. Each lookup callback decrements it once,
                        // whether it succeeds or fails, so a failed user fetch still lets the
                        // phase finish.
                        pendingCount = scoreList.size();
                        for (final ParseObject friend : scoreList) {
                            ParseQuery<ParseUser> query = ParseUser.getQuery();
                            List<String> keysToRetrieve = Arrays.asList("username", "imgFile1", "imgFile2", "imgFile3", "member_status", "user_total_login", "pf_help", "pf_myintro", "pf_wonder", "pf_age", "pf_job", "pf_height", "pf_blood", "pf_city", "pf_city_detail"
                                    , "xp_cat", "xp_dog", "xp_love", "xp_friend", "xp_flower", "xp_luck", "xp_sun", "xp_lake", "InstallationId"
                            );
                            query.selectKeys(keysToRetrieve);
                            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                            // Cached results are accepted for up to getTimeoutSeconds() seconds.
                            // For example, a timeout of 30 gives a max cache age of 30000 ms;
                            // older cache entries fall back to the network.
                            int xx_msLimit = AppConfig.getInstance().getTimeoutSeconds() * 1000;
                            query.setMaxCacheAge(xx_msLimit);


                            // The partner is found by matching the username column against the
                            // row's target_nickname.
                            query.whereEqualTo("username", friend.get("target_nickname"));
                            query.getFirstInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(final ParseUser friend_user, ParseException e) {

                                    // On an error or a null user no item is added for this row,
                                    // but the countdown below still runs.
                                    if (e == null) {

                                        if ( friend_user != null) {
                                            final HashMap<String, Object> item = new HashMap<String, Object>();
                                            // object_id holds the relation row itself and
                                            // target_user_id the partner's user record. iPopupType
                                            // 0 marks this as a friend row, as opposed to the
                                            // popup rows added later.
                                            item.put("object_id", friend);
                                            item.put("target_user_id", friend_user);
                                            item.put("createdAt", friend.getCreatedAt());
                                            item.put("updatedAt", friend.getUpdatedAt());
                                            item.put("iPopupType", 0);

                                            Date start_date = null;
                                            // A missing or unreadable start_date is stored as null
                                            // rather than aborting the row.
                                            try {
                                                start_date = friend.getDate("start_date");
                                            } catch (Exception e2) {
                                            }
                                            item.put("start_date", start_date);

                                            friendList.add(item);

                                            final String userId = friend_user.getObjectId();
                                            // Uses the locally stored small image when there is
                                            // one. Otherwise it downloads imgFile1 asynchronously
                                            // and puts the picture into the same map later. The
                                            // map is added to friendList before the picture
                                            // arrives, so the row can already be displayed without
                                            // it.
                                            Bitmap mem_cache = AppConfig.getInstance().loadBitmap("user_small_image", userId, activity);
                                            if (mem_cache != null) {
                                                item.put("target_Image", mem_cache);
                                            } else {
                                                ParseFile profileFile = (ParseFile) friend_user.get("imgFile1");
                                                if (profileFile != null) {
                                                    profileFile.getDataInBackground(new GetDataCallback() {
                                                        public void done(byte[] data, ParseException e) {
                                                            if (e == null) {
                                                                // Decoded at 80 by 80 and saved under the user's
                                                                // object id, so the next load finds it in the local
                                                                // store and skips the download.
                                                                final Bitmap tmpProfileImageFile_L = AppConfig.getInstance().decodeSampledBitmap(data, 80, 80);
                                                                if( tmpProfileImageFile_L != null) {
                                                                    item.put("target_Image", tmpProfileImageFile_L);

                                                                    if (userId != null && !userId.isEmpty()) {
                                                                        AppConfig.getInstance().saveBitmap(tmpProfileImageFile_L, "user_small_image", userId, activity);
                                                                    }
                                                                }

                                                                // The adapter is notified on the UI thread.
                                                                // displayList holds the same map instances, so a
                                                                // picture that arrives after sorting still shows.
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        adapter.notifyDataSetChanged();
                                                                    }
                                                                });
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }

                                    }
                                    // The last lookup to finish, not the last row in list order,
                                    // triggers the second phase.
                                    --pendingCount;
                                    if( pendingCount == 0 ) {
                                        loadPopupItems();

                                        {
                                            ParseObject po = ParseUser.getCurrentUser();
                                            int gender = po.getInt("pf_gender");
                                            int pf_help = po.getInt("pf_help");
                                            final int store_heart_event = po.getInt("store_heart_event");
                                            int user_total_login = po.getInt("user_total_login");
                                            int xp_total = po.getInt("xp_total");
                                            po.getInt("store_pay_cash");
                                            // The review prompt is only considered for pf_gender 1
                                            // users with pf_help of at least -1, fewer than 120
                                            // event hearts, at least 222 total logins and an
                                            // xp_total of 5 or more. The chosen branch below runs
                                            // 3000 ms later.
                                            if( gender == 1 && pf_help >= -1
                                                    && store_heart_event < 120
                                                    && user_total_login >= 222
                                                    && xp_total >= 5 ) {

                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    public void run() {
                                                        // the more event hearts already given, the rarer the review request
                                                        int NN = 2;
                                                        if( store_heart_event < 10 ) {
                                                            NN = 2;
                                                        } else if( store_heart_event <= 10 ) {
                                                            NN = 3;
                                                        } else if( store_heart_event <= 30 ) {
                                                            NN = 4;
                                                        } else if( store_heart_event <= 50 ) {
                                                            NN = 5;
                                                        } else if( store_heart_event <= 70 ) {
                                                            NN = 6;
                                                        } else if( store_heart_event <= 90 ) {
                                                            NN = 7;
                                                        } else {
                                                            NN = 8;
                                                        }
                                                        // NN sets the odds as one in NN. For example,
                                                        // store_heart_event 40 falls in the 31-to-50 band,
                                                        // so NN is 5 and the chance is 20 percent. A value
                                                        // of exactly 10 takes the second branch, giving NN
                                                        // 3.
                                                        if( new Random().nextInt(NN) == 0 ) {
                                                            showReviewDialog();
                                                        }
                                                    }
                                                }, 3000);
                                            }
                                        }

                                    }
                                }//5
                            });//4
                        }//3
                    } else {
                        // With no relation rows there is nothing to count down, so the second
                        // phase starts at once.
                        loadPopupItems();
            		}
                } else {
                    // On a query error the dialog is dismissed, and the refresh button stays
                    // hidden because only the second phase shows it again.
                    Toast.makeText(View_ChattingListActivity.this, "친구목록 로딩 실패.(err_02)", Toast.LENGTH_SHORT).show();
                    setLoading(false);
                }
            }//2
        });//1
    }

    /**
     * Second loading phase. It queries the class named by AppConfig.cityName for up to five rows
     * of the current user whose result is 0 or 2, and adds qualifying rows as popup items. After
     * the last row it sorts, fills displayList and clears the loading flag.
     */
    public void loadPopupItems() {

        final ParseUser me = ParseUser.getCurrentUser();

        final ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().cityName);
        List<String> keysToRetrieve = Arrays.asList("user_nickname", "target_nickname", "ment", "result");
        query.selectKeys(keysToRetrieve);
        query.whereEqualTo("user_nickname", me.getUsername());
        List<Integer> list = new ArrayList<>();
        list.add(0);
        list.add(2);
        // Only rows with result 0 or 2 are returned.
        query.whereContainedIn("result", list);
        query.setLimit(5);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException e) {
                if (e == null) {
                    if (scoreList.size() > 0) {
                        // Rows here are handled synchronously inside the loop, so the count
                        // reaches zero on the last iteration.
                        pendingCount = scoreList.size();
                        for (final ParseObject popup : scoreList) {
                            int result = popup.getInt("result");
                            if (result == 0) {
                                // result 0 is only shown once it is older than six days
                                final Date start = AppConfig.getInstance().getSessionStart();
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(start);
                                cal.add(Calendar.DAY_OF_MONTH, -6);
                                Date aWeekAgo = cal.getTime();
                                // The cutoff is six days before the session start from AppConfig.
                                // For example, with a session start at day 10, only result-0 rows
                                // created before day 4 are listed.
                                if (popup.getCreatedAt().before(aWeekAgo)) {

                                    HashMap<String, Object> item = new HashMap<String, Object>();
                                    item.put("object_id", popup);
                                    item.put("createdAt", popup.getCreatedAt());
                                    item.put("updatedAt", popup.getUpdatedAt());
                                    item.put("iPopupType", 1);

                                    friendList.add(item);
                                    // Popup rows use a fixed drawable scaled to 100 by 100. They
                                    // carry no target_user_id or start_date, and iPopupType 1
                                    // tells them apart from friend rows.
                                    item.put("target_Image", BitmapUtil.resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.friend_chat_profile_woman_u04), 100, 100));

                                }
                            } else if (result == 2) {

                                // Rows with result 2 are added whatever their age.
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                item.put("object_id", popup);
                                item.put("createdAt", popup.getCreatedAt());
                                item.put("updatedAt", popup.getUpdatedAt());
                                item.put("iPopupType", 1);

                                friendList.add(item);
                                item.put("target_Image", BitmapUtil.resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.friend_chat_profile_woman_u04), 100, 100));

                            }
                            // Every row counts down, including result-0 rows that were skipped, so
                            // skipping one does not stop the phase from finishing.
                            --pendingCount;
                            if (pendingCount == 0) {
                                sortAndDisplay();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                                setLoading(false);
                            }
                        }//3
                    } else {
                        // Friend rows from the first phase still need sorting and copying even
                        // when no popup rows came back.
                        if (friendList.size() > 0) {
                            sortAndDisplay();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        setLoading(false);
                    }

                    // The refresh button reappears 1500 ms after a successful second phase. The
                    // delay keeps it from being tapped while the list is still settling.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            refreshButton.setVisibility(View.VISIBLE);
                        }
                    }, 1500);

                } else {
                    // On an error no sort is done, so displayList stays empty after the clear in
                    // loadFriendList.
                    Toast.makeText(View_ChattingListActivity.this, "친구목록 로딩 실패.(err_02)", Toast.LENGTH_SHORT).show();
                    setLoading(false);
                }
            }//2
        });//1
    }

    /**
     * true shows a cancelable progress dialog and starts a background thread. That thread checks
     * the loading flag every 50 ms and dismisses the dialog once the flag is false. false only
     * clears the flag, so dismissal can lag by up to one poll interval.
     */
    public void setLoading(boolean flag)
    {
        if(flag==true) {
            String msg = "꽃보다 로딩중...";

            progressDialog = ProgressDialog.show(this, null,msg, true);
            progressDialog.setCancelable(true);
            loading = true;
            // dismisses the progress dialog once loading has been cleared
            Thread loadingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The loop exits once the other thread has set loading to false.
                        // Cancelling the dialog by hand does not stop this thread.
                        do {
                            Thread.sleep(50);
                        } while (loading);
                        AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
                    } catch (Exception ex) {
                    }
                }
            });
            loadingThread.start();
        } else {
            loading = false;
        }
    }

    /**
     * Orders friendList newest update first and appends it to displayList, which loadFriendList
     * cleared. It also repeats the limit-mode zeroing in case the limits were changed during
     * loading.
     */
    public void sortAndDisplay() {

        Collections.sort(friendList, updatedAtComparator);
        // Appending copies the references, not the maps, so later in-place changes such as a
        // downloaded image show in both lists.
        displayList.addAll(friendList);

        if (AppConfig.getInstance().isLimitMode() == true) {
            AppConfig.getInstance().maxMatches = 0;
            AppConfig.getInstance().maxChats = 0;
        }

    }

    /**
     * Sorts descending by the updatedAt Date in each map. Every item compared needs that entry as
     * a non-null Date.
     */
    private static final Comparator<HashMap<String, Object>> updatedAtComparator = new Comparator<HashMap<String, Object>>() {
        @Override
        public int compare(HashMap<String, Object> itemA, HashMap<String, Object> itemB) {
            Date a_RankDescValue = (Date) itemA.get("updatedAt");
            Date b_RankDescValue = (Date) itemB.get("updatedAt");
            // Comparing b to a rather than a to b reverses natural order, so the most recently
            // updated row comes first.
            int l = b_RankDescValue.compareTo(a_RankDescValue);
            return l;
        }
    };

    /**
     * Back asks for confirmation instead of leaving. On confirm it opens FinActivity with
     * CLEAR_TOP and finishes every activity registered in AppConfig.activityStack.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("종료하기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                {
                    Intent intent = new Intent(getApplicationContext(), FinActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    for (int i = 0; i < AppConfig.getInstance().activityStack.size(); ++i) {
                        AppConfig.getInstance().activityStack.get(i).finish();
                    }
                }
            }
        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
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
     * Tabs one, two, four and five open their screens with REORDER_TO_FRONT, so an existing
     * instance is brought forward rather than a new one stacked. NO_ANIMATION makes the switch
     * look like a tab change. The refresh button reloads the list, subject to a stored counter.
     */
    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.tabbar_btn_main_01) {
            Intent activity = new Intent(View_ChattingListActivity.this, View_LoungeActivity.class);
            activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(activity);
        } else if (view.getId() == R.id.tabbar_btn_main_02) {
            Intent activity = new Intent(View_ChattingListActivity.this, View_ResultActivity.class);
            activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(activity);
        } else if (view.getId() == R.id.tabbar_btn_main_03) {
            // current tab: nothing to do
        } else if (view.getId() == R.id.tabbar_btn_main_04) {
            Intent activity = new Intent(View_ChattingListActivity.this, View_Setting_PreferenceActivity.class);
            activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(activity);
        } else if (view.getId() == R.id.tabbar_btn_main_05) {
            Intent activity = new Intent(View_ChattingListActivity.this, View_CenterListActivity.class);
            activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(activity);
        } else if (view.getId() == R.id.ctrl_btn_refresh) {

            // The counter is kept in its own preferences file and grows by one for each allowed
            // refresh.
            SharedPreferences prefs = getSharedPreferences("total_refresh_limit", Context.MODE_PRIVATE);
            int total_refresh_limit = prefs.getInt("total_refresh_limit", 0);

            ParseObject po = ParseUser.getCurrentUser();
            int pf_gender = po.getInt("pf_gender");
            int pf_help = po.getInt("pf_help");
            int store_pay_cash = po.getInt("store_pay_cash");

            // pf_gender 1 users with store_pay_cash below 5 and pf_help below 1 get a limit of
            // 100; everyone else gets 200.
            int maxRefresh = (pf_gender == 1 && store_pay_cash < 5 && pf_help < 1) ? 100 : 200;

            // The check is strictly greater than. For example, with a limit of 100, stored counts
            // 0 through 100 are allowed, so the 101st refresh stores 101 and the next tap is
            // refused.
            if (total_refresh_limit > maxRefresh) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                builder.setTitle("알림");
                builder.setMessage("오늘은 더 이상 새로고침을 하실 수 없습니다.");
                AppConfig.getInstance().showDialogSafely(activity, builder);
                return;
            }
            // The new count is committed before reloading, so a refresh is counted even if the
            // load then fails.
            total_refresh_limit++;
            SharedPreferences prefs2 = getSharedPreferences("total_refresh_limit", Context.MODE_PRIVATE);
            Editor editor2 = prefs2.edit();
            editor2.putInt("total_refresh_limit", total_refresh_limit);
            editor2.commit();

            loadFriendList();
        }
    }

    /**
     * Registers the screen for the global exit, inflates the layout, wires the five tab buttons
     * with tab three selected, binds the adapter to displayList, sets up the store button and
     * starts the first load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registered in AppConfig.activityStack so the exit path in onBackPressed can finish it.
        // onDestroy removes it again.
        AppConfig.getInstance().activityStack.add(this);

        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_friend_list);

        AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));

        // Dialog helpers and bitmap calls throughout use this field, so it must be set before
        // loadFriendList runs.
        activity = this;

        refreshButton = (ImageButton) findViewById(R.id.ctrl_btn_refresh);
        refreshButton.setOnClickListener(this);
        // Hidden until a load completes; loadPopupItems shows it again after a successful load.
        refreshButton.setVisibility(View.GONE);

        friendListView = (ListView) findViewById(R.id.listview_friendlist_activity);
        mainTabButton1 = (Button) findViewById(R.id.tabbar_btn_main_01);
        mainTabButton1.setOnClickListener(this);
        mainTabButton1.setSelected(false);
        mainTabButton2 = (Button) findViewById(R.id.tabbar_btn_main_02);
        mainTabButton2.setOnClickListener(this);
        mainTabButton2.setSelected(false);
        mainTabButton3 = (Button) findViewById(R.id.tabbar_btn_main_03);
        mainTabButton3.setOnClickListener(this);
        mainTabButton3.setSelected(true);
        mainTabButton4 = (Button) findViewById(R.id.tabbar_btn_main_04);
        mainTabButton4.setOnClickListener(this);
        mainTabButton4.setSelected(false);
        mainTabButton5 = (Button) findViewById(R.id.tabbar_btn_main_05);
        mainTabButton5.setOnClickListener(this);
        mainTabButton5.setSelected(false);

        displayList = new ArrayList<HashMap<String, Object>>();
        friendList = new ArrayList<HashMap<String, Object>>();
        // The adapter draws displayList, not friendList, so rows appear only after sortAndDisplay
        // copies them.
        adapter = new FriendListAdapter(this, R.layout.listview_cell_friend_list, displayList);
        adapter.activity = this;
        friendListView.setAdapter(adapter);

        storeButton = (ImageButton)findViewById(R.id.ctrl_btn_store);
        storeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ParseObject userRecord = ParseUser.getCurrentUser();
                int gender = userRecord.getInt("pf_gender");
                int member_status = userRecord.getInt("member_status");     // 0: 가입승인 대기중, 1:가입승인 수락
                // Members still pending approval only see an explanatory dialog, whose text
                // differs by pf_gender, and the store is not opened.
                if( member_status == 0 ) {

                    if( gender == 1 ){
                        AlertDialog.Builder builder = new AlertDialog.Builder(View_ChattingListActivity.this);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(true);
                        builder.setTitle("체험버전 안내");
                        builder.setMessage("회원님은 현재 가입승인 대기중 입니다.\n승인이 완료되면 어플 이용이 가능합니다.\n\n빠른 승인을 위해서는 [환경설정] -> [프로필 보기] 에서 사진 및 소개를 기준에 맞게 잘 작성하셨는지 반드시 확인해 주시기 바랍니다.");
                        AppConfig.getInstance().showDialogSafely(activity, builder);
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(View_ChattingListActivity.this);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setCancelable(true);
                        builder.setTitle("조금만 기다려주세요.");
                        builder.setMessage("회원님은 현재 가입승인 대기중 입니다.\n가입이 완료되면 모든 기능 이용이 가능합니다.\n\n회원님께서 최대한 빠르게 심사가 완료 될 수 있도록 최선을 다하겠습니다.");
                        AppConfig.getInstance().showDialogSafely(activity, builder);
                    }
                    return;
                }
                else {

                    // When isOneStore() is true the store is refused, and that dialog also closes
                    // this screen.
                    if (AppConfig.getInstance().isOneStore()) {
                        showUnsupportedVersionDialog();
                        return;
                    }

                    final Intent intent;
                    if( gender == 1 ) {
                        intent = new Intent(View_ChattingListActivity.this, View_StoreManActivity.class);
                    }
                    else {
                        intent = new Intent(View_ChattingListActivity.this, View_StoreManActivity.class);
                    }

                    // overridePendingTransition(0, 0) makes the store appear without an animation,
                    // matching the tab switches.
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
            }
        });

        loadFriendList();
    }

    /**
     * Reapplies the same limit rules as loadFriendList every time the screen returns to the front,
     * because other screens share and may change these singleton fields.
     */
    @Override
    public void onResume() {
        super.onResume();

        final ParseUser me = ParseUser.getCurrentUser();
        int gender = me.getInt("pf_gender");

        if(gender==1) {
            AppConfig.getInstance().maxMatches = 15;
        } else {
            AppConfig.getInstance().maxMatches = 5;
        }
        AppConfig.getInstance().maxChats = 5;
        AppConfig.getInstance().maxVotes = 5;
        if(AppConfig.getInstance().isLimitMode()==true) {
            AppConfig.getInstance().maxMatches = 0;
            AppConfig.getInstance().maxChats = 0;
        }
    }

    /**
     * Removing the entry keeps the exit loop from finishing an activity that has already been
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        AppConfig.getInstance().activityStack.remove(this);
        super.onDestroy();
    }
}
