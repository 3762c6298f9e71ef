package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Implements View.OnClickListener for the tab bar buttons and the refresh button; the other
 * buttons get their own anonymous listeners in onCreate.
 */
public class View_LoungeActivity extends Activity implements View.OnClickListener {

    /**
     * Orders lounge rows oldest first by the Date under createdAt. Collections.sort is stable, and
     * buildDisplayList then groups rows by step in separate passes, so rows within one step keep
     * this chronological order when they are paired into cells.
     */
    private static final Comparator<HashMap<String, Object>> createdAtComparator = new Comparator<HashMap<String, Object>>() {
        @Override
        public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
            return ((Date) lhs.get("createdAt")).compareTo((Date) rhs.get("createdAt"));
        }
    };
    /**
     * Set to this in onCreate and handed to AppConfig helpers and dialogs from inner callbacks,
     * where this would refer to the anonymous class instead.
     */
    private Activity activity;
    /**
     * Spinner for the purchase chain, opened by showProgress(true) and closed through
     * AppConfig.dismissDialogSafely.
     */
    private ProgressDialog progressDialog;
    /**
     * Dialog for the lounge loading chain; it is closed by the polling thread that
     * showLoadingDialog starts, not by the code that finishes loading.
     */
    private ProgressDialog loadingDialog;
    private ListView loungeListView;
    private LoungeListAdapter adapter;
    /**
     * Rows gathered by loadNewLounge and loadRecentLounge, each a map with object_id, target_id,
     * lounge_step and createdAt. It is cleared only at the start of loadNewLounge, so the recent
     * stage appends to what the new stage collected, and buildDisplayList appends fetchedList as
     * well.
     */
    public ArrayList<HashMap<String, Object>> loungeList;
    /**
     * Saved candidate names resolved to users by loadProfiles, each with lounge_step 0 and no
     * object_id; buildDisplayList merges them into loungeList.
     */
    public ArrayList<HashMap<String, Object>> fetchedList;
    /**
     * Backing list of LoungeListAdapter: one map per cell with first_ and second_ target and step
     * entries, object entries for steps above 0, and the first_Image and second_Image bitmaps that
     * loadImage adds. Positions in this list are the row numbers kept in AppConfig's selected and
     * finished rows.
     */
    public ArrayList<HashMap<String, Object>> cellItems;
    /**
     * Read by the background thread started in showLoadingDialog; volatile so that the write from
     * showLoadingDialog(false) becomes visible to that thread.
     */
    private volatile boolean loadingFlag = false;
    /**
     * Number of candidates offered per purchase; candidate queries ask for pageSize + 1 rows and,
     * except for the last fallback, accept the result only when at least pageSize come back.
     */
    int pageSize = 10;
    /**
     * Chosen by the purchase dialogs before reloadLounge runs; the candidate queries raise their
     * pf_help floor to 1 when it is true, and applyPurchase then charges top8Hearts instead of
     * firstLoginHearts.
     */
    boolean isTop8Purchase = false;
    /**
     * Outstanding user lookups for the current stage of the lounge chain; the callback that brings
     * it to zero starts the next stage.
     */
    int pendingCount = 0;
    /**
     * Outstanding lookups in loadProfiles; buildDisplayList runs when it reaches zero.
     */
    int remainingFetches = 0;
    /**
     * Heart price of the extra-candidates purchase: 19 for gender 1 and 9 otherwise, set in
     * onCreate.
     */
    int firstLoginHearts;
    /**
     * Heart price of the top 8% purchase: 39 for gender 1 and 19 otherwise, set in onCreate.
     */
    int top8Hearts;
    ImageButton refreshButton;
    ImageButton freeStoreButton;
    ImageButton allGiveUpButton;
    ImageButton realTimeButton;
    ImageButton moreLoungeButton;
    ImageButton moreTop8Button;
    Button tabHomeButton;
    Button tabResultButton;
    Button tabChatButton;
    Button tabSettingButton;
    Button tabCenterButton;

    /**
     * Handles the lounge_popup_delete local broadcast, registered in onCreate and removed in
     * onDestroy. When the payload is popup_delete_ok it removes the cell whose index AppConfig
     * holds as the finished row, then updates buttons, selection and the list.
     */
    private BroadcastReceiver popupDeleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data = intent.getStringExtra("get_popup_data");
                // With no get_popup_data extra, data is null and equals throws; the catch block
                // then resets both row markers and calls refreshAd.
                if (data.equals("popup_delete_ok")) {
                    int iLevel = AppConfig.getInstance().getFinishedRow();
                    // A finished row of -1 means there is nothing to remove, so the else branch
                    // only clears the selection.
                    if (iLevel >= 0) {
                        cellItems.remove(iLevel);
                        // Once the last cell is gone the list is hidden, and for gender 2 the free
                        // store button replaces the give-up-all button.
                        if (cellItems.size() < 1) {
                            loungeListView.setVisibility(View.GONE);
                            // pf_gender is read from the locally held current user object.
                            int gender = ParseUser.getCurrentUser().getInt("pf_gender");
                            if (gender == 2) {
                                freeStoreButton.setVisibility(View.VISIBLE);
                                allGiveUpButton.setVisibility(View.GONE);
                            }
                            AppConfig.getInstance().setSelectedRow(-1);
                        } else {
                            // When AppConfig's isRefreshing is set, the next cell opens at once:
                            // the one that slid into the removed index, or the one before it if
                            // the removed cell was last. Example: with four cells and row 3
                            // removed, the size becomes 3, 3 is not below 3, so openSelect(2)
                            // runs.
                            if (AppConfig.getInstance().isRefreshing) {
                                if (cellItems.size() > iLevel) {
                                    openSelect(iLevel);
                                } else {
                                    openSelect(iLevel - 1);
                                }
                            } else {
                                AppConfig.getInstance().setSelectedRow(-1);
                            }
                            // The refresh button stays hidden for 2200 ms after a removal, so no
                            // refresh can be started during that window.
                            refreshButton.setVisibility(View.GONE);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    refreshButton.setVisibility(View.VISIBLE);
                                }
                            }, 2200);
                        }
                        // runOnUiThread makes sure the adapter refresh runs on the UI thread,
                        // whichever thread delivered the broadcast.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    } else {
                        AppConfig.getInstance().setSelectedRow(-1);
                    }
                    // Clearing the finished row means a repeated broadcast falls into the -1
                    // branch instead of removing a second cell.
                    AppConfig.getInstance().setFinishedRow(-1);
                }
            }
            catch (Exception ex) {
                AppConfig.getInstance().setSelectedRow(-1);
                AppConfig.getInstance().setFinishedRow(-1);
                refreshAd();
            }
        }
    };

    /**
     * First stage of the lounge loading chain: fetches up to 27 new lounge rows addressed to the
     * current user from the class named by classPrefix, resolves each sender to a user record,
     * keeps only users with member_status 1, and then moves on to loadRecentLounge. It opens the
     * loading dialog that a later stage or an error branch releases.
     */
    public void loadNewLounge() {
        showLoadingDialog(true);
        ParseUser parseUser = ParseUser.getCurrentUser();
        // The class name comes from AppConfig.classPrefix; only the four listed keys are fetched,
        // and user_nickname names the sender looked up below.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().classPrefix);
        query.selectKeys(Arrays.asList("lounge_step","ment_number","string_ment1","user_nickname"));
        // The cache flag under classPrefix + "1" is set after each successful load and cleared by
        // chooseAll; while it is set, a cached result is reused if young enough, otherwise the
        // query always goes to the network.
        if(AppConfig.getInstance().isCashSet(AppConfig.getInstance().classPrefix+"1", this)){
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
            int usex = parseUser.getInt("pf_gender");
            // Maximum cache age is 30 000 ms for gender 1 and 10 000 ms for anyone else.
            query.setMaxCacheAge(usex == 1 ? 30 * 1000 : 10 * 1000);
        } else {
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        }
        // Rows must target the current username and still be flagged as new; chooseAll clears
        // is_new_lounge on the step-1 rows it settles.
        query.whereEqualTo("target_nickname", parseUser.getUsername());
        query.whereEqualTo("is_new_lounge",Boolean.valueOf(true));
        // Highest steps come first, so when more than 27 rows match, the lowest-step ones are the
        // ones left out.
        query.orderByDescending("lounge_step");
        query.setLimit(27);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException e) {
                if (e == null) {
                    AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix+"1",Boolean.valueOf(true), View_LoungeActivity.this.activity);
                    // loungeList is cleared here, before any lookup callback can add to it;
                    // loadRecentLounge later appends to the same list.
                    loungeList.clear();
                    if (scoreList.size() > 0) {
                        // Every row gets one lookup, so the count starts at the row count and
                        // whichever callback brings it to zero continues the chain. Example: 3
                        // rows give pendingCount 3, and the third reply to arrive, in whatever
                        // order, calls loadRecentLounge.
                        pendingCount = scoreList.size();
                        for (final ParseObject parseObject : scoreList) {
                            ParseQuery<ParseUser> pQuery = ParseUser.getQuery();
                            // Only these profile fields are fetched; loadImage later reads
                            // imgFile1 from the user objects stored here.
                            pQuery.selectKeys(Arrays.asList("username", "imgFile1", "imgFile2", "imgFile3","member_status", "user_total_login",
                                            "pf_help","pf_myintro","pf_wonder","pf_age", "pf_job","pf_height","pf_blood","pf_city", "pf_city_detail",
                                            "xp_cat","xp_dog","xp_love","xp_friend","xp_flower","xp_luck","xp_sun","xp_lake","InstallationId"));
                            pQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                            // A cached answer may be used for up to AppConfig's timeout in
                            // seconds, times 1000 for milliseconds.
                            pQuery.setMaxCacheAge(AppConfig.getInstance().getTimeoutSeconds()*1000);
                            pQuery.whereEqualTo("username", parseObject.get("user_nickname"));
                            pQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                public void done(ParseUser object, ParseException e) {
                                    if (e == null) {
                                        if(object!=null){
                                            int member_status = object.getInt("member_status");
                                            // Senders whose member_status is not 1, and lookups
                                            // that failed or found nothing, are dropped without
                                            // stopping the chain.
                                            if(member_status == 1){
                                                HashMap<String, Object> dictionary = new HashMap<String, Object>();
                                                // object_id keeps the lounge row itself, which
                                                // openSelect and chooseAll read later for cells
                                                // above step 0.
                                                dictionary.put("object_id", parseObject);
                                                dictionary.put("target_id", object);
                                                // The stored lounge_step decides where
                                                // buildDisplayList places the row in its step order.
                                                int lounge_step = parseObject.getInt("lounge_step");
                                                dictionary.put("lounge_step", lounge_step);
                                                // createdAt is the lounge row's creation time, which
                                                // createdAtComparator sorts on.
                                                dictionary.put("createdAt",parseObject.getCreatedAt());
                                                loungeList.add(dictionary);
                                            }
                                        }
                                    }
                                    // Decremented on every outcome, including failures, so one
                                    // failed lookup cannot stall the chain.
                                    pendingCount--;
                                    if(pendingCount == 0){
                                        // With AppConfig.autoSave set, the next stage is delayed
                                        // 100 ms and the flag is cleared here.
                                        if(AppConfig.getInstance().autoSave){
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    loadRecentLounge();
                                                }
                                            }, 100);
                                            AppConfig.getInstance().autoSave = false;
                                        } else {
                                            loadRecentLounge();
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        if(AppConfig.getInstance().autoSave){
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    loadRecentLounge();
                                }
                            }, 100);
                            AppConfig.getInstance().autoSave = false;
                        } else {
                            loadRecentLounge();
                        }
                    }
                } else {
                    // Failure stops the chain here: the toast carries err_01, the loading dialog
                    // is released, and the adapter redraws whatever cellItems already holds.
                    Toast.makeText(
                            View_LoungeActivity.this,
                            "라운지 데이터 로딩 실패.(err_01)\n현재 서버가 혼잡하오니 잠시 후 다시 접속해 주세요.",
                            Toast.LENGTH_SHORT).show();
                    showLoadingDialog(false);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Second stage of the chain: fetches up to 5 unanswered rows (result 0) addressed to the
     * current user from the class named by cityName, created within five days before the session
     * start, and adds each sender with member_status 1 to loungeList as a step-4 row. It then
     * calls loadCachedLounge.
     */
    public void loadRecentLounge() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        // Rows come from the class named by AppConfig.cityName and must name the current user as
        // target.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().cityName);
        query.selectKeys(Arrays.asList("user_nickname","target_nickname","ment","result"));
        // Whether a cached result may be used depends on AppConfig.analyticsEnabled; the maximum
        // age is 60 000 ms for gender 1 and 10 000 ms otherwise.
        if(AppConfig.getInstance().analyticsEnabled) {
            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
            int usex = parseUser.getInt("pf_gender");
            query.setMaxCacheAge(usex == 1 ? 60*1000 : 10*1000);
        } else {
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
        }
        query.whereEqualTo("target_nickname", parseUser.getUsername());
        query.whereEqualTo("result",Integer.valueOf(0));
        // The lower bound is five calendar days before AppConfig's session start. Example: a
        // session that started at 09:00 on some day D matches only rows created after 09:00 on day
        // D minus 5.
        Date begintime=AppConfig.getInstance().getSessionStart();
        Calendar cal=Calendar.getInstance();
        cal.setTime(begintime);
        cal.add(Calendar.DAY_OF_MONTH, -5);
        begintime=cal.getTime();
        query.whereGreaterThan("createdAt",begintime);
        int minLimit = 5;
        // At most 5 such rows per load.
        query.setLimit(minLimit);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException e) {
                if (e == null) {
                    if (scoreList.size() > 0) {
                        // pendingCount is reused here; this method is started only from
                        // loadNewLounge's completion paths, after that stage's count has reached
                        // zero.
                        pendingCount = scoreList.size();
                        for (final ParseObject parseObject : scoreList) {
                            ParseQuery<ParseUser> pQuery = ParseUser.getQuery();
                            pQuery.selectKeys(Arrays.asList("username", "imgFile1", "imgFile2", "imgFile3","member_status", "user_total_login",
                                    "pf_help","pf_myintro","pf_wonder","pf_age", "pf_job","pf_height","pf_blood","pf_city", "pf_city_detail",
                                    "xp_cat","xp_dog","xp_love","xp_friend","xp_flower","xp_luck","xp_sun","xp_lake","InstallationId"));
                            pQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                            pQuery.setMaxCacheAge(AppConfig.getInstance().getTimeoutSeconds()*1000);
                            // Same user lookup as in loadNewLounge, keyed by the row's
                            // user_nickname.
                            pQuery.whereEqualTo("username", parseObject.get("user_nickname"));
                            pQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                                public void done(ParseUser object, ParseException e) {
                                    if (e == null) {
                                        if(object!=null){
                                            int member_status = object.getInt("member_status");
                                            if(member_status == 1){
                                                HashMap<String, Object> dictionary = new HashMap<String, Object>();
                                                dictionary.put("object_id", parseObject);
                                                dictionary.put("target_id", object);
                                                // Every row from this query becomes step 4, whatever
                                                // the stored data holds, so buildDisplayList gives
                                                // it a cell of its own paired with the current user.
                                                int lounge_step = 4;
                                                dictionary.put("lounge_step", lounge_step);
                                                dictionary.put("createdAt",parseObject.getCreatedAt());
                                                loungeList.add(dictionary);
                                            }
                                        }
                                    }
                                    pendingCount--;
                                    // When the last lookup returns, the chain continues with
                                    // loadCachedLounge, delayed 100 ms if autoSave is still set.
                                    if(pendingCount == 0){
                                        if(AppConfig.getInstance().autoSave){
                                            new Handler().postDelayed(new Runnable() {
                                                public void run() {
                                                    loadCachedLounge();
                                                }
                                            }, 100);
                                            AppConfig.getInstance().autoSave = false;
                                        } else {
                                            loadCachedLounge();
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        // No recent rows: the chain goes on to loadCachedLounge with the same
                        // delay rule.
                        if(AppConfig.getInstance().autoSave){
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    loadCachedLounge();
                                }
                            }, 100);
                            AppConfig.getInstance().autoSave = false;
                        } else {
                            loadCachedLounge();
                        }
                    }
                } else {
                    // On failure the chain stops with the err_612 toast; rows already gathered by
                    // loadNewLounge stay in loungeList but are not laid out.
                    Toast.makeText(
                            View_LoungeActivity.this,
                            "라운지 데이터 로딩 실패.(err_612)\n현재 서버가 혼잡하오니 잠시 후 다시 접속해 주세요.",
                            Toast.LENGTH_SHORT).show();
                    showLoadingDialog(false);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }
    /**
     * Appends the given usernames to the history array of the per-user stats row in the deviceName
     * class and saves it in the background. Nothing happens for a null list or when no user is
     * signed in.
     */
    public void saveHistory(final ArrayList<String> ar_history) {
        if (ar_history == null) {
            return;
        }
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser == null) {
            return;
        }
        // When AppConfig already holds the stats row it is updated directly; otherwise it is
        // looked up by username first.
        if(AppConfig.getInstance().getStatsObject() != null){
            AppConfig.getInstance().getStatsObject().addAll("history",ar_history);
            AppConfig.getInstance().getStatsObject().saveInBackground();
        } else {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().deviceName);
            query.selectKeys(Arrays.asList("username"));
            query.whereEqualTo("username", parseUser.getUsername());
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> scoreList, ParseException e) {
                    if (e == null) {
                        // If the lookup fails or finds no row, the names are not appended anywhere
                        // remote.
                        if (scoreList.size() > 0) {
                            // The first match is cached in AppConfig so later calls skip the
                            // lookup.
                            AppConfig.getInstance().setStatsObject(scoreList.get(0));
                            AppConfig.getInstance().getStatsObject().addAll("history",ar_history);
                            AppConfig.getInstance().getStatsObject().saveInBackground();
                        }
                    }
                }
            });
        }
    }

    /**
     * Fills one cell's thumbnail: index 1 targets the first user and stores first_Image, any other
     * index targets the second user and stores second_Image. A locally cached bitmap keyed by the
     * user's objectId is used when present; otherwise imgFile1 is downloaded, decoded, cached and
     * stored. buildDisplayList schedules one call per slot.
     */
    public void loadImage(final int position,int index) {
        // cellData is read once at call time; the download callback rereads cellItems by position
        // because the list may have changed by then.
        final HashMap<String, Object> cellData = cellItems.get(position);
        if (index == 1) {
            try{
                ParseUser first_Target_ID = (ParseUser) cellData.get("first_target_id");
                if (first_Target_ID != null) {
                    String objectId = first_Target_ID.getObjectId();
                    // Bitmaps are cached under the user_small_image kind and the target's
                    // objectId.
                    Bitmap bitmap = AppConfig.getInstance().loadBitmap("user_small_image", objectId,activity);
                    if(bitmap!=null){
                        // data is the same map as cellData unless the list changed in between; set
                        // writes it back at the same position.
                        HashMap<String, Object> data = cellItems.get(position);
                        if (data != null) {
                            // Every stored thumbnail is resized to 80 by 80.
                            Bitmap resized = BitmapUtil.resizeBitmap(bitmap,80,80);
                            data.put("first_Image", resized);
                            cellItems.set(position, data);
                        }
                        // Only the call for the last cell triggers an adapter refresh, so a full
                        // pass redraws the list once rather than once per cell.
                        if (cellItems.size() - 1 == position) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        // Cache miss: the photo comes from the target's imgFile1 field, which
                        // loadNewLounge, loadRecentLounge and loadProfiles include in their key
                        // lists.
                        ParseFile imgFile = (ParseFile) first_Target_ID.get("imgFile1");
                        if (imgFile != null) {
                            GetDataCallback callback = new GetDataCallback() {
                                public void done(byte[] data, ParseException e) {
                                    if (e == null) {
                                        // decodeSampledBitmap is asked for 80 by 80, and the
                                        // result is resized again to exactly that size.
                                        Bitmap bm = AppConfig.getInstance().decodeSampledBitmap(data, 80, 80);
                                        if (bm != null) {
                                            Bitmap rbitmap = BitmapUtil.resizeBitmap(bm,80,80);
                                            if (cellItems != null) {
                                                // The position is checked against the current size
                                                // because cells can be removed between scheduling
                                                // and the end of the download.
                                                if (cellItems.size() > position) {
                                                    HashMap<String, Object> itemData = cellItems.get(position);
                                                    if (itemData != null) {
                                                        itemData.put("first_Image", rbitmap);
                                                        cellItems.set(position, itemData);
                                                        ParseUser first_Target_ID = (ParseUser) itemData.get("first_target_id");
                                                        String objectId = first_Target_ID.getObjectId();
                                                        if (objectId != null && !objectId.isEmpty()) {
                                                            // The decoded bitmap bm, not the resized copy, goes
                                                            // into the local cache, so the next pass finds it
                                                            // through loadBitmap and skips the download.
                                                            AppConfig.getInstance().saveBitmap(bm, "user_small_image", objectId, activity);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // A failed download is reported by saving a row in the
                                        // errorLogClass class with the reporting user, the target,
                                        // the message, the localized message, the numeric code,
                                        // the gender and the platform tag.
                                        String perror = e.getMessage();
                                        String announcement = e.getLocalizedMessage();
                                        int code = e.getCode();
                                        ParseUser muser = ParseUser.getCurrentUser();
                                        String username = muser.getUsername();
                                        ParseUser ptarget_Id = (ParseUser) cellData.get("first_target_id");
                                        String targetName = "";
                                        if (ptarget_Id != null) {
                                            targetName = ptarget_Id.getUsername();
                                        }
                                        // The Parse error code is stored as decimal text in desc2;
                                        // a code of 100 becomes "100".
                                        String errorcode = String.format("%d", code);
                                        ParseObject errorObject = new ParseObject(AppConfig.getInstance().errorLogClass);
                                        if (username != null) {
                                            errorObject.put("report_username", username);
                                        }
                                        if (targetName != null) {
                                            errorObject.put("target_username", targetName);
                                        }
                                        if (perror != null) {
                                            errorObject.put("error", perror);
                                        }
                                        errorObject.put("desc", announcement);
                                        errorObject.put("desc2", errorcode);
                                        errorObject.put("pf_gender", muser.getInt("pf_gender"));
                                        errorObject.put("device", "And");
                                        errorObject.saveInBackground();
                                    }
                                    // The last cell triggers a refresh whether the download
                                    // succeeded or not.
                                    int last = cellItems.size() - 1;
                                    if (last == position) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            };
                            // The download runs in the background; its callback writes into
                            // cellItems by position.
                            imgFile.getDataInBackground(callback);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception while handling the first slot still redraws the list and logs a
                // row whose desc is loadImages firstImage.
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                String perror = ex.getMessage();
                ParseUser parseUser = ParseUser.getCurrentUser();
                String username = parseUser.getUsername();
                ParseUser ptarget_Id = (ParseUser) cellData.get("first_target_id");
                String targetName = "";
                if (ptarget_Id != null) {
                    targetName = ptarget_Id.getUsername();
                }
                ParseObject errorObject = new ParseObject(AppConfig.getInstance().errorLogClass);
                if (username != null) {
                    errorObject.put("report_username", username);
                }
                if (targetName != null) {
                    errorObject.put("target_username", targetName);
                }
                if (perror != null) {
                    errorObject.put("error", perror);
                }
                errorObject.put("desc", "loadImages firstImage");
                errorObject.put("pf_gender", parseUser.getInt("pf_gender"));
                errorObject.saveInBackground();
            }
        } else {
            // Index other than 1: the same cache-then-download steps for the second user, stored
            // as second_Image; for step-4 cells that user is the current user.
            try{
                ParseUser second_Target_ID = (ParseUser) cellData.get("second_target_id");
                if (second_Target_ID != null) {
                    String objectId = second_Target_ID.getObjectId();
                    Bitmap bitmap = AppConfig.getInstance().loadBitmap("user_small_image", objectId,activity);
                    if(bitmap!=null){
                        HashMap<String, Object> data = cellItems.get(position);
                        if (data != null) {
                            Bitmap resized = BitmapUtil.resizeBitmap(bitmap,80,80);
                            data.put("second_Image", resized);
                            cellItems.set(position, data);
                        }
                        if (cellItems.size() - 1 == position) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        ParseFile imgFile = (ParseFile) second_Target_ID.get("imgFile1");
                        if (imgFile != null) {
                            GetDataCallback callback = new GetDataCallback() {
                                public void done(byte[] data, ParseException e) {
                                    if (e == null) {
                                        Bitmap bm = AppConfig.getInstance().decodeSampledBitmap(data, 80, 80);
                                        if (bm != null) {
                                            Bitmap rbitmap = BitmapUtil.resizeBitmap(bm,80,80);
                                            if (cellItems != null) {
                                                if (cellItems.size() > 0) {
                                                    HashMap<String, Object> itemData = cellItems.get(position);
                                                    if (itemData != null) {
                                                        itemData.put("second_Image", rbitmap);
                                                        cellItems.set(position, itemData);
                                                        ParseUser second_Target_ID = (ParseUser) itemData.get("second_target_id");
                                                        String objectId = second_Target_ID.getObjectId();
                                                        if (objectId != null && !objectId.isEmpty()) {
                                                            AppConfig.getInstance().saveBitmap(bm, "user_small_image", objectId, activity);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    int last = cellItems.size() - 1;
                                    if (last == position) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    }
                                }
                            };
                            imgFile.getDataInBackground(callback);
                        }
                    }
                }
            } catch (Exception ex) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                String perror = ex.getMessage();
                ParseUser parseUser = ParseUser.getCurrentUser();
                String username = parseUser.getUsername();
                ParseUser ptarget_Id = (ParseUser) cellData.get("second_target_id");
                String targetName = "";
                if (ptarget_Id != null) {
                    targetName = ptarget_Id.getUsername();
                }
                ParseObject errorObject = new ParseObject(AppConfig.getInstance().errorLogClass);
                if (username != null) {
                    errorObject.put("report_username", username);
                }
                if (targetName != null) {
                    errorObject.put("target_username", targetName);
                }
                if (perror != null) {
                    errorObject.put("error", perror);
                }
                errorObject.put("desc", "loadImages second");
                errorObject.put("pf_gender", parseUser.getInt("pf_gender"));
                errorObject.saveInBackground();
            }
            // Cells 0 to 6 also trigger a refresh each time their second image is requested, on
            // top of the last-cell refresh, so the first seven cells redraw as soon as a cached
            // second image is set.
            if (position < 7) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Makes sure AppConfig holds the current user's save record from the genderKey class before
     * loadSelectHistory runs; called once from onCreate. With a record already cached, or no
     * signed-in user, it goes straight on.
     */
    public void checkPermission(){
        //허용여부 확인한다.
        if(AppConfig.getInstance().getSaveRecord()!=null){
            loadSelectHistory();
        } else {
            final ParseUser parseUser = ParseUser.getCurrentUser();
            if (parseUser == null) {
                loadSelectHistory();
            } else {
                ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().genderKey);
                query.selectKeys(Arrays.asList("isPermit"));
                query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                // A cached result counts for AppConfig's timeout in seconds, converted to
                // milliseconds.
                query.setMaxCacheAge(AppConfig.getInstance().getTimeoutSeconds() * 1000);
                String uuid = AppConfig.getInstance().getAdvertisingId();
                // The advertising id is added to the filter only when it is longer than 10
                // characters; otherwise the record is matched by username alone.
                if(uuid!=null&&uuid.length()>10){
                    query.whereEqualTo("uuid", uuid);
                }
                query.whereEqualTo("username", parseUser.getUsername());
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> scoreList, ParseException e) {
                        if (e == null) {
                            // A found record is cached; an empty result clears the cache, so the
                            // next purchase creates a new genderKey row.
                            if (scoreList.size() > 0) {
                                AppConfig.getInstance().setSaveRecord(scoreList.get(0));
                            } else {
                                AppConfig.getInstance().setSaveRecord(null);
                            }
                        }
                        // loadSelectHistory follows 100 ms later whether the query succeeded or
                        // not.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                loadSelectHistory();
                            }
                        }, 100);
                    }
                });
            }
        }
    }


    /**
     * Offers the once-a-day extra-candidates purchase. If is_more_first_login is already set on
     * the user (applyPurchase sets it), only an information dialog appears; otherwise a confirm
     * dialog checks the heart balance and starts reloadLounge.
     */
    public void showMoreFirstDialog(){
        ParseUser parseUser = ParseUser.getCurrentUser();
        boolean is_more_first_login = parseUser.getBoolean("is_more_first_login");
        AlertDialog.Builder alert;
        String messageBody = "";
        if (is_more_first_login) {
            alert = new AlertDialog.Builder(this);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);
            alert.setTitle("이성 더 보기는 하루에 한번!");
            messageBody = "오늘은 더이상 이성 더 보기를 하실수 없습니다.\n이성 더 보기는 매일 새벽에 초기화 됩니다.";
        } else {
            alert = new AlertDialog.Builder(this);
            alert.setPositiveButton("이성 더보기", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ParseUser parseUser = ParseUser.getCurrentUser();
                    int store_heart = parseUser.getInt("store_heart");
                    // The balance is read from the locally held user object; a balance below
                    // firstLoginHearts shows the required amount instead of buying. Example: 12
                    // hearts against a price of 19 is refused.
                    if(store_heart<firstLoginHearts){
                        AlertDialog.Builder alertb = new AlertDialog.Builder(View_LoungeActivity.this);
                        alertb.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertb.setTitle("확인");
                        String msg = String.format("이성을 더 보기 위한 하트가 부족합니다!\n( 하트 %d개 필요 )",firstLoginHearts);
                        alertb.setMessage(msg);
                        AppConfig.getInstance().showDialogSafely(activity,alertb);
                    } else {
                        // isTop8Purchase must be set before reloadLounge because the candidate
                        // queries and applyPurchase read it at the end of the chain.
                        isTop8Purchase = false;
                        reloadLounge();
                    }
                }
            }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setTitle("이성 더 보기");
            // For gender 1 the text offers pageSize, 10, candidates for 19 hearts.
            messageBody = String.format("%d명의 이성을 더 보기 하시겠습니까?\n\n( 하트 %d개 소모 )", pageSize, firstLoginHearts);
        }
        alert.setMessage(messageBody);
        AppConfig.getInstance().showDialogSafely(activity, alert);
    }
    /**
     * Top 8% counterpart of showMoreFirstDialog: uses the is_more_top8 flag and the top8Hearts
     * price, and sets isTop8Purchase to true before reloadLounge.
     */
    public void showMoreTop8Dialog(){
        ParseUser ownerUser = ParseUser.getCurrentUser();
        boolean isTop8Member = ownerUser.getBoolean("is_more_top8");
        AlertDialog.Builder alert;
        String messageBody = "";
        String titleBody = "";
        if (isTop8Member == true) {
            alert = new AlertDialog.Builder(this);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);
            alert.setTitle("상위8% 이성 보기는 하루에 한번!");
            messageBody = "\n오늘은 더이상 상위 8% 이성 보기를 하실 수 없습니다.\n\n매일 새벽에 초기화 됩니다.";
            alert.setMessage(messageBody);
            AppConfig.getInstance().showDialogSafely(activity, alert);
        } else {
            int userx = ownerUser.getInt("pf_gender");
            // The title wording depends on pf_gender, 1 versus anything else.
            titleBody = userx == 1 ? "'꽃보다' 예쁜 상위 8% 이성!" : "'꽃보다' 멋진 상위 8% 이성!";
            alert = new AlertDialog.Builder(this);
            alert.setPositiveButton("이성 더 보기", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    ParseUser parseUser = ParseUser.getCurrentUser();
                    int store_heart = parseUser.getInt("store_heart");
                    if(store_heart<top8Hearts){
                        AlertDialog.Builder alertb = new AlertDialog.Builder(View_LoungeActivity.this);
                        alertb.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertb.setTitle("확인");
                        // %% is needed because the string goes through String.format; it prints as
                        // a single percent sign.
                        String msg = String.format("상위 8%% 이성 보기를 위한 하트가 부족합니다!\n\n( 하트 %d개 필요 )",top8Hearts);
                        alertb.setMessage(msg);
                        AppConfig.getInstance().showDialogSafely(View_LoungeActivity.this.activity, alertb);
                    } else {
                        isTop8Purchase = true;
                        reloadLounge();
                    }
                }
            }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setTitle(titleBody);
            // This text is also a format string, so its %% becomes % after the String.format call
            // below, and its two %d take pageSize and top8Hearts.
            messageBody = "상위8%% 이성 보기는 단순히 점수높고 인기만 많은 이성이 소개되는 것이 아닙니다.\n\n'인기도','접속률','활동내역'등을 종합하여 엄선된 회원들 이며 경고등 조금이라도 불성실하다고 판단된 회원들은 전부 제외됩니다.\n\n꽃보다 매력있고 '매칭률' 높은 이성을 지금 소개받아 보세요!!\n\n( %d명의 이성, 하트 %d개 소모 )";
            messageBody = String.format(messageBody,pageSize,top8Hearts);
            alert.setMessage(messageBody);
            AppConfig.getInstance().showDialogSafely(activity, alert);
        }
    }

    /**
     * Last step of a purchase, called from each candidate query's save callback whether the save
     * succeeded or not. It sets the daily flag, bumps the purchase counter, moves the price from
     * store_heart to store_heart_use, logs the purchase, resets the bottom buttons and restarts
     * the lounge chain.
     */
    public void applyPurchase(){
        String logItem = "";
        int logPrice = 0;
        ParseUser parseUser = ParseUser.getCurrentUser();
        if(isTop8Purchase == true){
            logItem = "8% 더보기";
            logPrice = top8Hearts;
            // Setting is_more_top8 is what makes showMoreTop8Dialog refuse a second purchase.
            parseUser.put("is_more_top8",Boolean.valueOf(true));
            parseUser.increment("more_top8");
            // Example: a top 8% purchase by gender 1 subtracts 39 from store_heart and adds 39 to
            // store_heart_use.
            parseUser.increment("store_heart",Integer.valueOf(-logPrice));
            parseUser.increment("store_heart_use", Integer.valueOf(logPrice));
            parseUser.saveInBackground();
        } else {
            logItem = "이성 더보기";
            logPrice = firstLoginHearts;
            parseUser.put("is_more_first_login",Boolean.valueOf(true));
            parseUser.increment("more_first_login");
            parseUser.increment("store_heart",Integer.valueOf(-logPrice));
            parseUser.increment("store_heart_use", Integer.valueOf(logPrice));
            parseUser.saveInBackground();
        }
        AppConfig.getInstance().logPurchaseDelayed(logItem, "", logPrice, 1);
        int user_status = parseUser.getInt("member_status");
        // For members with status 1, gender 1 sees the free store button and everyone else the
        // give-up-all button; other statuses keep their current buttons.
        if (user_status == 1) {
            int user_sex = parseUser.getInt("pf_gender");
            if (user_sex == 1){
                freeStoreButton.setVisibility(View.VISIBLE);
                allGiveUpButton.setVisibility(View.GONE);
            } else {
                freeStoreButton.setVisibility(View.GONE);
                allGiveUpButton.setVisibility(View.VISIBLE);
            }
        }
        // After 100 ms the spinner from reloadLounge closes and loadNewLounge rebuilds the list,
        // which then reads the names just saved to lounge_f.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showProgress(false);
                loadNewLounge();
            }
        }, 100);
    }

    /**
     * Starts the purchase chain: Parse's query cache is cleared so the following queries cannot be
     * answered from cache, the spinner opens, and ensureHistory continues.
     */
    public void reloadLounge(){
        ParseQuery.clearAllCachedResults();
        showProgress(true);
        ensureHistory();
    }

    /**
     * Shows a dialog offering to open View_Setting_LoginInfoActivity when the Server_Segment
     * preference is 1 or 2; 0 or any other value shows nothing. buildDisplayList calls it on every
     * rebuild.
     */
    public void showServerNotice(){
        SharedPreferences prefs = getSharedPreferences("Server_Segment", Context.MODE_PRIVATE);
        int server_segment = prefs.getInt("Server_Segment", 0);
        if(server_segment==1||server_segment==2) {
            AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
            alert.setPositiveButton("서버 변경", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent myIntent = new Intent(View_LoungeActivity.this, View_Setting_LoginInfoActivity.class);
                    startActivity(myIntent);
                    overridePendingTransition(0, 0);
                }
            }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setTitle("알림");
            String post = "현재 어플이 긴급서버로 접속을 하였습니다.\n\n긴급서버는 기본서버에 문제가 있을때 응급처치로 사용되지만 속도가 매우 느립니다.\n\n\n서버에 문제가 모두 해결되고 나면 반드시 기본서버로 설정을 바꾸셔야됩니다.\n\n지금 기본서버로 설정을 변경하시겠습니까?";
            alert.setMessage(post);
            AppConfig.getInstance().showDialogSafely(activity, alert);
        }
    }

    /**
     * Hides the refresh button and hands control to a new LoungeSessionController attached to this
     * activity, which logs in again with the saved password.
     */
    public void refreshAd(){
        refreshButton.setVisibility(View.GONE);
        final LoungeSessionController con = new LoungeSessionController();
        con.attach(this, this);
        con.loginWithSavedPassword();
    }

    /**
     * Shows or closes the purchase spinner. Opening is skipped while the activity is finishing,
     * and the dialog is built on the UI thread with a bare ProgressBar as its content.
     */
    public void showProgress(final boolean flag) {
        if (flag) {
            if (isFinishing()) {
                return;
            }
            final Activity activity = this;
            runOnUiThread(new Runnable(){
                public void run() {
                    progressDialog = ProgressDialog.show(activity, null, null);
                    if(progressDialog != null){
                        progressDialog.setContentView(new ProgressBar(activity));
                    }
                }
            });
        } else if (progressDialog != null) {
            // Closing goes through AppConfig.dismissDialogSafely; a close request before any open
            // does nothing.
            AppConfig.getInstance().dismissDialogSafely(activity,progressDialog);
        }
    }

    /**
     * Opens the cancelable lounge loading dialog and starts a thread that polls loadingFlag every
     * 50 ms; showLoadingDialog(false) only clears the flag, and the thread then dismisses the
     * dialog. Each true call starts its own thread and replaces loadingDialog.
     */
    public void showLoadingDialog(boolean flag){
        if(flag){
            loadingDialog = ProgressDialog.show(View_LoungeActivity.this,null,"꽃보다 로딩중...",true);
            loadingDialog.setCancelable(true);
            // The flag is raised before the thread starts, so the thread's first check after 50 ms
            // sees it set unless loading already finished.
            loadingFlag = true;
            new Thread(new Runnable() {
                public void run() {
                    // Wait until loading is flagged as finished, then dismiss the dialog
                    try {
                        do {
                            Thread.sleep(50);
                        } while (loadingFlag);
                        // The thread dismisses whichever dialog loadingDialog refers to when the
                        // flag drops.
                        AppConfig.getInstance().dismissDialogSafely(activity,loadingDialog);
                    }
                    catch (Exception e){
                    }
                }
            }).start();
        } else {
            loadingFlag = false;
        }
    }

    /**
     * Runs 1500 ms after onCreate. With an attendance message pending, it shows the message if
     * longer than one character, optionally opens the store, and 2000 ms later shows event hearts
     * and promotions; without one it shows the store renewal notice 2000 ms later. The pending
     * flag is cleared first so the notice appears once.
     */
    public void showStartupNotices(){
        if(AppConfig.getInstance().attendancePending){
            AppConfig.getInstance().attendancePending = false;
            String msgtitle = AppConfig.getInstance().getAttendanceTitle();
            String bodymsg = AppConfig.getInstance().getAttendanceMessage();
            // A message of one character or less skips the dialog but still schedules the
            // follow-up notices.
            if (bodymsg != null && bodymsg.length() > 1) {
                AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // hasSent decides whether the store screen opens after the attendance
                        // dialog is confirmed.
                        if(AppConfig.getInstance().hasSent){
                            Intent myIntent = new Intent(View_LoungeActivity.this, View_StoreManActivity.class);
                            startActivity(myIntent);
                            overridePendingTransition(0, 0);
                        }
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                showEventHearts();
                                showPromoDialogs();
                            }
                        }, 2000);
                    }
                });
                alert.setCancelable(false);
                alert.setTitle(msgtitle);
                alert.setMessage(bodymsg);
                AppConfig.getInstance().showDialogSafely(activity, alert);
            } else {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        showEventHearts();
                        showPromoDialogs();
                    }
                }, 2000);
            }
        } else {
            // Without a pending attendance message, event hearts and promotions are not shown;
            // only the store renewal notice is scheduled.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    showStoreRenewNotice();
                }
            }, 2000);
        }
    }

    /**
     * Turns loungeList plus fetchedList into the paired cells of cellItems, sets list and button
     * visibility, schedules one loadImage call per image slot and redraws the list after a delay.
     * Called when loadProfiles finishes or when there are no saved names to resolve.
     */
    public void buildDisplayList(){
        // cellItems is cleared first, so the adapter's list is rebuilt from scratch on every call.
        cellItems.clear();
        if(fetchedList!=null){
            // fetchedList rows are appended to loungeList, so the sort and grouping see both
            // sources together.
            loungeList.addAll(fetchedList);
        }
        Collections.sort(loungeList, createdAtComparator);
        ArrayList<HashMap<String, Object>> organizedList = new ArrayList<HashMap<String, Object>>();
        // Five passes collect steps 4, 3, 2, 1 and 0 in that order, each in createdAt order; a row
        // with any other step value is left out. Example: steps 1, 4, 0, 1 sorted by date come out
        // as 4, 1, 1, 0.
        for(HashMap<String, Object> dataMapx: loungeList){
            int step_n = (int)dataMapx.get("lounge_step");
            if(step_n==4){
                organizedList.add(dataMapx);
            }
        }
        for(HashMap<String, Object> dataMapx: loungeList){
            int step_n = (int)dataMapx.get("lounge_step");
            if(step_n==3){
                organizedList.add(dataMapx);
            }
        }
        for(HashMap<String, Object> dataMapx: loungeList){
            int step_n = (int)dataMapx.get("lounge_step");
            if(step_n==2){
                organizedList.add(dataMapx);
            }
        }
        for(HashMap<String, Object> dataMapx: loungeList){
            int step_n = (int)dataMapx.get("lounge_step");
            if(step_n==1){
                organizedList.add(dataMapx);
            }
        }
        for(HashMap<String, Object> dataMapx: loungeList){
            int step_n = (int)dataMapx.get("lounge_step");
            if(step_n==0){
                organizedList.add(dataMapx);
            }
        }
        // Step-4 entries get a cell of their own; the others are paired with the next entry of the same step
        HashMap<String, Object> prevData = null;
        int index = 0;
        // index counts non-step-4 rows within the current pairing run: an even value starts a
        // pair, an odd one tries to complete it. Trace for steps 3, 3, 2, 1, 1: the two 3s form a
        // cell; the 2 starts a pair; the first 1 does not match it, becomes the new first half
        // with index set to 1; the second 1 completes it. The lone 2 gets no cell, and neither
        // would a final unpaired row.
        for(int i = 0; i<organizedList.size(); i++){
            HashMap<String, Object> cdata = organizedList.get(i);
            int nlounge_level = (int)cdata.get("lounge_step");
            // A step-4 row does not touch index, so it never breaks a pair in progress.
            if(nlounge_level == 4){
                final ParseUser ownerUser = ParseUser.getCurrentUser();
                HashMap<String, Object> dictionary = new HashMap<String, Object>();
                dictionary.put("first_object_id", cdata.get("object_id"));
                dictionary.put("first_target_id", cdata.get("target_id"));
                dictionary.put("first_lounge_step", cdata.get("lounge_step"));
                // The current user fills the second slot of a step-4 cell, so loadImage shows
                // their own photo there.
                dictionary.put("second_target_id", ownerUser);
                dictionary.put("second_lounge_step", Integer.valueOf(4));
                cellItems.add(dictionary);
            } else {
                boolean isFirtst = false;
                if (index % 2 == 0) {
                    isFirtst = true;
                }
                if (isFirtst) {
                    prevData = cdata;
                } else {
                    int ilounge_step = (int)prevData.get("lounge_step");
                    int ilounge_step2 = (int)cdata.get("lounge_step");
                    if (ilounge_step == ilounge_step2) {
                        HashMap<String, Object> dictionary = new HashMap<String, Object>();
                        // Step-0 rows come from loadProfiles without an object_id, so their cells
                        // carry only users and steps; chooseAll and openSelect read object ids
                        // only for steps above 0.
                        if(ilounge_step == 0 || ilounge_step2 == 0){
                            dictionary.put("first_target_id", prevData.get("target_id"));
                            dictionary.put("first_lounge_step", prevData.get("lounge_step"));
                            dictionary.put("second_target_id", cdata.get("target_id"));
                            dictionary.put("second_lounge_step", cdata.get("lounge_step"));
                        } else {
                            // Pairs above step 0 keep both lounge rows: openSelect hands
                            // first_object_id to setMatchObject and second_object_id to
                            // setChatRoom, and chooseAll writes step-1 results into them.
                            dictionary.put("first_object_id", prevData.get("object_id"));
                            dictionary.put("first_target_id", prevData.get("target_id"));
                            dictionary.put("first_lounge_step", prevData.get("lounge_step"));
                            dictionary.put("second_object_id", cdata.get("object_id"));
                            dictionary.put("second_target_id", cdata.get("target_id"));
                            dictionary.put("second_lounge_step", cdata.get("lounge_step"));
                        }
                        cellItems.add(dictionary);
                    } else {
                        prevData = cdata;
                        index = 1;
                        continue;
                    }
                }
                index += 1;
            }
        }
        // An empty result hides the list and, for gender 2, swaps the give-up-all button for the
        // free store button, as the broadcast receiver does when the last cell is removed.
        if (cellItems.size() > 0) {
            loungeListView.setVisibility(View.VISIBLE);
        } else {
            loungeListView.setVisibility(View.GONE);
            int gender = ParseUser.getCurrentUser().getInt("pf_gender");
            if (gender == 2) {
                freeStoreButton.setVisibility(View.VISIBLE);
                allGiveUpButton.setVisibility(View.GONE);
            }
        }
        int allSize = cellItems.size() - 1;
        // Image loads are staggered: each slot runs 20 ms after the previous one if that slot's
        // bitmap is cached, 70 ms if not. Example: two cells with no cached bitmaps load at 20,
        // 90, 160 and 230 ms, leaving delay at 300.
        int delay = 20;
        for(int p = 0; p<cellItems.size(); p++){
            final int position = p;
            HashMap<String, Object> data = cellItems.get(position);
            ParseUser first_Target_ID = (ParseUser) data.get("first_target_id");
            int imageDelayTime = 70;
            // A slot without a user still gets its loadImage call, which then does nothing for
            // that slot.
            if (first_Target_ID != null) {
                String objectId = first_Target_ID.getObjectId();
                Bitmap bitmap = AppConfig.getInstance().loadBitmap("user_small_image", objectId,activity);
                if(bitmap!=null){
                    imageDelayTime = 20;
                }
            }
            // position is copied into a final local so each posted Runnable loads its own cell.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    loadImage(position,1);
                }
            }, delay);
            delay+=imageDelayTime;
            ParseUser second_Target_ID = (ParseUser) data.get("second_target_id");
            imageDelayTime = 70;
            if (second_Target_ID != null) {
                String objectId = second_Target_ID.getObjectId();
                Bitmap bitmap = AppConfig.getInstance().loadBitmap("user_small_image", objectId,activity);
                if(bitmap!=null){
                    imageDelayTime = 20;
                }
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    loadImage(position,2);
                }
            }, delay);
            delay+=imageDelayTime;
        }
        // The server notice is checked on every rebuild.
        showServerNotice();
        // The final redraw and the return of the refresh button wait 2800 ms, or 4800 ms once the
        // staggered image schedule runs past 2200 ms. Example: with no cached bitmaps each cell
        // adds 140 ms, so 16 cells reach 2260 ms and get the longer wait.
        int resultDelay = 2800;
        if(delay>2200){
            resultDelay = 4800;
        }
        new Handler().postDelayed(new Runnable() {
            public void run() {
                refreshButton.setVisibility(View.VISIBLE);
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }, resultDelay);
    }
    /**
     * Offers the how-to screen View_Setting_WaitActivity; loadCachedLounge and loadLoungeSave call
     * it 3000 ms after loading for members with status 1, xp_total 0 and at most 3 logins.
     */
    public void showGuide(){
        AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
        alert.setPositiveButton("진행방법 보기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent myIntent = new Intent(View_LoungeActivity.this, View_Setting_WaitActivity.class);
                startActivity(myIntent);
                overridePendingTransition(0, 0);
            }
        }).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setCancelable(false);
        alert.setTitle("나만의 이상형 찾기 시작!");
        String msg = "꽃보다소개팅은 단계별로 이성을 선택해서 최후의 한커플만 연결이 되는 이상형 월드컵 소개팅입니다.\n\n";
        msg += "간략한 어플 진행방법을 확인하시겠습니까?\n";
        alert.setMessage(msg);
        AppConfig.getInstance().showDialogSafely(activity, alert);
    }

    /**
     * Gives up every step-0 and step-1 cell on screen at once, behind the give-up-all button;
     * steps 2, 3 and 4 are skipped. It then reports how many people were given up and, if there
     * were any, restarts the session through refreshAd.
     */
    public void chooseAll(){
        // The spinner opens and closes within this call; the server writes carry on in the
        // background.
        showProgress(true);
        // The three cache flags are cleared so the next loadNewLounge query ignores cached results
        // and reads from the network.
        AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix+"1",Boolean.valueOf(false),this);
        AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix+"2",Boolean.valueOf(false),this);
        AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix+"3",Boolean.valueOf(false),this);
        ParseUser ownerUser = ParseUser.getCurrentUser();
        int count = 0;
        int resultCount = 0;
        ArrayList<String> history = new ArrayList<>();
        for(int position = 0; position < cellItems.size(); position++){
            HashMap<String, Object> data = cellItems.get(position);
            // Each cell's first_lounge_step decides its handling; the Integer.valueOf comparisons
            // unbox to plain int comparisons.
            int first_lounge_step = (int) data.get("first_lounge_step");
            ParseUser first_Target_ID = (ParseUser) data.get("first_target_id");
            ParseUser second_Target_ID = (ParseUser) data.get("second_target_id");
            // Step 0: both candidates are removed from the local lounge_f list and recorded as
            // given up.
            if(first_lounge_step == Integer.valueOf(0)){
                // removeName drops the user from the local lounge_f list, so the given-up cell is
                // not rebuilt from it on the next load.
                AppConfig.getInstance().removeName(first_Target_ID.getUsername(), "lounge_f",this);
                AppConfig.getInstance().removeName(second_Target_ID.getUsername(), "lounge_f",this);
                String saveDate = AppConfig.getInstance().dayKey;
                int cityx = AppConfig.getInstance().getCityCode();
                // The record class is dayKey when getCityCode is below 2, else rankKey;
                // loadMatchedHistory picks the class by the same rule, so a record written here
                // with i set to the candidate is found when that candidate runs
                // loadMatchedHistory.
                if(cityx<2){
                    saveDate = AppConfig.getInstance().dayKey;
                } else {
                    saveDate = AppConfig.getInstance().rankKey;
                }
                ParseObject objectOne = new ParseObject(saveDate);
                objectOne.put("i",first_Target_ID.getUsername());
                objectOne.put("u",ownerUser.getUsername());
                // One record per given-up candidate: i is the candidate and u the current user.
                objectOne.saveInBackground();
                ParseObject objectTwo = new ParseObject(saveDate);
                objectTwo.put("i",second_Target_ID.getUsername());
                objectTwo.put("u",ownerUser.getUsername());
                objectTwo.saveInBackground();
                // The names also go into the local select_history and into the history list for
                // the remote stats row, so the candidate queries exclude them.
                AppConfig.getInstance().addHistory(first_Target_ID.getUsername(),"select_history",this);
                AppConfig.getInstance().addHistory(second_Target_ID.getUsername(), "select_history", this);
                history.add(first_Target_ID.getUsername());
                history.add(second_Target_ID.getUsername());
                resultCount += 1;
                count += 1;
            } else if(first_lounge_step == Integer.valueOf(1)){
                ParseObject lounge_1_object = (ParseObject) data.get("first_object_id");
                ParseObject lounge_0_object = (ParseObject) data.get("second_object_id");
                lounge_0_object.put("mr_name",first_Target_ID.getUsername());
                lounge_0_object.put("is_result_selected", Integer.valueOf(1));
                lounge_0_object.put("is_new_lounge", Boolean.valueOf(false));
                lounge_0_object.saveInBackground();
                lounge_1_object.put("mr_name",second_Target_ID.getUsername());
                lounge_1_object.put("is_result_selected", Integer.valueOf(1));
                lounge_1_object.put("is_new_lounge",Boolean.valueOf(false));
                lounge_1_object.saveInBackground();
                count += 1;
            }
        }
        // The spinner closes before any background save is confirmed.
        showProgress(false);
        if(count>0){
            // The remote history is updated only when at least one step-0 cell was given up and
            // the stats row is already cached.
            if(resultCount>0){
                AppConfig.getInstance().scheduleSave("lounge_f", 1.5,this);
                if(AppConfig.getInstance().getStatsObject() != null){
                    AppConfig.getInstance().getStatsObject().addAll("history",history);
                    AppConfig.getInstance().getStatsObject().saveInBackground();
                }
            }
            AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Confirming the summary calls refreshAd to reload the session.
                    refreshAd();
                }
            });
            alert.setCancelable(false);
            alert.setTitle("선택포기 완료!");
            String msg = "모두 %d명의 이성을 선택포기 하셨습니다.";
            // The count is of cells, two people each. Example: two step-0 cells and one step-1
            // cell give count 3 and a message naming 6 people.
            msg = String.format(msg,count*2);
            alert.setMessage(msg);
            AppConfig.getInstance().showDialogSafely(activity, alert);
        } else {
            AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);
            alert.setTitle("선택포기 대상 없음");
            String msg = "선택을 포기할 이성이 없습니다.\n\n모두선택포기는 0단계, 1단계 이성만 포기가 가능합니다.";
            alert.setMessage(msg);
            AppConfig.getInstance().showDialogSafely(activity, alert);
        }
    }

    /**
     * Opens View_SelectActivity for the cell at iLevel; step-4 cells are not opened. For steps
     * above 0 the two lounge rows go to AppConfig first; then both users are handed over, the row
     * becomes AppConfig's selected row and the finished row is reset to -1.
     */
    public void openSelect(int iLevel) {
        // isRefreshing is cleared before anything else, so the receiver's automatic follow-on open
        // happens at most once each time the flag is set.
        AppConfig.getInstance().isRefreshing = false;
        // cellItems.get throws for an index outside the list; the broadcast receiver calls this
        // only with an index below the current size.
        HashMap<String, Object> data = cellItems.get(iLevel);
        int first_lounge_step = (int) data.get("first_lounge_step");
        if (first_lounge_step == 4) {
            return;
        }
        ParseUser first_Target_ID = (ParseUser) data.get("first_target_id");
        ParseUser second_Target_ID = (ParseUser) data.get("second_target_id");
        if(first_lounge_step > 0){
            ParseObject lounge_1_object = (ParseObject) data.get("first_object_id");
            ParseObject lounge_0_object = (ParseObject) data.get("second_object_id");
            // lounge_1_object and lounge_0_object are the rows of the first and second halves of
            // the pair.
            AppConfig.getInstance().setMatchObject(lounge_1_object);
            AppConfig.getInstance().setChatRoom(lounge_0_object);
        }
        Intent intent = new Intent(this,View_SelectActivity.class);
        AppConfig.getInstance().setPartnerUser(first_Target_ID);
        AppConfig.getInstance().setMyUser(second_Target_ID);
        Bundle myKey = new Bundle();
        // The step travels to the new activity as the iStepLounge extra.
        myKey.putInt("iStepLounge",first_lounge_step);
        intent.putExtras(myKey);
        startActivity(intent);
        AppConfig.getInstance().setFinishedRow(-1);
        AppConfig.getInstance().setSelectedRow(iLevel);
    }

    /**
     * Shows a one-time notice whose title is AppConfig.sessionToken and whose body is sessionId,
     * when both are set and the body is longer than one character. Confirming opens
     * View_StoreRenewActivity with pendingSource as the encodeString extra; both fields are nulled
     * right after showing so the notice does not repeat.
     */
    public void showStoreRenewNotice(){
        if(AppConfig.getInstance().sessionToken!=null && AppConfig.getInstance().sessionId!=null){
            if(AppConfig.getInstance().sessionId.length()>1){
                AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent myIntent = new Intent(activity, View_StoreRenewActivity.class);
                        Bundle myKey = new Bundle();
                        myKey.putString("encodeString",AppConfig.getInstance().pendingSource);
                        myIntent.putExtras(myKey);
                        activity.startActivity(myIntent);
                    }
                });
                alert.setCancelable(false);
                alert.setTitle(AppConfig.getInstance().sessionToken);
                alert.setMessage(AppConfig.getInstance().sessionId);
                AppConfig.getInstance().showDialogSafely(activity, alert);
                AppConfig.getInstance().sessionToken = null;
                AppConfig.getInstance().sessionId = null;
            }
        }
    }

    /**
     * Credits pending event hearts, or shows a store-page prompt to eligible users; called 2000 ms
     * after the attendance notice. Nothing happens without a signed-in user.
     */
    public void showEventHearts(){
        ParseUser ownerUser = ParseUser.getCurrentUser();
        if(ownerUser == null){
            return;
        }
        int isFlag = 0;
        // The flag message counts as set only when it is longer than one character.
        if(AppConfig.getInstance().flag != null && AppConfig.getInstance().flag.length()>1){
            isFlag = 1;
        }
        int send_event2_heart = ownerUser.getInt("send_event2_heart");
        AlertDialog.Builder alert;
        String bodymsg = "";
        // A positive send_event2_heart is moved into store_heart and store_heart_event2 and reset
        // to 0 in one save. Example: 5 pending hearts add 5 to both fields and leave 0.
        if(send_event2_heart>0){
            ownerUser.put("send_event2_heart",Integer.valueOf(0));
            ownerUser.increment("store_heart",Integer.valueOf(send_event2_heart));
            ownerUser.increment("store_heart_event2", Integer.valueOf(send_event2_heart));
            ownerUser.saveInBackground();
            // The grant is logged with a negative price, minus the number of hearts.
            AppConfig.getInstance().logPurchaseDelayed("이벤트 하트2","",-send_event2_heart,1);
            alert = new AlertDialog.Builder(View_LoungeActivity.this);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            bodymsg = String.format("하트 (+%d)개를 지급받으셨습니다.",send_event2_heart);
            alert.setCancelable(false);
            alert.setTitle("하트가 지급 되었습니다!");
        } else {
            int userx = ownerUser.getInt("pf_gender");
            int user_total_login = ownerUser.getInt("user_total_login");
            int xp_total = ownerUser.getInt("xp_total");
            // The store prompt needs the flag message, gender 1, at least 55 logins and xp_total
            // of at least 2; anyone else returns without a dialog.
            if(isFlag==1&&userx==1&&user_total_login>=55&&xp_total>=2){
                alert = new AlertDialog.Builder(View_LoungeActivity.this);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The store page URI is built from the app's package name, and a different
                        // URI is used when isOneStore returns true.
                        String the_url = "market://details?id=" + getPackageName();
                        if(AppConfig.getInstance().isOneStore()){
                            the_url = "onestore://common/product/0000650533?view_type=1";
                        }
                        Uri mynet = Uri.parse(the_url);
                        Intent mymarket = new Intent(Intent.ACTION_VIEW,mynet);
                        startActivity(mymarket);
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.setCancelable(false);
                bodymsg = AppConfig.getInstance().flag;
            } else {
                return;
            }
        }
        alert.setMessage(bodymsg);
        AppConfig.getInstance().showDialogSafely(activity, alert);
    }
    /**
     * Makes sure the local select_history map and the remote stats row in the deviceName class
     * both exist, keeping one remote row per username. With no local map it builds one from the
     * remote history; with one, it finds or creates the remote row and trims an oversized list.
     * Called from checkPermission.
     */
    public void loadSelectHistory() {
        HashMap<String, Object> data = AppConfig.getInstance().loadMap("select_history", activity);
        if (data == null) {
            // With no signed-in user nothing happens.
            final ParseUser parseUser = ParseUser.getCurrentUser();
            if (parseUser == null) {
                return;
            }
            ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().deviceName);
            query.selectKeys(Arrays.asList("history"));
            query.whereEqualTo("username", parseUser.getUsername());
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> scoreList, ParseException e) {
                    if (e == null) {
                        // An empty map is saved first, so local history exists even when the
                        // remote row holds none.
                        HashMap<String, Object> dictionary = new HashMap<>();
                        ArrayList<String> noHistory = new ArrayList<>();
                        dictionary.put("ar_history",noHistory);
                        AppConfig.getInstance().saveMap(dictionary, "select_history", activity);
                        if (scoreList.size() > 0) {
                            ParseObject oneObject = scoreList.get(0);
                            AppConfig.getInstance().setStatsObject(oneObject);
                            ArrayList<String> userHistory = new ArrayList<String>();
                            // The remote history array is copied into the local select_history
                            // list.
                            List<String> nameList = oneObject.getList("history");
                            if(nameList != null){
                                userHistory.addAll(nameList);
                            }
                            AppConfig.getInstance().saveHistory(userHistory, "select_history", activity);
                            // Rows for the same username beyond the first are deleted in the
                            // background.
                            if (scoreList.size() > 1) {
                                for (int i = 0; i < scoreList.size(); i++) {
                                    if (i > 0) {
                                        ParseObject data = scoreList.get(i);
                                        data.deleteInBackground();
                                    }
                                }
                            }
                        } else {
                            // No remote row: a new one with an empty history is created and
                            // cached.
                            ArrayList<String> emptyHistory = new ArrayList<>();
                            ParseObject newObject = new ParseObject(AppConfig.getInstance().deviceName);
                            newObject.put("username", parseUser.getUsername());
                            newObject.addAll("history", emptyHistory);
                            newObject.saveInBackground();
                            AppConfig.getInstance().setStatsObject(newObject);
                        }
                    }
                }
            });
        } else {
            ArrayList<String> ar_history = null;
            if (AppConfig.getInstance().getStatsObject() != null) {
                // With the stats row cached, only the local list is checked for trimming.
                ar_history = (ArrayList<String>) data.get("ar_history");
                if(ar_history != null){
                    if (ar_history.size() > 0) {
                        trimHistory(ar_history);
                    }
                }
            } else {
                final ParseUser parseUser = ParseUser.getCurrentUser();
                ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().deviceName);
                query.selectKeys(Arrays.asList("username"));
                query.whereEqualTo("username", parseUser.getUsername());
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> scoreList, ParseException e) {
                        if (e == null) {
                            if (scoreList.size() > 0) {
                                ParseObject oneObject = scoreList.get(0);
                                AppConfig.getInstance().setStatsObject(oneObject);
                                if (scoreList.size() > 1) {
                                    for (int i = 0; i < scoreList.size(); i++) {
                                        if (i > 0) {
                                            ParseObject data = scoreList.get(i);
                                            data.deleteInBackground();
                                        }
                                    }
                                }
                            } else {
                                // A new remote row is seeded with the local history, or with an
                                // empty list when there is none.
                                ArrayList<String> noHistory = (ArrayList<String>) data.get("ar_history");
                                if(noHistory == null || noHistory.size()==0){
                                    noHistory = new ArrayList<>();
                                }
                                ParseObject newObject = new ParseObject(AppConfig.getInstance().deviceName);
                                newObject.put("username", parseUser.getUsername());
                                newObject.addAll("history", noHistory);
                                newObject.saveInBackground();
                                AppConfig.getInstance().setStatsObject(newObject);
                            }
                            ArrayList<String> ar_history = (ArrayList<String>) data.get("ar_history");
                            if(ar_history != null){
                                if (ar_history.size() > 0) {
                                    trimHistory(ar_history);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
    /**
     * Shortens the history once it passes 930 entries for gender 1 or 950 otherwise, keeping only
     * the entries after the first 151. Example: 940 entries for gender 1 leave 789.
     */
    public void trimHistory(ArrayList<String> ar_history){
        int total_history = ar_history.size();
        ParseUser parseUser = ParseUser.getCurrentUser();
        int user_sex = parseUser.getInt("pf_gender");
        boolean sayLess = false;
        if(total_history>(user_sex==1?930:950)){
            sayLess = true;
        }
        if(sayLess){
            ArrayList<String> ar_new_history = new ArrayList<>();
            int ncount = 0;
            for(String curName:ar_history){
                if(ncount>150){
                    ar_new_history.add(curName);
                }
                ncount += 1;
            }
            // The trimmed list replaces the local one, and the remote stats row is replaced by a
            // new row holding it instead of being edited.
            AppConfig.getInstance().saveHistory(ar_new_history, "select_history", activity);
            if(AppConfig.getInstance().getStatsObject() != null){
                AppConfig.getInstance().getStatsObject().deleteInBackground();
                ParseObject newObject = new ParseObject(AppConfig.getInstance().deviceName);
                newObject.put("username", parseUser.getUsername());
                newObject.addAll("history", ar_new_history);
                newObject.saveInBackground();
                AppConfig.getInstance().setStatsObject(newObject);
            }
        }
    }
    /**
     * Shows the AppConfig.sourceKey notice when it is longer than one character, then a store
     * promotion from queryText for users with gender 1, member_status 1 and store_pay_cash below
     * 100.
     */
    public void showPromoDialogs(){
        if(AppConfig.getInstance().sourceKey!=null && AppConfig.getInstance().sourceKey.length()>1){
            AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);
            alert.setTitle("공지사항");
            alert.setMessage(AppConfig.getInstance().sourceKey);
            AppConfig.getInstance().showDialogSafely(activity, alert);
        }
        ParseUser ownerUser = ParseUser.getCurrentUser();
        if(ownerUser==null){
            return;
        }
        int userx = ownerUser.getInt("pf_gender");
        int store_pay_cash = ownerUser.getInt("store_pay_cash");
        int user_status = ownerUser.getInt("member_status");
        if(AppConfig.getInstance().queryText!=null&&AppConfig.getInstance().queryText.length()>1&&store_pay_cash<100&&user_status==1&&userx==1){
            AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
            alert.setPositiveButton("상점으로 이동", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent myIntent;
                    ParseUser ownerUser = ParseUser.getCurrentUser();
                    int userx = ownerUser.getInt("pf_gender");
                    // Both branches open View_StoreManActivity.
                    if(userx==1){
                        myIntent = new Intent(View_LoungeActivity.this, View_StoreManActivity.class);
                    } else {
                        myIntent = new Intent(View_LoungeActivity.this, View_StoreManActivity.class);
                    }
                    startActivity(myIntent);
                    overridePendingTransition(0, 0);
                }
            }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);
            alert.setTitle("1+1 이벤트");
            alert.setMessage(AppConfig.getInstance().queryText);
            AppConfig.getInstance().showDialogSafely(activity, alert);
        }
    }
    /**
     * Collects into AppConfig.recentSearches the partners already linked to the current user in
     * relationTable, matching column m for gender 1 or w otherwise and taking the opposite column,
     * then calls loadRecommendation. The candidate queries exclude these names.
     */
    public void loadCandidates(){
        // recentSearches is emptied first, so a failed query leaves it empty.
        AppConfig.getInstance().recentSearches.clear();
        final ParseUser currentUser = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().relationTable);
        if(currentUser.getInt("pf_gender") == 1){
            query.whereEqualTo("m", currentUser.getUsername());
        } else {
            query.whereEqualTo("w", currentUser.getUsername());
        }
        // At most 999 relation rows are read.
        query.setLimit(999);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> localArray, ParseException error) {
                if (error == null) {
                    if (localArray.size() > 0) {
                        for (ParseObject eachObject:localArray){
                            String myName = null;
                            if(currentUser.getInt("pf_gender") == 1 ){
                                myName = eachObject.getString("w");
                            } else {
                                myName = eachObject.getString("m");
                            }
                            if(myName != null){
                                AppConfig.getInstance().recentSearches.add(myName);
                            }
                        }
                    }
                    loadRecommendation();
                } else {
                    // A failed query ends the purchase chain with a dialog whose button kills the
                    // app process.
                    AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    alert.setCancelable(false);
                    alert.setTitle("확인");
                    String msg = "현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_8005)";
                    alert.setMessage(msg);
                    AppConfig.getInstance().showDialogSafely(activity, alert);
                    showProgress(false);
                }
            }
        });
    }
    /**
     * Back asks for confirmation; confirming starts FinActivity with FLAG_ACTIVITY_CLEAR_TOP and
     * finishes every activity in AppConfig.activityStack.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
        alert.setPositiveButton("종료하기", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent myIntent = new Intent(getApplicationContext(), FinActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                for (int i = 0; i < AppConfig.getInstance().activityStack.size(); i++) {
                    AppConfig.getInstance().activityStack.get(i).finish();
                }
            }
        }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.setTitle("어플종료");
        alert.setMessage("꽃보다소개팅을 종료 하시겠습니까?");
        AppConfig.getInstance().showDialogSafely(activity, alert);
    }
    /**
     * Tab buttons 2 to 5 open their screens reordered to the front without animation; the home tab
     * and any other view do nothing. The refresh button is rate-limited by a counter in the
     * total_refresh_limit preferences.
     */
    @Override
    public void onClick(View v) {
        Intent nextIntent;
        if (v.getId() == R.id.tabbar_btn_main_02){
            nextIntent = new Intent(this, View_ResultActivity.class);
        } else if (v.getId() == R.id.tabbar_btn_main_03){
            nextIntent = new Intent(this, View_ChattingListActivity.class);
        } else if (v.getId() == R.id.tabbar_btn_main_04){
            nextIntent = new Intent(this, View_Setting_PreferenceActivity.class);
        } else if (v.getId() == R.id.tabbar_btn_main_05){
            nextIntent = new Intent(this, View_CenterListActivity.class);
        } else if (v.getId() == R.id.ctrl_btn_refresh){
            SharedPreferences prefs = getSharedPreferences("total_refresh_limit", Context.MODE_PRIVATE);
            int total_refresh_limit = prefs.getInt("total_refresh_limit", 0);
            final ParseUser ownerUser = ParseUser.getCurrentUser();
            int userx = ownerUser.getInt("pf_gender");
            int pfHelp = ownerUser.getInt("pf_help");
            int storeCash = ownerUser.getInt("store_pay_cash");
            // The limit is 200, or 100 for gender 1 users with store_pay_cash below 5 and pf_help
            // below 1. The check is strictly greater, so with limit 100 the counter allows 101
            // refreshes before refusing.
            int limit = 200;
            if(userx==1&&storeCash<5&&pfHelp<1){
                limit = 100;
            }
            if(total_refresh_limit>limit){
                AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.setCancelable(false);
                alert.setTitle("알림");
                alert.setMessage("오늘은 더 이상 새로고침을 하실 수 없습니다.");
                AppConfig.getInstance().showDialogSafely(activity, alert);
                return;
            }
            // The counter is committed synchronously before the refresh starts; nothing in this
            // class resets it.
            SharedPreferences.Editor editor = getSharedPreferences("total_refresh_limit", Context.MODE_PRIVATE).edit();
            editor.putInt("total_refresh_limit", total_refresh_limit+1);
            editor.commit();
            refreshAd();
            return;
        } else {
            return;
        }
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(nextIntent);
    }

    /**
     * Sets up the screen and starts the startup paths: the notices after 1500 ms, the save-record
     * and history check, and the lounge loading chain after 200 ms with autoSave or 100 ms
     * without. It also fixes the heart prices and shared limits for the user's gender and
     * registers the delete broadcast receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The activity joins AppConfig.activityStack so the exit dialog can finish it; onDestroy
        // removes it.
        AppConfig.getInstance().activityStack.add(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_lounge);
        AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));
        // activity must be set before the dialogs below, since showDialogSafely receives it.
        activity = this;
        final ParseUser ownerUser = ParseUser.getCurrentUser();
        int userx = ownerUser.getInt("pf_gender");
        if(userx==1){
            firstLoginHearts = 19;
            top8Hearts = 39;
        } else {
            firstLoginHearts = 9;
            top8Hearts = 19;
        }
        // Both row markers start at -1, meaning no cell selected or finished.
        AppConfig.getInstance().setFinishedRow(-1);
        AppConfig.getInstance().setSelectedRow(-1);
        refreshButton = (ImageButton) findViewById(R.id.ctrl_btn_refresh);
        refreshButton.setOnClickListener(this);
        // The refresh button stays hidden until buildDisplayList's final redraw shows it.
        refreshButton.setVisibility(View.GONE);
        freeStoreButton = (ImageButton) findViewById(R.id.ctrl_btn_free_store);
        allGiveUpButton = (ImageButton) findViewById(R.id.ctrl_btn_all_giveup);
        // member_status 1 shows the gender's button; 0 hides both and shows a pending-approval
        // dialog whose text depends on gender; other values keep the layout's defaults.
        int user_status = ownerUser.getInt("member_status");
        if (user_status == 1) {
            int user_sex = ownerUser.getInt("pf_gender");
            if (user_sex == 1){
                freeStoreButton.setVisibility(View.VISIBLE);
                allGiveUpButton.setVisibility(View.GONE);
            } else {
                freeStoreButton.setVisibility(View.GONE);
                allGiveUpButton.setVisibility(View.VISIBLE);
            }
        } else if(user_status == 0){
            freeStoreButton.setVisibility(View.GONE);
            allGiveUpButton.setVisibility(View.GONE);
            int user_sex = ownerUser.getInt("pf_gender");
            AlertDialog.Builder alert;
            String bodymsg = "";
            if (user_sex == 1){
                alert = new AlertDialog.Builder(this);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.setCancelable(true);
                alert.setTitle("체험버전 안내");
                bodymsg = "회원님은 현재 가입승인 대기중 입니다.\n승인이 완료되면 어플 이용이 가능합니다.\n\n빠른 승인을 위해서는 [환경설정] -> [프로필 보기] 에서 사진 및 소개를 기준에 맞게 잘 작성하셨는지 반드시 확인해 주시기 바랍니다.";
            } else {
                alert = new AlertDialog.Builder(this);
                alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.setCancelable(true);
                alert.setTitle("체험하기 안내");
                bodymsg = "체험하기에 보이는 이성은 심사가 완료되면 회원님 라운지에 소개되는 실제 회원입니다.\n\n회원님께서 최대한 빠르게 심사가 완료 될 수 있도록 최선을 다하겠습니다.";
            }
            alert.setMessage(bodymsg);
            AppConfig.getInstance().showDialogSafely(activity, alert);
        }
        realTimeButton = (ImageButton) findViewById(R.id.ctrl_btn_real_time);
        realTimeButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Pending members (status 0) get an explanation instead of
                // View_RealTimeListActivity.
                ParseUser ownerUser = ParseUser.getCurrentUser();
                int user_status = ownerUser.getInt("member_status");
                if(user_status==0){
                    int user_sex = ownerUser.getInt("pf_gender");
                    AlertDialog.Builder alert;
                    String bodymsg = "";
                    if (user_sex == 1){
                        alert = new AlertDialog.Builder(View_LoungeActivity.this);
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.setCancelable(true);
                        alert.setTitle("체험버전 안내");
                        bodymsg = "회원님은 현재 가입승인 대기중 입니다.\n승인이 완료되면 어플 이용이 가능합니다.\n\n빠른 승인을 위해서는 [환경설정] -> [프로필 보기] 에서 사진 및 소개를 기준에 맞게 잘 작성하셨는지 반드시 확인해 주시기 바랍니다.";
                    } else {
                        alert = new AlertDialog.Builder(View_LoungeActivity.this);
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert.setCancelable(true);
                        alert.setTitle("조금만 기다려주세요.");
                        bodymsg = "회원님은 현재 가입승인 대기중 입니다.\n가입이 완료되면 모든 기능 이용이 가능합니다.\n\n회원님께서 최대한 빠르게 심사가 완료 될 수 있도록 최선을 다하겠습니다.";
                    }
                    alert.setMessage(bodymsg);
                    AppConfig.getInstance().showDialogSafely(activity, alert);
                } else {
                    Intent nextIntent = new Intent(View_LoungeActivity.this, View_RealTimeListActivity.class);
                    Bundle myKey = new Bundle();
                    nextIntent.putExtras(myKey);
                    startActivity(nextIntent);
                    overridePendingTransition(0, 0);
                }
            }
        });
        freeStoreButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // While AppConfig.isSaving is false the free store shows an unavailable message
                // instead of opening.
                if(!AppConfig.getInstance().isSaving){
                    AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert.setCancelable(false);
                    alert.setMessage("무료상점은 현재 이용이 불가합니다.\n\n불편을 드려 죄송합니다.");
                    AppConfig.getInstance().showDialogSafely(activity, alert);
                } else {
                    Intent nextIntent = new Intent(View_LoungeActivity.this, View_FreeStoreActivity.class);
                    Bundle myKey = new Bundle();
                    // iPopupType 1 is passed to View_FreeStoreActivity.
                    myKey.putInt("iPopupType", 1);
                    nextIntent.putExtras(myKey);
                    startActivity(nextIntent);
                    overridePendingTransition(0, 0);
                }
            }
        });
        allGiveUpButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
                alert.setPositiveButton("모두선택포기", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        chooseAll();
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.setCancelable(false);
                alert.setTitle("이성이 모두 마음에 안드시나요?");
                String txt_msg = "여성회원의 편리를 위해 만든 기능입니다.\n\n화면상의 0,1단계 이성을 모두포기 합니다.\n\n마음에 드는 이성만 콕 찔러 선택한 후 모두 선택 포기를 하시면 아주 편리합니다.\n\n선택을 포기한 이성은 이후 선택화면에서 보이지 않게됩니다.\n선택 포기하시겠습니까?";
                alert.setMessage(txt_msg);
                AppConfig.getInstance().showDialogSafely(activity, alert);
            }
        });
        moreLoungeButton = (ImageButton) findViewById(R.id.ctrl_btn_more_lounge);
        moreLoungeButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                showMoreFirstDialog();
            }
        });
        moreTop8Button = (ImageButton) findViewById(R.id.ctrl_btn_more_lounge_top8);
        moreTop8Button.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                showMoreTop8Dialog();
            }
        });
        loungeListView = (ListView) findViewById(R.id.listview_lounge_activity);
        tabHomeButton = (Button) findViewById(R.id.tabbar_btn_main_01);
        tabHomeButton.setOnClickListener(this);
        tabHomeButton.setSelected(true);
        tabResultButton = (Button) findViewById(R.id.tabbar_btn_main_02);
        tabResultButton.setOnClickListener(this);
        tabResultButton.setSelected(false);
        tabChatButton = (Button) findViewById(R.id.tabbar_btn_main_03);
        tabChatButton.setOnClickListener(this);
        tabChatButton.setSelected(false);
        tabSettingButton = (Button) findViewById(R.id.tabbar_btn_main_04);
        tabSettingButton.setOnClickListener(this);
        tabSettingButton.setSelected(false);
        tabCenterButton = (Button) findViewById(R.id.tabbar_btn_main_05);
        tabCenterButton.setOnClickListener(this);
        tabCenterButton.setSelected(false);
        // The three lists must exist before the adapter is built on cellItems and before loading
        // starts, since every loading callback writes into them.
        loungeList = new ArrayList<HashMap<String, Object>>();
        fetchedList = new ArrayList<HashMap<String, Object>>();
        cellItems = new ArrayList<HashMap<String, Object>>();
        adapter = new LoungeListAdapter(this, R.layout.listview_cell_lounge, cellItems);
        loungeListView.setAdapter(adapter);
        // Startup notices wait 1500 ms after creation.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showStartupNotices();
            }
        }, 1500);
        // A targetKey longer than one character is shown at once as a notice.
        if (AppConfig.getInstance().targetKey != null && AppConfig.getInstance().targetKey.length() > 1) {
            AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alert.setCancelable(false);
            alert.setTitle("공지사항");
            alert.setMessage(AppConfig.getInstance().targetKey);
            AppConfig.getInstance().showDialogSafely(activity, alert);
        }
        // checkPermission and loadNewLounge start independently, so the lounge chain does not wait
        // for the save-record or history lookup.
        checkPermission();
        if(AppConfig.getInstance().autoSave){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadNewLounge();
                }
            }, 200);
        } else {
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    loadNewLounge();
                }
            }, 100);
        }
        // maxMatches is 15 for gender 1 and 5 otherwise, maxChats and maxVotes are 5, and limit
        // mode sets matches and chats to 0; onResume repeats this.
        int user_sex = ownerUser.getInt("pf_gender");
        if(user_sex == 1){
            AppConfig.getInstance().maxMatches = 15;
        } else {
            AppConfig.getInstance().maxMatches = 5;
        }
        AppConfig.getInstance().maxChats = 5;
        AppConfig.getInstance().maxVotes = 5;
        if(AppConfig.getInstance().isLimitMode()){
            AppConfig.getInstance().maxMatches = 0;
            AppConfig.getInstance().maxChats = 0;
        }
        // Registered last, after cellItems and the adapter the receiver uses exist.
        LocalBroadcastManager.getInstance(this).registerReceiver(popupDeleteReceiver, new IntentFilter("lounge_popup_delete"));
    }
    /**
     * Leaves activityStack, clears the three lists and unregisters the receiver; an unregister
     * failure is ignored.
     */
    @Override
    protected void onDestroy(){
        AppConfig.getInstance().activityStack.remove(this);
        super.onDestroy();
        if(cellItems!=null){
            cellItems.clear();
        }
        if(loungeList!=null){
            loungeList.clear();
        }
        if(fetchedList!=null){
            fetchedList.clear();
        }
        try{
            LocalBroadcastManager.getInstance(this).unregisterReceiver(popupDeleteReceiver);
        }
        catch (Exception ignored){
        }
    }

    /**
     * Recomputes the shared match, chat and vote limits on every resume with the same rules as
     * onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        ParseUser ownerUser = ParseUser.getCurrentUser();
        int user_sex = ownerUser.getInt("pf_gender");
        if(user_sex == 1){
            AppConfig.getInstance().maxMatches = 15;
        } else {
            AppConfig.getInstance().maxMatches = 5;
        }
        AppConfig.getInstance().maxChats = 5;
        AppConfig.getInstance().maxVotes = 5;
        if(AppConfig.getInstance().isLimitMode()){
            AppConfig.getInstance().maxMatches = 0;
            AppConfig.getInstance().maxChats = 0;
        }
    }

    /**
     * Main candidate query of the purchase chain: up to pageSize + 1 members with status 1 in the
     * user's city group and age range, excluding known names, ordered mostly by lowest
     * lounge_count. With at least pageSize results it raises each candidate's lounge_count, saves
     * the names as the user's save record and local lounge_f map, and applyPurchase runs;
     * otherwise it ends or falls back.
     */
    public void loadRecommended() {
        final ParseUser ownerUser = ParseUser.getCurrentUser();
        int age_option = 0;
        int user_sex = ownerUser.getInt("pf_gender");
        // For gender 1 the lower age bound is widened by 2 when pf_min_age is 34 or more, by 1
        // from 29, else not at all. Example: pf_min_age 30 and pf_max_age 35 give ages 29 to 35.
        if(user_sex == 1){
            int min_age = ownerUser.getInt("pf_min_age");
            if(min_age>=34){
                age_option = 2;
            } else if(min_age>=29){
                age_option = 1;
            } else {
                age_option = 0;
            }
        }
        AppConfig dataStore = AppConfig.getInstance();
        // The class queried is dateKey, or nickname for gender 1.
        String className = dataStore.dateKey;
        if(user_sex == 1){
            className = dataStore.nickname;
        }
        ParseQuery<ParseObject> pQuery = ParseQuery.getQuery(className);
        pQuery.selectKeys(Arrays.asList("username","lounge_count","pf_help"));
        boolean hasRecent = false;
        // Excluded names are recentSearches from loadCandidates plus the local select_history
        // list; when that list is empty or missing, only recentSearches are excluded.
        HashMap<String, Object> nameDic = AppConfig.getInstance().loadMap("select_history", activity);
        if(nameDic!=null){
            ArrayList<String> recentHistory = (ArrayList<String>) nameDic.get("ar_history");
            if(recentHistory!=null){
                if(recentHistory.size()>0){
                    hasRecent = true;
                    ArrayList<String> exceptList = new ArrayList<>();
                    if(AppConfig.getInstance().recentSearches != null && AppConfig.getInstance().recentSearches.size()>0){
                        exceptList.addAll(AppConfig.getInstance().recentSearches);
                    }
                    exceptList.addAll(recentHistory);
                    pQuery.whereNotContainedIn("username", exceptList);
                }
            }
        }
        if(!hasRecent) {
            if(AppConfig.getInstance().recentSearches != null && AppConfig.getInstance().recentSearches.size()>0){
                ArrayList<String> exceptList = new ArrayList<>();
                exceptList.addAll(AppConfig.getInstance().recentSearches);
                pQuery.whereNotContainedIn("username", exceptList);
            }
        }
        String fcity = ownerUser.getString("pf_city");
        int city_group = cityGroup(fcity);
        Random generator = new Random();
        // city_group and member_status 1 are exact filters; pf_age must be one of the integers
        // ageRange returns.
        pQuery.whereEqualTo("city_group",Integer.valueOf(city_group));
        pQuery.whereEqualTo("member_status",Integer.valueOf(1));
        pQuery.whereContainedIn("pf_age", ageRange(ownerUser.getInt("pf_min_age")-age_option, ownerUser.getInt("pf_max_age")));
        // Top 8% purchases need pf_help of at least 1 and sort by lounge_count four times in five,
        // otherwise by updatedAt. Other purchases accept pf_help from -1 for gender 1 or 0
        // otherwise and sort by lounge_count three times in four.
        if(isTop8Purchase){
            pQuery.whereGreaterThanOrEqualTo("pf_help",Integer.valueOf(1));
            int cMapValue2 = generator.nextInt(5);
            if(cMapValue2 != 0){
                pQuery.orderByAscending("lounge_count");
            } else {
                pQuery.orderByAscending("updatedAt");
            }
        } else {
            int bronzex = user_sex == 1 ? -1 : 0;
            pQuery.whereGreaterThanOrEqualTo("pf_help",Integer.valueOf(bronzex));
            int cMapValue2 = generator.nextInt(4);
            if(cMapValue2 != 0){
                pQuery.orderByAscending("lounge_count");
            } else {
                pQuery.orderByAscending("updatedAt");
            }
        }
        // One row more than pageSize is requested.
        pQuery.setLimit(pageSize+1);
        pQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException error) {
                if (error == null) {
                    // Fewer than pageSize rows, for example 9 of 10, counts as not enough and goes
                    // to the else branch.
                    if (scoreList.size() >= pageSize) {
                        HashMap<String, Object> dictionary = new HashMap<String, Object>();
                        ArrayList<String> loungeArray = new ArrayList<String>();
                        int ncount = 0;
                        for (final ParseObject userdb : scoreList) {
                            final String curName = userdb.getString("username");
                            if(curName!=null){
                                // nextInt(2) times 1000 gives 0 or 1000 ms; each named candidate's
                                // update waits that plus 3000 ms plus 50 ms per earlier named
                                // candidate. Example: the third named candidate updates at 3100 or
                                // 4100 ms.
                                int ran1Sec = new Random().nextInt(2 - 1 + 1) * 1000;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if(ownerUser!=null&&userdb!=null){
                                            int user_sex = ownerUser.getInt("pf_gender");
                                            // lounge_count grows by 2 for gender 1 when the
                                            // candidate already has a count and pf_help above 0,
                                            // by a random 1 or 2 for gender 2, and by 1 otherwise;
                                            // since low counts sort first, shown candidates move
                                            // back in later queries.
                                            if(user_sex == 1 && userdb.getInt("lounge_count")>0 && userdb.getInt("pf_help")>0){
                                                userdb.increment("lounge_count",Integer.valueOf(2));
                                            } else {
                                                if(user_sex == 2){
                                                    int random_lounge = new Random().nextInt(2)+1;
                                                    userdb.increment("lounge_count",Integer.valueOf(random_lounge));
                                                } else {
                                                    userdb.increment("lounge_count");
                                                }
                                            }
                                            userdb.saveInBackground();
                                        }
                                    }
                                }, ran1Sec + 3000 + ncount);
                                ncount+=50;
                                loungeArray.add(curName);
                            } else {
                                // Rows without a username are deleted and left out of the saved
                                // list.
                                userdb.deleteInBackground();
                            }
                        }
                        ParseObject savedObject;
                        // The save record cached by checkPermission or loadLoungeSave is
                        // overwritten; a new genderKey row is created only when none is cached.
                        if(AppConfig.getInstance().getSaveRecord()!=null){
                            savedObject = AppConfig.getInstance().getSaveRecord();
                        } else {
                            savedObject = new ParseObject(AppConfig.getInstance().genderKey);
                        }
                        dictionary.put("ar_name",loungeArray);
                        // The names are stored as JSON under ar_name in the save field, which
                        // loadLoungeSave reads back.
                        final String strSave = AppConfig.getInstance().mapToJson(dictionary);
                        int user_sex = ownerUser.getInt("pf_gender");
                        boolean eventPermit = false;
                        // eventPermit is true for any gender but 1; for gender 1 it needs both
                        // store_heart_event and store_heart_event2 equal to 777.
                        if(user_sex == 1) {
                            int event_ticket1 = ownerUser.getInt("store_heart_event");
                            int event_ticket2 = ownerUser.getInt("store_heart_event2");
                            if (event_ticket1 == 777 && event_ticket2 == 777) {
                                eventPermit = true;
                            }
                        } else {
                            eventPermit = true;
                        }
                        // Without a device uuid the record is always permitted
                        boolean isPermit = true;
                        String uuid = AppConfig.getInstance().getAdvertisingId();
                        if(uuid != null&&uuid.length()>10){
                            savedObject.put("uuid",uuid);
                            isPermit = eventPermit;
                        }
                        savedObject.put("isPermit",isPermit);
                        savedObject.put("save",strSave);
                        savedObject.put("user", ownerUser);
                        savedObject.put("email", ownerUser.getEmail());
                        savedObject.put("username", ownerUser.getUsername());
                        ParseObject originalObject = savedObject;
                        // applyPurchase runs in the save callback whether the save failed or not;
                        // only a successful save updates the cached record.
                        savedObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException error) {
                                if(error==null){
                                    AppConfig.getInstance().setSaveRecord(originalObject);
                                }
                                applyPurchase();
                            }
                        });
                        // The same names go into the local lounge_f map, which loadCachedLounge
                        // reads when applyPurchase restarts the chain.
                        AppConfig.getInstance().saveMap(dictionary, "lounge_f", activity);
                    } else {
                        int user_sex = ownerUser.getInt("pf_gender");
                        // The value compared is the user's pf_help; -2 for gender 1 ends the
                        // purchase with a no-more-candidates dialog instead of trying the fallback
                        // query.
                        int member_status = ownerUser.getInt("pf_help");
                        if(member_status == -2 && user_sex == 1){
                            AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
                            alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            alert.setCancelable(false);
                            alert.setTitle("확인");
                            String msg =  "더이상 소개해드릴 이성이 존재하지 않습니다!\n다음에 다시 시도해주세요.";
                            alert.setMessage(msg);
                            AppConfig.getInstance().showDialogSafely(activity, alert);
                            showProgress(false);
                        } else {
                            loadFallbackCandidates();
                        }
                    }
                } else {
                    // A query failure shows the code_20 toast and closes the spinner without
                    // charging hearts.
                    Toast.makeText(
                            View_LoungeActivity.this,
                            "라운지 데이터 로딩 실패.(code_20)\n현재 서버가 혼잡하오니 잠시 후 다시 접속해 주세요.",
                            Toast.LENGTH_SHORT).show();
                    showProgress(false);
                }
            }
        });
    }

    /**
     * Purchase chain step after reloadLounge: if no local select_history map exists, it is rebuilt
     * from the remote stats row in the deviceName class, which is created when missing, before
     * loadMatchedHistory runs; with a local map it goes straight on. A query failure ends the
     * chain with a dialog that kills the process.
     */
    public void ensureHistory(){
        HashMap<String, Object> nameDic = AppConfig.getInstance().loadMap("select_history", activity);
        if (nameDic == null) {
            final ParseUser parseUser = ParseUser.getCurrentUser();
            if (parseUser == null) {
                return;
            }
            ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().deviceName);
            query.selectKeys(Arrays.asList("history"));
            query.whereEqualTo("username", parseUser.getUsername());
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> scoreList, ParseException e) {
                    if (e == null) {
                        HashMap<String, Object> dictionary = new HashMap<>();
                        ArrayList<String> noHistory = new ArrayList<>();
                        dictionary.put("ar_history",noHistory);
                        AppConfig.getInstance().saveMap(dictionary,"select_history",activity);
                        if (scoreList.size() > 0) {
                            ParseObject oneObject = scoreList.get(0);
                            AppConfig.getInstance().setStatsObject(oneObject);
                            ArrayList<String> userHistory = new ArrayList<String>();
                            List<String> nameList = oneObject.getList("history");
                            if(nameList != null){
                                userHistory.addAll(nameList);
                            }
                            AppConfig.getInstance().saveHistory(userHistory,"select_history",activity);
                            if (scoreList.size() > 1) {
                                for (int i = 0; i < scoreList.size(); i++) {
                                    if (i > 0) {
                                        ParseObject data = scoreList.get(i);
                                        data.deleteInBackground();
                                    }
                                }
                            }
                        } else {
                            ArrayList<String> emptyHistory = new ArrayList<>();
                            ParseObject newObject = new ParseObject(AppConfig.getInstance().deviceName);
                            newObject.put("username",parseUser.getUsername());
                            newObject.addAll("history", emptyHistory);
                            newObject.saveInBackground();
                            AppConfig.getInstance().setStatsObject(newObject);
                        }
                        // loadMatchedHistory runs only once the local map exists, since it adds
                        // names to it.
                        loadMatchedHistory();
                    } else {
                        AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
                        alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        alert.setCancelable(false);
                        alert.setTitle("확인");
                        String msg = "현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_512)";
                        alert.setMessage(msg);
                        AppConfig.getInstance().showDialogSafely(activity, alert);
                        showProgress(false);
                    }
                }
            });
        } else {
            loadMatchedHistory();
        }
    }
    /**
     * Reads the records other users wrote with i equal to the current user when giving them up in
     * chooseAll, from dayKey or rankKey by the same city code rule. Each writer's name joins the
     * local select_history, each record is deleted, and 1500 ms later the names are appended
     * remotely through saveHistory; loadCandidates follows.
     */
    public void loadMatchedHistory() {
        ParseUser ownerUser = ParseUser.getCurrentUser();
        String refTable = AppConfig.getInstance().getCityCode() < 2
                ? AppConfig.getInstance().dayKey
                : AppConfig.getInstance().rankKey;
        ParseQuery<ParseObject> query = ParseQuery.getQuery(refTable);
        query.selectKeys(Arrays.asList("u"));
        query.whereEqualTo("i", ownerUser.getUsername());
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException e) {
                if (e == null) {
                    if (scoreList.size() > 0) {
                        ArrayList<String> myHistory = new ArrayList<>();
                        for (ParseObject udata : scoreList) {
                            String userName = (String) udata.getString("u");
                            if(userName!=null){
                                AppConfig.getInstance().addHistory(userName, "select_history", activity);
                                myHistory.add(userName);
                            }
                            // Records are deleted once read, so each is applied only once.
                            udata.deleteInBackground();
                        }
                        // The names are copied into a new list captured by the delayed Runnable.
                        final ArrayList<String> ar_history = new ArrayList<>(myHistory);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                saveHistory(ar_history);
                            }
                        }, 1500);
                    }
                    loadCandidates();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(View_LoungeActivity.this);
                    alert.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    alert.setCancelable(false);
                    alert.setTitle("확인");
                    String msg = "현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_522)";
                    alert.setMessage(msg);
                    AppConfig.getInstance().showDialogSafely(activity, alert);
                    showProgress(false);
                }
            }
        });
    }

    /**
     * Chooses the candidate query: gender 2 always uses loadRecommended, anyone else does so when
     * nextInt(5) is not 0, four times in five, and the rest use loadFallbackCandidates.
     */
    public void loadRecommendation(){
        ParseUser runUser = ParseUser.getCurrentUser();
        int user_sex = runUser.getInt("pf_gender");
        Random generator = new Random();
        int cMapValue = generator.nextInt(5);
        if(user_sex == 2 || cMapValue != 0){
            loadRecommended();
        } else {
            loadFallbackCandidates();
        }
    }
    /**
     * Second candidate query, reached from loadRecommendation or from loadRecommended with too few
     * results. It looks for members with status 0 or 10, join_member -1, 0, 1 or 10, created more
     * than 25 days before the session start, with pf_help at least 1 for top 8% or 0 otherwise,
     * ordered by lowest lounge_count. Success is handled as in loadRecommended; too few results
     * move on to loadOlderCandidates.
     */
    public void loadFallbackCandidates() {
        ParseUser ownerUser = ParseUser.getCurrentUser();
        int age_option = 0;
        int user_sex = ownerUser.getInt("pf_gender");
        if(user_sex == 1){
            int min_age = ownerUser.getInt("pf_min_age");
            if(min_age>=34){
                age_option = 2;
            } else if(min_age>=29){
                age_option = 1;
            } else {
                age_option = 0;
            }
        }
        AppConfig dataStore = AppConfig.getInstance();
        String className = dataStore.dateKey;
        if(user_sex == 1){
            className = dataStore.nickname;
        }
        ParseQuery<ParseObject> pQuery = ParseQuery.getQuery(className);
        pQuery.selectKeys(Arrays.asList("username","lounge_count","pf_help"));
        boolean hasRecent = false;
        HashMap<String, Object> nameDic = AppConfig.getInstance().loadMap("select_history", activity);
        if(nameDic!=null){
            ArrayList<String> recentHistory = (ArrayList<String>) nameDic.get("ar_history");
            if(recentHistory!=null){
                if(recentHistory.size()>0){
                    hasRecent = true;
                    ArrayList<String> exceptList = new ArrayList<>();
                    if(AppConfig.getInstance().recentSearches != null && AppConfig.getInstance().recentSearches.size()>0){
                        exceptList.addAll(AppConfig.getInstance().recentSearches);
                    }
                    exceptList.addAll(recentHistory);
                    pQuery.whereNotContainedIn("username", exceptList);
                }
            }
        }
        if(!hasRecent){
            if(AppConfig.getInstance().recentSearches != null && AppConfig.getInstance().recentSearches.size()>0){
                ArrayList<String> exceptList = new ArrayList<>();
                exceptList.addAll(AppConfig.getInstance().recentSearches);
                pQuery.whereNotContainedIn("username", exceptList);
            }
        }
        String fcity = ownerUser.getString("pf_city");
        int city_group = cityGroup(fcity);
        Random generator = new Random();
        int cMapValue = 0;
        // For gender 1 the city group is sometimes switched: with one chance in 4 for groups 0 and
        // 1 and one in 11 otherwise, 1 becomes 0, 2 and 3 swap, and 0 becomes 1.
        if(city_group == 0 || city_group == 1){
            cMapValue = generator.nextInt(4);
        } else {
            cMapValue = generator.nextInt(11);
        }
        if(cMapValue == 0 && user_sex == 1){
            if(city_group==1){
                city_group = 0;
            } else if(city_group == 2){
                city_group = 3;
            } else if(city_group==3) {
                city_group = 2;
            } else {
                city_group = 1;
            }
        }
        pQuery.whereEqualTo("city_group",Integer.valueOf(city_group));
        List<Integer> optionArray = new ArrayList<>();
        optionArray.add(Integer.valueOf(0));
        optionArray.add(Integer.valueOf(10));
        // member_status must be 0 or 10 and join_member one of the four listed values.
        pQuery.whereContainedIn("member_status",optionArray);
        List<Integer> optionArray2 = new ArrayList<>();
        optionArray2.add(Integer.valueOf(-1));
        optionArray2.add(Integer.valueOf(0));
        optionArray2.add(Integer.valueOf(1));
        optionArray2.add(Integer.valueOf(10));
        pQuery.whereContainedIn("join_member",optionArray2);
        if(isTop8Purchase){
            pQuery.whereGreaterThanOrEqualTo("pf_help",Integer.valueOf(1));
        } else {
            pQuery.whereGreaterThanOrEqualTo("pf_help",Integer.valueOf(0));
        }
        pQuery.whereContainedIn("pf_age", ageRange(ownerUser.getInt("pf_min_age")-age_option, ownerUser.getInt("pf_max_age")));
        pQuery.orderByAscending("lounge_count");
        // The creation cutoff is 25 days before AppConfig's session start.
        Date begintime=AppConfig.getInstance().getSessionStart();
        Calendar cal=Calendar.getInstance();
        cal.setTime(begintime);
        cal.add(Calendar.DAY_OF_MONTH, -25);
        begintime=cal.getTime();
        pQuery.whereLessThan("createdAt",begintime);
        pQuery.setLimit(pageSize+1);
        pQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException error) {
                if (error == null) {
                    if (scoreList.size() >= pageSize) {
                        HashMap<String, Object> dictionary = new HashMap<String, Object>();
                        ArrayList<String> loungeArray = new ArrayList<String>();
                        int ncount = 0;
                        for (final ParseObject userdb : scoreList) {
                            final String curName = userdb.getString("username");
                            if(curName!=null){
                                int ran1Sec = new Random().nextInt(2 - 1 + 1) * 1000;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if(ownerUser!=null&&userdb!=null){
                                            int user_sex = ownerUser.getInt("pf_gender");
                                            if(user_sex == 1 && userdb.getInt("lounge_count")>0 && userdb.getInt("pf_help")>0){
                                                userdb.increment("lounge_count",Integer.valueOf(2));
                                            } else {
                                                if(user_sex == 2){
                                                    int random_lounge = new Random().nextInt(2)+1;
                                                    userdb.increment("lounge_count",Integer.valueOf(random_lounge));
                                                } else {
                                                    userdb.increment("lounge_count");
                                                }
                                            }
                                            userdb.saveInBackground();
                                        }
                                    }
                                }, ran1Sec + 3000 + ncount);
                                ncount+=50;
                                loungeArray.add(curName);
                            } else {
                                userdb.deleteInBackground();
                            }
                        }
                        ParseObject savedObject;
                        if(AppConfig.getInstance().getSaveRecord()!=null){
                            savedObject = AppConfig.getInstance().getSaveRecord();
                        } else {
                            savedObject = new ParseObject(AppConfig.getInstance().genderKey);
                        }
                        dictionary.put("ar_name",loungeArray);
                        final String strSave = AppConfig.getInstance().mapToJson(dictionary);
                        int user_sex = ownerUser.getInt("pf_gender");
                        boolean eventPermit = false;
                        if(user_sex == 1) {
                            int event_ticket1 = ownerUser.getInt("store_heart_event");
                            int event_ticket2 = ownerUser.getInt("store_heart_event2");
                            if (event_ticket1 == 777 && event_ticket2 == 777) {
                                eventPermit = true;
                            }
                        } else {
                            eventPermit = true;
                        }
                        // Without a device uuid the record is always permitted
                        boolean isPermit = true;
                        String uuid = AppConfig.getInstance().getAdvertisingId();
                        if(uuid != null&&uuid.length()>10){
                            savedObject.put("uuid",uuid);
                            isPermit = eventPermit;
                        }
                        savedObject.put("isPermit",isPermit);
                        savedObject.put("save",strSave);
                        savedObject.put("user", ownerUser);
                        savedObject.put("email", ownerUser.getEmail());
                        savedObject.put("username", ownerUser.getUsername());
                        ParseObject originalObject = savedObject;
                        savedObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException error) {
                                if(error==null){
                                    AppConfig.getInstance().setSaveRecord(originalObject);
                                }
                                applyPurchase();
                            }
                        });
                        AppConfig.getInstance().saveMap(dictionary, "lounge_f", activity);
                    } else {
                        // Too few results fall through to loadOlderCandidates.
                        loadOlderCandidates();
                    }
                } else {
                    // Failure shows the code_21 toast and closes the spinner.
                    Toast.makeText(
                            View_LoungeActivity.this,
                            "라운지 데이터 로딩 실패.(code_21)\n현재 서버가 혼잡하오니 잠시 후 다시 접속해 주세요.",
                            Toast.LENGTH_SHORT).show();
                    showProgress(false);
                }
            }
        });
    }
    /**
     * Last candidate query: members with status 1 and the usual exclusions, in any city group,
     * with the age range widened to pf_min_age - 2 through pf_max_age + 1 and pf_help as in
     * loadFallbackCandidates. Every successful result is saved and charged, even one with fewer
     * than pageSize names or none.
     */
    public void loadOlderCandidates() {
        ParseUser ownerUser = ParseUser.getCurrentUser();
        int user_sex = ownerUser.getInt("pf_gender");
        AppConfig dataStore = AppConfig.getInstance();
        String className = dataStore.dateKey;
        if(user_sex == 1){
            className = dataStore.nickname;
        }
        ParseQuery<ParseObject> pQuery = ParseQuery.getQuery(className);
        pQuery.selectKeys(Arrays.asList("username","lounge_count","pf_help"));
        boolean hasRecent = false;
        HashMap<String, Object> nameDic = AppConfig.getInstance().loadMap("select_history", activity);
        if(nameDic!=null){
            ArrayList<String> recentHistory = (ArrayList<String>) nameDic.get("ar_history");
            if(recentHistory!=null){
                if(recentHistory.size()>0){
                    hasRecent = true;
                    ArrayList<String> exceptList = new ArrayList<>();
                    if(AppConfig.getInstance().recentSearches != null && AppConfig.getInstance().recentSearches.size()>0){
                        exceptList.addAll(AppConfig.getInstance().recentSearches);
                    }
                    exceptList.addAll(recentHistory);
                    pQuery.whereNotContainedIn("username", exceptList);
                }
            }
        }
        if(!hasRecent){
            if(AppConfig.getInstance().recentSearches != null && AppConfig.getInstance().recentSearches.size()>0){
                ArrayList<String> exceptList = new ArrayList<>();
                exceptList.addAll(AppConfig.getInstance().recentSearches);
                pQuery.whereNotContainedIn("username", exceptList);
            }
        }
        pQuery.whereEqualTo("member_status",Integer.valueOf(1));
        if(isTop8Purchase){
            pQuery.whereGreaterThanOrEqualTo("pf_help",Integer.valueOf(1));
        } else {
            pQuery.whereGreaterThanOrEqualTo("pf_help",Integer.valueOf(0));
        }
        // Example: pf_min_age 25 and pf_max_age 30 give ages 23 to 31.
        pQuery.whereContainedIn("pf_age", ageRange(ownerUser.getInt("pf_min_age")-2,ownerUser.getInt("pf_max_age")+1));
        pQuery.orderByAscending("lounge_count");
        pQuery.setLimit(pageSize+1);
        pQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException error) {
                if (error == null) {
                    if (scoreList.size() >= 0) {
                        HashMap<String, Object> dictionary = new HashMap<String, Object>();
                        ArrayList<String> loungeArray = new ArrayList<String>();
                        int ncount = 0;
                        for (final ParseObject userdb : scoreList) {
                            final String curName = userdb.getString("username");
                            if(curName!=null){
                                int ran1Sec = new Random().nextInt(2 - 1 + 1) * 1000;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if(ownerUser!=null&&userdb!=null){
                                            int user_sex = ownerUser.getInt("pf_gender");
                                            if(user_sex == 1 && userdb.getInt("lounge_count")>0 && userdb.getInt("pf_help")>0){
                                                userdb.increment("lounge_count",Integer.valueOf(2));
                                            } else {
                                                if(user_sex == 2){
                                                    int random_lounge = new Random().nextInt(2)+1;
                                                    userdb.increment("lounge_count",Integer.valueOf(random_lounge));
                                                } else {
                                                    userdb.increment("lounge_count");
                                                }
                                            }
                                            userdb.saveInBackground();
                                        }
                                    }
                                }, ran1Sec + 3000 + ncount);
                                ncount+=50;
                                loungeArray.add(curName);
                            } else {
                                userdb.deleteInBackground();
                            }
                        }
                        ParseObject savedObject;
                        if(AppConfig.getInstance().getSaveRecord()!=null){
                            savedObject = AppConfig.getInstance().getSaveRecord();
                        } else {
                            savedObject = new ParseObject(AppConfig.getInstance().genderKey);
                        }
                        dictionary.put("ar_name",loungeArray);
                        final String strSave = AppConfig.getInstance().mapToJson(dictionary);
                        int user_sex = ownerUser.getInt("pf_gender");
                        boolean eventPermit = false;
                        if(user_sex == 1) {
                            int event_ticket1 = ownerUser.getInt("store_heart_event");
                            int event_ticket2 = ownerUser.getInt("store_heart_event2");
                            if (event_ticket1 == 777 && event_ticket2 == 777) {
                                eventPermit = true;
                            }
                        } else {
                            eventPermit = true;
                        }
                        // Without a device uuid the record is always permitted
                        boolean isPermit = true;
                        String uuid = AppConfig.getInstance().getAdvertisingId();
                        if(uuid != null&&uuid.length()>10){
                            savedObject.put("uuid",uuid);
                            isPermit = eventPermit;
                        }
                        savedObject.put("isPermit",isPermit);
                        savedObject.put("save",strSave);
                        savedObject.put("user", ownerUser);
                        savedObject.put("email", ownerUser.getEmail());
                        savedObject.put("username", ownerUser.getUsername());
                        ParseObject originalObject = savedObject;
                        savedObject.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException error) {
                                if(error==null){
                                    AppConfig.getInstance().setSaveRecord(originalObject);
                                }
                                applyPurchase();
                            }
                        });
                        AppConfig.getInstance().saveMap(dictionary, "lounge_f", activity);
                    }
                } else {
                    // Failure shows the code_21 toast and closes the spinner.
                    Toast.makeText(
                            View_LoungeActivity.this,
                            "라운지 데이터 로딩 실패.(code_21)\n현재 서버가 혼잡하오니 잠시 후 다시 접속해 주세요.",
                            Toast.LENGTH_SHORT).show();
                    showProgress(false);
                }
            }
        });
    }

    /**
     * Returns the integers from start to end inclusive, for whereContainedIn on pf_age. Example:
     * 29 and 31 give 29, 30, 31; a start above the end gives an empty list.
     */
    public List<Integer> ageRange(int start, int end) {
        List<Integer> list = new ArrayList<>();
        for (int i = start; i <= end; i++)
            list.add(Integer.valueOf(i));
        return list;
    }

    /**
     * Maps the pf_city province name to a region group: three fixed sets of names give 1, 2 and 3,
     * and null or any other name gives 0. The candidate queries filter on this group.
     */
    public int cityGroup(String fcity){
        int city_group = 0;
        if (fcity == null) {
            return city_group;
        }
        if (fcity.equals("경기도") || fcity.equals("인천광역시") || fcity.equals("강원도")){
            city_group = 1;
        } else if (fcity.equals("부산광역시") || fcity.equals("대구광역시") || fcity.equals("울산광역시") || fcity.equals("경상북도") || fcity.equals("경상남도") || fcity.equals("제주특별자치도")){
            city_group = 2;
        } else if (fcity.equals("대전광역시") || fcity.equals("충청북도") || fcity.equals("충청남도") || fcity.equals("광주광역시") || fcity.equals("전라북도") || fcity.equals("전라남도") || fcity.equals("세종특별시")){
            city_group = 3;
        }
        return city_group;
    }

    /**
     * Third-stage helper of the lounge chain: resolves each saved entry's name to a user record
     * and adds it to fetchedList as a step-0 row with the entry's createdAt, then builds the cells
     * when the last lookup returns. An empty list builds at once.
     */
    public void loadProfiles(ArrayList<HashMap<String, Object>> data) {
        remainingFetches = data.size();
        if (remainingFetches == 0) {
            buildDisplayList();
            runOnUiThread(new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            showLoadingDialog(false);
            return;
        }
        for (final HashMap<String, Object> item:data){
            ParseQuery<ParseUser> pQuery = ParseUser.getQuery();
            pQuery.selectKeys(Arrays.asList("username", "imgFile1", "imgFile2", "imgFile3","member_status", "user_total_login",
                    "pf_help","pf_myintro","pf_wonder","pf_age", "pf_job","pf_height","pf_blood","pf_city", "pf_city_detail",
                    "xp_cat","xp_dog","xp_love","xp_friend","xp_flower","xp_luck","xp_sun","xp_lake","InstallationId"));
            pQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
            pQuery.setMaxCacheAge(AppConfig.getInstance().getTimeoutSeconds()*1000);
            // Each entry's name key is the username looked up.
            pQuery.whereEqualTo("username", item.get("name"));
            pQuery.getFirstInBackground(new GetCallback<ParseUser>() {
                public void done(ParseUser object, ParseException e) {
                    if(e==null){
                        // Found users are added whatever their member_status; failed or empty
                        // lookups are skipped but still counted down.
                        if(object!=null){
                            int member_status = object.getInt("member_status");
                            HashMap<String, Object> dictionary = new HashMap<String, Object>();
                            dictionary.put("target_id", object);
                            int lounge_step = 0;
                            dictionary.put("lounge_step", lounge_step);
                            // The createdAt value comes from the saved entry as converted by
                            // convertNamesWithDates, not from the user record.
                            dictionary.put("createdAt",item.get("createdAt"));
                            fetchedList.add(dictionary);
                        }
                    }
                    remainingFetches--;
                    // The callback that brings remainingFetches to zero lays out the cells,
                    // redraws and releases the loading dialog. Example: 10 names give 10 lookups,
                    // and the tenth reply to arrive does this.
                    if (remainingFetches == 0) {
                        buildDisplayList();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        showLoadingDialog(false);
                    }
                }
            });
        }
    }

    /**
     * Third stage of the lounge chain: reads the saved candidate names from the local lounge_f map
     * through convertNamesWithDates. No map or no ar_name entry defers to loadLoungeSave after 300
     * ms; a non-empty list goes to loadProfiles; an empty list builds the cells at once.
     */
    public void loadCachedLounge(){
        HashMap<String, Object> data = AppConfig.getInstance().loadMap("lounge_f", this);
        ArrayList<HashMap<String, Object>> lounge;
        HashMap<String, Object> saved = null;
        if(data==null)
            saved = null;
        else
            saved = AppConfig.getInstance().convertNamesWithDates(data);
        if(saved!=null) {
            lounge=(ArrayList<HashMap<String, Object>>) saved.get("ar_name");
        } else {
            lounge=null;
        }
        if(lounge==null){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    loadLoungeSave();
                }
            }, 300);
        } else {
            if(lounge.size()>0){
                // fetchedList is cleared before loadProfiles refills it, so names from an earlier
                // load are not laid out twice.
                fetchedList.clear();
                ArrayList<HashMap<String, Object>> ar_name = new ArrayList<HashMap<String, Object>>();
                for(HashMap<String, Object> myData:lounge){
                    ar_name.add(myData);
                }
                loadProfiles(ar_name);
                if(lounge.size()>0){
                    ParseObject ownerUser = ParseUser.getCurrentUser();
                    int member_status = ownerUser.getInt("member_status");
                    int xp_total = ownerUser.getInt("xp_total");
                    int login_count = ownerUser.getInt("user_total_login");
                    // New members (status 1, xp_total 0, at most 3 logins) get the guide dialog
                    // 3000 ms later.
                    if (member_status == 1 && xp_total == 0 && login_count<=3) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                showGuide();
                            }
                        }, 3000);
                    }
                }
            } else {
                buildDisplayList();
                runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
                showLoadingDialog(false);
            }
        }
    }

    /**
     * Fetches the current user's save record from the genderKey class, filtered by advertising id
     * when it is longer than 10 characters. Entries with a non-empty name go to loadProfiles; a
     * record without usable data, or no record at all, builds the cells from what loungeList
     * already holds. The raw ar_name list is written back to the local lounge_f map for the next
     * loadCachedLounge.
     */
    public void loadLoungeSave(){
        final ParseUser parseUser = ParseUser.getCurrentUser();
        if(parseUser==null){
            return;
        }
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().genderKey);
        query.selectKeys(Arrays.asList("save"));
        String uuid = AppConfig.getInstance().getAdvertisingId();
        if(uuid!=null&&uuid.length()>10){
            query.whereEqualTo("uuid", uuid);
        }
        query.whereEqualTo("username", parseUser.getUsername());
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException e) {
                if (e == null) {
                    fetchedList.clear();
                    HashMap<String, Object> saved = null;
                    ArrayList<HashMap<String, Object>> ar_name = new ArrayList<>();
                    ArrayList<?> lounge;
                    if (scoreList.size() > 0) {
                        // The first record becomes AppConfig's save record, which the candidate
                        // queries later overwrite.
                        AppConfig.getInstance().setSaveRecord(scoreList.get(0));
                        String strSave = AppConfig.getInstance().getSaveRecord().getString("save");
                        HashMap<String, Object> cash = AppConfig.getInstance().jsonToMap(strSave);
                        // names keeps the ar_name value as parsed from JSON, before
                        // convertNamesWithDates, for the local copy saved below.
                        ArrayList<?> names = cash == null ? null : (ArrayList<?>) cash.get("ar_name");
                        if(cash==null)
                            saved = null;
                        else
                            saved = AppConfig.getInstance().convertNamesWithDates(cash);
                        if(saved!=null) {
                            ArrayList<HashMap<String, Object>> savedNames = (ArrayList<HashMap<String, Object>>) saved.get("ar_name");
                            if(savedNames!=null){
                                for (HashMap<String, Object> myData:savedNames){
                                    String myName = (String)myData.get("name");
                                    // Entries without a name, or with an empty one, are skipped.
                                    if(myName!=null&&!myName.isEmpty()){
                                        ar_name.add(myData);
                                    }
                                }
                            }
                            loadProfiles(ar_name);
                        } else {
                            buildDisplayList();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            showLoadingDialog(false);
                        }
                        lounge = names;
                    } else {
                        // No record clears the cached save record, so the next purchase creates a
                        // new one.
                        AppConfig.getInstance().setSaveRecord(null);
                        buildDisplayList();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        showLoadingDialog(false);
                        lounge = null;
                    }
                    // A missing list is saved as an empty one, so lounge_f exists afterwards.
                    if(lounge==null){
                        lounge = new ArrayList<>();
                    }
                    HashMap<String, Object> dataDic = new HashMap<>();
                    dataDic.put("ar_name",lounge);
                    AppConfig.getInstance().saveMap(dataDic,"lounge_f",activity);
                    ParseObject ownerUser = ParseUser.getCurrentUser();
                    int member_status = ownerUser.getInt("member_status");
                    int xp_total = ownerUser.getInt("xp_total");
                    int login_count = ownerUser.getInt("user_total_login");
                    if (member_status == 1 && xp_total == 0 && login_count<=3) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                showGuide();
                            }
                        }, 3000);
                    }
                } else {
                    // Failure shows the err_02 toast and releases the loading dialog.
                    Toast.makeText(
                            View_LoungeActivity.this,
                            "라운지 데이터 로딩 실패.(err_02)\n현재 서버가 혼잡하오니 잠시 후 다시 접속해 주세요.",
                            Toast.LENGTH_SHORT).show();
                    showLoadingDialog(false);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }
}
