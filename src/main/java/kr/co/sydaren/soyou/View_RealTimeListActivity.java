/*
 * Shows a list of users of the other pf_gender value, combining a query on recent first logins
 * with a lounge table query, and caps how often it can be loaded through a counter kept in
 * SharedPreferences. Opening the screen or pressing refresh checks and bumps that counter, then
 * runs loadInteractedUsers, which fills AppConfig.recentSearches and only on success calls
 * loadCandidates; that query's result goes to UserListCallback, which for callers whose pf_gender
 * is not 2 continues into loadLoungeUsers. items, usernames, realDate, pendingCount and imageDelay
 * are shared across these steps, and shown names are appended to a saved history so later loads
 * exclude them.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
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

public class View_RealTimeListActivity extends Activity implements View.OnClickListener {

    /**
     * Backing list handed to listAdapter in onCreate; each map holds user_id, createdAt, real_date
     * and, once its image decodes, target_Image. Cleared at the start of every loadCandidates.
     */
    public ArrayList<HashMap<String, Object>> items;
    /**
     * Names added during the current load, passed to saveHistory when the load completes.
     */
    public ArrayList<String> usernames;
    private ListView listView;
    ProfileListAdapter2 listAdapter;

    TextView titleLabel;
    /**
     * Use cap: 5 when the user's pf_gender is 1, otherwise 10, set in onCreate.
     */
    public int refreshLimit;
    ImageButton backButton;
    ImageButton refreshButton;

    /**
     * Outstanding per-user lookups in loadLoungeUsers; the lookup that brings it to zero finalizes
     * the list.
     */
    int pendingCount;
    private ProgressDialog progressDialog;
    /**
     * Latest update time minus 30 seconds, set per loadCandidates and stored in every entry as
     * real_date.
     */
    Date realDate;
    /**
     * Set to this in onCreate and passed to AppConfig for dialogs and saved maps.
     */
    private Activity hostActivity;

    /**
     * Reads the persisted list of already shown usernames, or null when nothing has been saved
     * under realtime_history.
     */
    public ArrayList<String> getRealTimeHistory(){

        HashMap<String, Object> saved = AppConfig.getInstance().loadMap("realtime_history", hostActivity);

        if(saved == null){
            return null;
        }

        return (ArrayList) saved.get("ar_history");

    }

    /**
     * Appends this load's names after the existing history, so the oldest names stay at the front
     * where trimHistory cuts. A null argument is ignored; with no saved history the given list is
     * saved as is, untrimmed.
     */
    public void saveHistory(ArrayList<String> ar){

        if(ar == null){ return; }

        ArrayList<String> origin = getRealTimeHistory();

        if(origin == null){

            HashMap<String, Object> mp = new HashMap<>();
            mp.put("ar_history", ar);
            AppConfig.getInstance().saveMap(mp, "realtime_history", hostActivity);

        }else {

            origin = trimHistory(origin);

            ArrayList<String> mix = new ArrayList<>();
            mix.addAll(origin);
            mix.addAll(ar);

            HashMap<String, Object> mp = new HashMap<>();
            mp.put("ar_history", mix);
            AppConfig.getInstance().saveMap(mp, "realtime_history", hostActivity);

        }

    }

    /**
     * Collects every user the current user already has a relation row with into recentSearches,
     * then starts loadCandidates so those names can be excluded. Clearing first keeps a refresh
     * from carrying over names from an earlier run.
     */
    public void loadInteractedUsers(){

        AppConfig.getInstance().recentSearches.clear();

        final ParseUser currentUser = ParseUser.getCurrentUser();

        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().relationTable);
        // Matches rows whose m column (pf_gender 1) or w column (otherwise) holds the current
        // username.
        query.whereEqualTo(currentUser.getInt("pf_gender") == 1?"m":"w", currentUser.getInt("pf_gender") == 1?currentUser.getUsername():currentUser.getUsername());
        query.setLimit(999);

        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null) {

                    if(objects.size() > 0){

                        for (ParseObject object : objects) {
                            // Takes the other side of the relation; rows with that column empty
                            // are skipped.
                            String user = object.getString(currentUser.getInt("pf_gender") == 1?"w":"m");
                            if(user != null) {
                                AppConfig.getInstance().recentSearches.add(user);
                            }
                        }

                    }

                    // Runs even when no rows were found, so an empty relation result still yields
                    // a candidate list.
                    loadCandidates();

                } else {

                    // On failure the dialog can't be cancelled and its button ends the process, so
                    // the candidate load never starts.
                    AlertDialog.Builder builder = new AlertDialog.Builder(View_RealTimeListActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    builder.setCancelable(false);
                    builder.setTitle("확인");
                    builder.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n" + "(code_8025)");
                    AppConfig.getInstance().showDialogSafely(View_RealTimeListActivity.this.hostActivity, builder);
                    showProgress(false);
                }
            }
        });
    }

    /**
     * Returns every integer from min to max inclusive, or an empty list when min exceeds max; min
     * 22 and max 38 give 17 values.
     */
    public List<Integer> rangeList(int min, int max){
        List<Integer> result = new ArrayList<>();
        for(int i = min; i<=max; i++){
            result.add(i);
        }
        return result;
    }

    /**
     * Builds and runs the primary candidate query; UserListCallback handles its results.
     */
    public void loadCandidates(){

        // Reset before the query so a refresh replaces the list rather than appending to it.
        items.clear();
        usernames.clear();

        showProgress(true);

        final ParseObject currentUser = ParseUser.getCurrentUser();

        Date now = AppConfig.getInstance().getLatestUpdate();

        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Fixed once per load, 30 seconds before the latest update; every entry created in this
        // load carries it.
        cal.add(Calendar.SECOND, -30);
        realDate = cal.getTime();

        final ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Only these fields are requested from the server for each user.
        query.selectKeys(Arrays.asList("username"
                                , "imgFile1"
                                , "imgFile2"
                                , "imgFile3"
                                , "member_status"
                                , "user_total_login"
                                , "pf_help"
                                , "pf_myintro"
                                , "pf_wonder"
                                , "pf_age"
                                , "pf_job"
                                , "pf_height"
                                , "pf_blood"
                                , "pf_city"
                                , "pf_city_detail"
                                , "xp_cat"
                                , "xp_dog"
                                , "xp_love"
                                , "xp_friend"
                                , "xp_flower"
                                , "xp_luck"
                                , "xp_sun"
                                , "xp_lake"
                                , "InstallationId"));

        ArrayList<String> history = getRealTimeHistory();

        // exclude users already shown before and users already matched
        if(history != null){

            // Excludes names shown before (history) and names with an existing relation
            // (recentSearches); the second constraint's list carries both.
            query.whereNotContainedIn("username", history);

            ArrayList<String> precursor = new ArrayList<>();

            if((AppConfig.getInstance().recentSearches != null) && (AppConfig.getInstance().recentSearches.size() > 0)){
                precursor.addAll(AppConfig.getInstance().recentSearches);
            }

            precursor.addAll(history);
            query.whereNotContainedIn("username", precursor);

        }else if((AppConfig.getInstance().recentSearches != null) && (AppConfig.getInstance().recentSearches.size() > 0)){

            ArrayList<String> precursor = new ArrayList<>();
            precursor.addAll(AppConfig.getInstance().recentSearches);
            query.whereNotContainedIn("username", precursor);

        }

        query.whereEqualTo("member_status", 1);

        Calendar prepare = Calendar.getInstance();
        prepare.setTime(now);

        int range = 0;

        // Callers whose pf_gender isn't 2 get pf_gender 2 users who first logged in within 10
        // days, at most 12; pf_gender 2 callers get pf_gender 1 users within 8 years of their age
        // who first logged in within 5 days, at most 30. For a 30-year-old the age window is 22 to
        // 38.
        if(currentUser.getInt("pf_gender") != 2) {
            query.whereEqualTo("pf_gender", 2);
            query.whereContainedIn("pf_help", Arrays.asList(-1, 0, 1));

            prepare.add(Calendar.DATE, -10);
            query.whereGreaterThan("user_first_login_time", prepare.getTime());
            range = 12;

        }else{
            query.whereEqualTo("pf_gender", 1);
            query.whereContainedIn("pf_help", Arrays.asList(0, 1));
            query.whereContainedIn("pf_age", rangeList(currentUser.getInt("pf_age")-8, currentUser.getInt("pf_age") + 8));

            prepare.add(Calendar.DATE, -5);
            query.whereGreaterThan("user_first_login_time", prepare.getTime());
            range = 30;
        }

        query.setLimit(range);
        // Newest first logins come first, so the limit keeps the most recent ones.
        query.orderByDescending("user_first_login_time");

        // The gender passed here decides whether the callback finishes the load itself or
        // continues into loadLoungeUsers.
        query.findInBackground(new UserListCallback(this, currentUser.getInt("pf_gender")));

    }

    /**
     * Millisecond offset for the next delayed image fetch, shared with UserListCallback, which
     * resets it to 50; this class adds 100 per lounge entry.
     */
    int imageDelay = 0;

    /**
     * Second query, reached from UserListCallback for callers whose pf_gender isn't 2; it adds up
     * to 14 users found through a lounge table and completes the load with history save, shuffle,
     * adapter refresh and progress dismissal.
     */
    public void loadLoungeUsers(){

        final ParseObject currentUser = ParseUser.getCurrentUser();
        int gender = currentUser.getInt("pf_gender");

        // The table name comes from AppConfig.nickname for pf_gender 1, otherwise from
        // AppConfig.dateKey.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(gender == 1 ? AppConfig.getInstance().nickname : AppConfig.getInstance().dateKey);
        query.selectKeys(Arrays.asList("username", "lounge_count", "pf_help"));

        // Same exclusion as loadCandidates, so names already shown or related stay out.
        ArrayList<String> history = getRealTimeHistory();

        if(history != null){

            query.whereNotContainedIn("username", history);

            ArrayList<String> precursor = new ArrayList<>();

            if((AppConfig.getInstance().recentSearches != null) && (AppConfig.getInstance().recentSearches.size() > 0)){
                precursor.addAll(AppConfig.getInstance().recentSearches);
            }

            precursor.addAll(history);
            query.whereNotContainedIn("username", precursor);

        }else if((AppConfig.getInstance().recentSearches != null) && (AppConfig.getInstance().recentSearches.size() > 0)){

            ArrayList<String> precursor = new ArrayList<>();
            precursor.addAll(AppConfig.getInstance().recentSearches);
            query.whereNotContainedIn("username", precursor);

        }

        // Only pf_gender 1 callers get status, join_member and pf_help filters plus lowest
        // lounge_count first; a caller with negative pf_help sees pf_help -1 or 0, others 0 or 1.
        if(gender == 1){
            List<Integer> showOn = new ArrayList<>();
            showOn.add(0);
            showOn.add(10);
            query.whereContainedIn("member_status", showOn);

            List<Integer> keyword = new ArrayList<>();
            keyword.add(-1);
            keyword.add(0);
            keyword.add(1);
            keyword.add(10);
            query.whereContainedIn("join_member", keyword);

            query.whereContainedIn("pf_help", currentUser.getInt("pf_help") < 0 ? Arrays.asList(-1, 0) : Arrays.asList(0, 1));
            query.orderByAscending("lounge_count");
        }

        Date now = AppConfig.getInstance().getSessionStart();
        Calendar prepare = Calendar.getInstance();
        prepare.setTime(now);
        prepare.add(Calendar.DATE, -40);

        // Only rows created more than 40 days before the session start qualify.
        query.whereLessThan("createdAt", prepare.getTime());
        query.setLimit(14);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    if(results.size() > 0) {

                        // Set to the row count because one user lookup is issued per row, even for
                        // a row without a username, and each lookup's callback decrements it once.
                        pendingCount = results.size();

                        int orphan = 0;

                        for(final ParseObject object : results){

                            if(object.getString("username") != null){

                                Random ran = new Random();
                                // t is 0 or 1, adding 0 or 1000 ms of jitter to the bump below.
                                int t = ran.nextInt(2);

                                // bump the lounge count after a short random delay
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (object != null) {
                                            Random ran = new Random();
                                            int Low = 1;
                                            int High = 6;
                                            // Equals nextInt(5) + 1, so each bump adds 1 to 5.
                                            int result = ran.nextInt(High-Low) + Low;
                                            object.increment("lounge_count", result);
                                            object.saveInBackground();
                                        }
                                    }
                                }, 3000 + orphan + t * 1000);

                                // Each scheduled bump fires 50 ms later than the previous: the
                                // third row with t = 1 fires at 3000 + 100 + 1000 = 4100 ms.
                                orphan += 50;

                            }

                            final ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.selectKeys(Arrays.asList("username"
                                                        , "imgFile1"
                                                        , "imgFile2"
                                                        , "imgFile3"
                                                        , "member_status"
                                                        , "user_total_login"
                                                        , "pf_help"
                                                        , "pf_myintro"
                                                        , "pf_wonder"
                                                        , "pf_age"
                                                        , "pf_job"
                                                        , "pf_height"
                                                        , "pf_blood"
                                                        , "pf_city"
                                                        , "pf_city_detail"
                                                        , "xp_cat"
                                                        , "xp_dog"
                                                        , "xp_love"
                                                        , "xp_friend"
                                                        , "xp_flower"
                                                        , "xp_luck"
                                                        , "xp_sun"
                                                        , "xp_lake"
                                                        , "InstallationId"));
                            // Served from the local cache when a copy younger than the max age
                            // exists, else from the network; the max age converts AppConfig's
                            // timeout seconds to milliseconds.
                            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                            query.setMaxCacheAge(AppConfig.getInstance().getTimeoutSeconds()*1000);
                            query.whereEqualTo("username", object.get("username"));

                            query.getFirstInBackground(new GetCallback<ParseUser>() {
                                @Override
                                public void done(final ParseUser user, ParseException e) {
                                    if(e == null && user != null) {

                                        // Entries are appended in lookup completion order; the
                                        // final shuffle reorders them anyway.
                                        final HashMap<String, Object> entry = new HashMap<String, Object>();

                                        entry.put("user_id", user);
                                        entry.put("createdAt", user.getCreatedAt());
                                        entry.put("real_date", realDate);
                                        items.add(entry);
                                        usernames.add(object.getString("username"));

                                        // Image fetches are staggered 100 ms apart, starting from
                                        // the imageDelay left by UserListCallback.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {

                                                ParseFile imgFile = (ParseFile) user.get("imgFile1");

                                                if(imgFile != null) {

                                                    imgFile.getDataInBackground(new GetDataCallback() {
                                                        public void done(byte[] data, ParseException e) {
                                                            if (e == null) {

                                                                Bitmap image = AppConfig.getInstance().decodeSampledBitmap(data, 80, 80);

                                                                if (image != null) {
                                                                    entry.put("target_Image", image);
                                                                }

                                                                // Unlike the candidate path, every decoded image
                                                                // here triggers an adapter refresh.
                                                                runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        listAdapter.notifyDataSetChanged();
                                                                    }
                                                                });

                                                            }
                                                        }
                                                    });

                                                }

                                            }
                                        }, imageDelay);

                                        imageDelay += 100;

                                    }

                                    // Decremented for failed lookups too, so a missing user
                                    // doesn't keep the list from finishing.
                                    pendingCount--;

                                    // all lookups finished
                                    if(pendingCount == 0){

                                        saveHistory(usernames);

                                        long seed = System.nanoTime();
                                        // Mixes candidate and lounge entries into one random
                                        // order; the nanoTime seed makes the order differ per
                                        // load.
                                        Collections.shuffle(items, new Random(seed));

                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                listAdapter.notifyDataSetChanged();
                                            }
                                        });

                                        showProgress(false);
                                    }
                                }
                            });

                        }

                        // Skips the showProgress(false) below; the dialog closes only when the
                        // last lookup completes.
                        return;

                    }else{

                        // With no lounge rows, only the names added by UserListCallback are saved.
                        saveHistory(usernames);

                        runOnUiThread(new Runnable() {
                            public void run() {
                                listAdapter.notifyDataSetChanged();
                            }
                        });

                    }

                }else{
                    // On failure the candidate entries stay in the list but their names are not
                    // added to history.
                    Toast.makeText(View_RealTimeListActivity.this, "실시간이성 로딩 실패.(err_02)", Toast.LENGTH_SHORT).show();
                }

                showProgress(false);

            }
        });

    }

    /**
     * Closes the screen through the base back handling, bypassing the confirmation in
     * onBackPressed.
     */
    public void exitWithoutConfirm() {
        super.onBackPressed();
    }

    /**
     * Keeps history under a cap of 1500 names for pf_gender 1, otherwise 3000. Once over it, drops
     * the first 201 entries (indices 0 to 200), the oldest given saveHistory's ordering; a
     * 1600-name history for pf_gender 1 becomes 1399. Only one cut happens per call, so a list far
     * over the cap shrinks gradually.
     */
    public ArrayList<String> trimHistory(ArrayList<String> origin){

        ParseObject currentUser = ParseUser.getCurrentUser();
        int maxSize = (currentUser.getInt("pf_gender") == 1) ? 1500 : 3000;

        // drop the oldest entries once the history grows too large
        if(origin.size() > maxSize) {
            int idx = 0;
            ArrayList<String> mix = new ArrayList<>();
            for (String user : origin) {
                if (idx > 200) {
                    mix.add(user);
                }
                idx++;
            }
            return mix;
        }else{
            return origin;
        }

    }

    /**
     * Showing is skipped while the activity is finishing and builds the dialog on the UI thread
     * with a bare ProgressBar as content. Hiding goes through AppConfig and does nothing before a
     * dialog has been created.
     */
    public void showProgress(boolean show){

        if(show){
            if(!isFinishing()){
                final Activity activity = this;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = ProgressDialog.show(activity, null, null);
                        if (progressDialog != null) {
                            ProgressBar progressBar = new ProgressBar(activity);
                            progressDialog.setContentView(progressBar);
                        }
                    }
                });

            }

        }else{
            if (progressDialog != null) {
                AppConfig.getInstance().dismissDialogSafely(hostActivity, progressDialog);
            }
        }

    }

    /**
     * Back asks for confirmation first; only the confirm button leaves, through
     * exitWithoutConfirm.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("나가기",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                exitWithoutConfirm();
            }
        }).setNegativeButton("취소",  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.setTitle("확인");
        builder.setMessage("실시간 이성보기를 나가면 이성 목록이 모두 사라집니다.");

        AppConfig.getInstance().showDialogSafely(hostActivity, builder);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Each refresh consumes one use. With refreshLimit 5 and a stored count of 4, the
            // count becomes 5, the title shows 0 remaining, and the next press shows the limit
            // dialog instead of loading.
            case R.id.ctrl_btn_refresh: {

                SharedPreferences prefs = getSharedPreferences("real_time_limit", Context.MODE_PRIVATE);
                int count = prefs.getInt("real_time_limit", 0);
                if(count >= refreshLimit) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    builder.setCancelable(false);
                    builder.setTitle("알림");
                    builder.setMessage(String.format("실시간 이성보기는 하루 %d회까지 이용 가능합니다.\n내일 다시 이용해주세요.", refreshLimit));
                    AppConfig.getInstance().showDialogSafely(hostActivity, builder);
                    return;
                }else{
                    count++;
                }

                prefs = getSharedPreferences("real_time_limit", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("real_time_limit", count);

                // commit writes synchronously, so the new count is stored before the load begins.
                editor.commit();

                titleLabel.setText(String.format("실시간 이성 (%d회 남음)", refreshLimit - count));

                // Starts the full reload chain; loadCandidates clears the previous list.
                loadInteractedUsers();


            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registered with AppConfig before anything else runs.
        AppConfig.getInstance().activityStack.add(this);

        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_real_time);
        AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));

        hostActivity = this;

        items = new ArrayList<HashMap<String, Object>>();
        usernames = new ArrayList<String>();

        refreshButton = (ImageButton) findViewById(R.id.ctrl_btn_refresh);
        refreshButton.setOnClickListener(this);

        ParseUser user = ParseUser.getCurrentUser();
        // Needed before the counter check and title below.
        refreshLimit = (user.getInt("pf_gender") == 1)?5:10;

        titleLabel = (TextView) findViewById(R.id.ctrl_lb_title);

        SharedPreferences prefs = getSharedPreferences("real_time_limit", Context.MODE_PRIVATE);
        int count = prefs.getInt("real_time_limit", 0);
        // At the limit the screen opens with an empty list and no query; below it, opening the
        // screen itself uses up one load.
        if(count >= refreshLimit) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                builder.setCancelable(false);
                builder.setTitle("알림");
                builder.setMessage(String.format("실시간 이성보기는 하루 %d회까지 이용 가능합니다.\n내일 다시 이용해주세요.", refreshLimit));
                AppConfig.getInstance().showDialogSafely(hostActivity, builder);

        }else {

            count++;

            prefs = getSharedPreferences("real_time_limit", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("real_time_limit", count);

            editor.commit();

            // The queries start before listAdapter is assigned below; their callbacks use the
            // adapter, so it must exist by the time they run.
            loadInteractedUsers();

            String hint = String.format("실시간 이성보기는 가장 최근에 로그인한 이성을 실시간으로 보여주는 기능입니다.\n\n하루 %d회까지 오른쪽 상단의 새로고침 버튼을 눌러서 최근 접속한 회원을 만나 볼 수 있어요.", (int)refreshLimit);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            builder.setCancelable(true);
            builder.setTitle("안내");
            builder.setMessage(hint);

            AppConfig.getInstance().showDialogSafely(hostActivity, builder);

        }

        // count already includes this opening, so a limit of 10 with nothing used before shows 9
        // remaining.
        titleLabel.setText(String.format("실시간 이성 (%d회 남음)", refreshLimit - count));

        listView = (ListView) findViewById(R.id.listview_realtime_activity);
        // The adapter shares the items list, so entries added by the loaders appear after
        // notifyDataSetChanged.
        listAdapter = new ProfileListAdapter2(this,R.layout.listview_cell_real_time, items);
        listAdapter.activity = this;
        listView.setAdapter(listAdapter);

        backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration made in onCreate.
        AppConfig.getInstance().activityStack.remove(this);
        super.onDestroy();
    }
}
