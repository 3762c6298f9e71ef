package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * One instance carries the whole chain: later steps read fields that earlier steps fill, so
 * calling a method from the middle of the chain on a fresh instance finds those fields unset.
 */
public class LoungeSessionController {

    /**
     * Filled by loadUserRecords with one map per device record found. Key "object_id" holds the
     * ParseObject itself and "createdAt" holds its creation date, which the comparator reads.
     */
    ArrayList<HashMap<String, Object>> candidateRecords;


    /**
     * Orders the maps in candidateRecords by ascending createdAt, so after sorting the oldest
     * record sits at index 0. Each map is expected to carry a Date under that key, as
     * loadUserRecords puts there.
     */
    private static final Comparator<HashMap<String, Object>> createdAtComparator = new Comparator<HashMap<String, Object>>() {
        @Override
        public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
            Date dateA = (Date) a.get("createdAt");
            Date dateB = (Date) b.get("createdAt");
            return dateA.compareTo(dateB);
        }
    };
    /**
     * Set by login right after it shows the loading dialog. fetchUserThenRoute reads it so that it
     * does not open a second dialog on top of the first.
     */
    boolean loginInProgress = false;
    /**
     * When true, goToLoginScreen does nothing, so status dialogs close without leaving the current
     * activity.
     */
    boolean redirectDisabled = false;

    // === State ===
    Activity activity;
    /**
     * Used to build dialogs, adapters and intents. activity is used for preferences, starting
     * screens and UI-thread work. attach sets both.
     */
    Context context;
    /**
     * Assigned on the UI thread inside setLoadingVisible, so it holds the last dialog shown, and
     * that is the dialog a later hide call dismisses.
     */
    private ProgressDialog progressDialog;
    /**
     * Target number of candidates for one search round, taken from AppConfig.getMaxItems in
     * attach. The cascades subtract the number they found from it to size the follow-up query.
     */
    int matchCount;
    /**
     * Region group (0 to 3 from cityToGroup, possibly swapped at random) chosen by searchByAge,
     * retrySearch or searchMaleCandidates. searchCandidates filters on it without setting it, so
     * it depends on searchMaleCandidates having run first.
     */
    int cityGroup;
    /**
     * Names picked so far in the current search round. searchByAge and searchMaleCandidates
     * replace it with a new list; retrySearch and searchCandidates append to it, shuffle it and
     * save it, so those two need it to be non-null.
     */
    public ArrayList<String> matchedUsernames;

    /**
     * Second stage of the cascade started by searchMaleCandidates. It looks for up to limit + 1
     * more active members in the same region group and age band, excluding names already seen,
     * then saves the combined, shuffled picks and opens the main screen. When the query returns
     * nothing and no earlier picks can stand alone, it falls to searchFallback.
     */
    public void searchCandidates(int limit) {

        final ParseUser currentUser = ParseUser.getCurrentUser();
        int memStatus = currentUser.getInt("member_status");
        // Queries the table named by AppConfig.dateKey and fetches only the three fields the
        // callback reads.
        ParseQuery<ParseObject> recMemQuery = ParseQuery.getQuery(AppConfig.getInstance().dateKey);
        recMemQuery.selectKeys(java.util.Arrays.asList("username", "lounge_count", "pf_help"));

        boolean isFilter = false;
        // The local history saved under "select_history" lists names already shown. When loadMap
        // gives null, no history filter is added here.
        HashMap<String, Object> userHistoryMap = AppConfig.getInstance().loadMap("select_history", activity);
        if (userHistoryMap != null) {
            ArrayList<String> historyList = (ArrayList<String>) userHistoryMap.get("ar_history");
            // A map without "ar_history" is treated as an empty history.
            if (historyList == null) historyList = new ArrayList<>();
            // matchCount - limit is the number of names the first stage found. With matchCount 5
            // and a first stage that found 2, limit is 3 and the difference is 2, so those 2 names
            // join the exclusion list and are not picked twice. The names are added to the list
            // object taken from the loaded map.
            if (matchCount - limit > 0) {
                for (String userName : matchedUsernames) if (userName != null && !userName.isEmpty()) historyList.add(userName);
            }
            if (historyList.size() > 0) {
                isFilter = true;
                // The query excludes the union of the block list in AppConfig.recentSearches and
                // the history.
                ArrayList<String> notInBlockList = new ArrayList<>();
                if (AppConfig.recentSearches != null && AppConfig.recentSearches.size() > 0) notInBlockList.addAll(AppConfig.recentSearches);
                notInBlockList.addAll(historyList);
                recMemQuery.whereNotContainedIn("username", notInBlockList);
            }
        }
        // Without a history filter, the block list alone is excluded, so blocked names are left
        // out either way.
        if (!isFilter && AppConfig.recentSearches != null && AppConfig.recentSearches.size() > 0) {
            ArrayList<String> notInBlockList = new ArrayList<>(AppConfig.recentSearches);
            recMemQuery.whereNotContainedIn("username", notInBlockList);
        }

        // Uses the region group left in the field by searchMaleCandidates, including any random
        // swap made there.
        recMemQuery.whereEqualTo("city_group", cityGroup);
        recMemQuery.whereEqualTo("member_status", 1);
        int minAge = currentUser.getInt("pf_min_age");
        // springGap widens the age band downward only: by 2 years for a minimum age of 40 or more,
        // 1 for 36 to 39 and 0 below 36. For example, pf_min_age 38 and pf_max_age 45 give ages 37
        // to 45, while pf_min_age 30 gives 30 up to the maximum.
        int springGap = 2;
        if (minAge < 40 && minAge >= 36) springGap = 1;
        else if (minAge < 36) springGap = 0;
        recMemQuery.whereContainedIn("pf_age", buildIntRange(currentUser.getInt("pf_min_age") - springGap, currentUser.getInt("pf_max_age")));
        // Any pf_help of 0 or more passes. This is a looser bar than the pf_help of 1 or more used
        // in searchMaleCandidates.
        recMemQuery.whereGreaterThanOrEqualTo("pf_help", 0);
        // Least-shown members come first, and one row beyond limit is requested, so a limit of 3
        // asks for 4 rows.
        recMemQuery.orderByAscending("lounge_count");
        recMemQuery.setLimit(limit + 1);
        recMemQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                if (e == null) {
                    // Proceeds when new rows arrived, or when no more were needed (limit 0 or
                    // below) and the first stage already found names. Otherwise the relaxed search
                    // runs.
                    if (items.size() > 0 || (limit <= 0 && !matchedUsernames.isEmpty())) {
                        HashMap<String, Object> recordMap = new HashMap();
                        ArrayList<String> listNames = new ArrayList();
                        // delay staggers the per-row updates by 50 ms each, starting from 1.
                        int delay = 1;
                        for (final ParseObject pRec : items) {
                            String uName = pRec.getString("username");
                            if (uName != null) {
                                // Each row's lounge_count update waits 3000 ms, plus 0 or 1000 ms,
                                // plus the stagger. The third row, for example, waits 3101 or 4101
                                // ms.
                                int randomMilli = new Random().nextInt(2) * 1000;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (currentUser != null && pRec != null) {
                                            int v_help = pRec.getInt("pf_help");
                                            int v_count = 1;
                                            int pfGender = currentUser.getInt("pf_gender");
                                            // Raises the picked member's lounge_count. The
                                            // increase is 2 when the viewer's pf_gender is 1 and
                                            // the member already has a count above 0 and a pf_help
                                            // above 0. When the viewer's pf_gender is 2, it is a
                                            // random 1 to 2, or 1 to 3 when the member's pf_help
                                            // is 0 or less. Otherwise it is 1. Because the queries
                                            // sort by lowest count, shown members move back in
                                            // later searches.
                                            if (pfGender == 1 && pRec.getInt("lounge_count") > 0 && v_help > 0) {
                                                pRec.increment("lounge_count", 2);
                                            } else if (pfGender == 2) {
                                                int valc = 2;
                                                if (v_help <= 0) valc = 3;
                                                v_count = new Random().nextInt(valc) + 1;
                                                pRec.increment("lounge_count", v_count);
                                            } else {
                                                pRec.increment("lounge_count");
                                            }
                                            // Saved on its own with no callback, separately from
                                            // the picks record.
                                            pRec.saveInBackground();
                                        }
                                    }
                                }, 3000 + randomMilli + delay);
                                delay += 50;
                                matchedUsernames.add(uName);
                            } else {
                                // A row without a username is deleted from the server rather than
                                // shown.
                                pRec.deleteInBackground();
                            }
                        }
                        // The shuffle covers names from both stages, so first-stage picks are not
                        // always listed first. Null or empty names are then dropped while copying
                        // into listNames.
                        long seed = System.nanoTime();
                        Collections.shuffle(matchedUsernames, new Random(seed));
                        for (String matchedUser : matchedUsernames)
                            if (matchedUser != null && !matchedUser.isEmpty()) listNames.add(matchedUser);

                        // Reuses the device's picks record from AppConfig when one was loaded
                        // earlier (by loadUserRecords), so a device keeps one row in the
                        // AppConfig.genderKey table. Otherwise a new row is created.
                        ParseObject saveObj;
                        if (AppConfig.getInstance().getSaveRecord() != null) {
                            saveObj = AppConfig.getInstance().getSaveRecord();
                        } else {
                            saveObj = new ParseObject(AppConfig.getInstance().genderKey);
                        }
                        recordMap.put("ar_name", listNames);
                        // The picks are stored as JSON text of the map holding "ar_name", written
                        // to the "save" field.
                        String jsonBlob = AppConfig.getInstance().mapToJson(recordMap);
                        // isPermit starts true. For a viewer with pf_gender 1, it stays true only
                        // when both store_heart_event fields equal 777. When no advertising ID
                        // longer than 10 characters is available, the row gets no uuid and
                        // isPermit is forced back to true. checkDuplicateIdentity later reads this
                        // flag to decide whether another account on the same device is refused.
                        boolean hasPermit = true;
                        if (currentUser.getInt("pf_gender") == 1) {
                            int storeVal1 = currentUser.getInt("store_heart_event");
                            int storeVal2 = currentUser.getInt("store_heart_event2");
                            if (storeVal1 == 777 && storeVal2 == 777) hasPermit = true;
                            else hasPermit = false;
                        }
                        String devId = AppConfig.getInstance().getAdvertisingId();
                        if (devId != null && devId.length() > 10) {
                            saveObj.put("uuid", devId);
                        } else {
                            hasPermit = true;
                        }
                        saveObj.put("isPermit", hasPermit);
                        saveObj.put("save", jsonBlob);
                        // The row also records which account saved it. checkDuplicateIdentity
                        // shows these email and username values to a different account.
                        saveObj.put("user", currentUser);
                        saveObj.put("email", currentUser.getEmail());
                        saveObj.put("username", currentUser.getUsername());
                        final ParseObject finalSaveRec = saveObj;
                        // Whether the save succeeds or fails, attendance is scheduled and the main
                        // screen opens. Only a successful save is cached back into AppConfig.
                        saveObj.saveInBackground(new SaveCallback() {
                            public void done(ParseException saveE) {
                                if (saveE == null) {
                                    AppConfig.getInstance().setSaveRecord(finalSaveRec);
                                }
                                // 출석 스케줄 및 메인 화면 이동 트리거
                                scheduleAttendance();
                                openMainScreen();
                            }
                        });
                        // Stores the same map locally under "lounge_f" right away, without waiting
                        // for the server save.
                        AppConfig.getInstance().saveMap(recordMap, "lounge_f", activity);
                    } else {
                        // No new rows and nothing usable from the first stage, so the search is
                        // retried with the relaxed criteria.
                        searchFallback();
                    }
                } else {
                    // A failed query shows a non-cancelable dialog (code_7112) whose only button
                    // kills the process, and hides the loading dialog.
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
                    errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            dlg.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    errDialog.setCancelable(false);
                    errDialog.setTitle("확인");
                    errDialog.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_7112)");
                    AppConfig.getInstance().showDialogSafely(activity, errDialog);
                    setLoadingVisible(false);
                }
            }
        });
    }

    /**
     * 서버에서 조회 이력(select_history) 동기화 (attempt loading from pref/server)
     */
    public void loadSelectHistory() {
        // It goes to the server only when no local history exists. With a local copy, it moves
        // straight to syncHistoryFromServer.
        HashMap<String, Object> histMap = AppConfig.getInstance().loadMap("select_history", activity);
        if (histMap == null) {
            final ParseUser currentUser = ParseUser.getCurrentUser();
            // With no signed-in user, the chain stops here without a dialog.
            if (currentUser == null) return;
            // History is kept server-side in the AppConfig.deviceName table, one row per username,
            // in the "history" list.
            ParseQuery<ParseObject> serverQuery = ParseQuery.getQuery(AppConfig.getInstance().deviceName);
            serverQuery.selectKeys(java.util.Arrays.asList("history"));
            serverQuery.whereEqualTo("username", currentUser.getUsername());
            serverQuery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> hList, ParseException hE) {
                    if (hE == null) {
                        // An empty local history is written first, so even a server row without
                        // history leaves a non-null map, and later calls skip this server read.
                        HashMap<String, Object> initMap = new HashMap<>();
                        initMap.put("ar_history", new ArrayList<String>());
                        AppConfig.getInstance().saveMap(initMap, "select_history", activity);

                        if (hList.size() > 0) {
                            ParseObject serverRec = hList.get(0);
                            // The first row becomes the stats object that saveHistory appends to.
                            AppConfig.getInstance().setStatsObject(serverRec);
                            List<String> list = serverRec.getList("history");
                            if (list == null) list = new ArrayList<>();
                            ArrayList<String> safeList = new ArrayList<>(list);
                            // Copies the server list into the local history; a null list is stored
                            // as empty.
                            AppConfig.getInstance().saveHistory(safeList, "select_history", activity);

                            // Extra rows for the same username are deleted, keeping only the first
                            // row returned by the query. For 3 rows, indexes 1 and 2 are deleted.
                            if (hList.size() > 1) {
                                for (int i = 0; i < hList.size(); i++) {
                                    if (i > 0) {
                                        ParseObject delRec = hList.get(i);
                                        delRec.deleteInBackground();
                                    }
                                }
                            }
                        } else {
                            // With no server row, a fresh one with an empty history is saved in
                            // the background and cached at once, before the save finishes.
                            ParseObject newHist = new ParseObject(AppConfig.getInstance().deviceName);
                            newHist.put("username", currentUser.getUsername());
                            newHist.addAll("history", new ArrayList<String>());
                            newHist.saveInBackground();
                            AppConfig.getInstance().setStatsObject(newHist);
                        }
                        // Runs without waiting for the background saves and deletes started above.
                        syncHistoryFromServer();
                    } else {
                        // On query failure, the chain ends in the code_511 dialog, which kills the
                        // process.
                        AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
                        errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int i2) {
                                dlg.dismiss();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        errDialog.setCancelable(false);
                        errDialog.setTitle("확인");
                        errDialog.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_511)");
                        AppConfig.getInstance().showDialogSafely(activity, errDialog);
                        setLoadingVisible(false);
                    }
                }
            });
        } else {
            syncHistoryFromServer();
        }
    }

    /**
     * 서버 조회 이력 동기화 및 끝난 검색 삭제 실시 (Pull history from query)
     */
    public void syncHistoryFromServer() {
        // Pulls names from a queue table into the history. Each row whose "i" is this user's
        // username names, in "u", someone to add.
        final ParseUser currentUser = ParseUser.getCurrentUser();
        AppConfig dc = AppConfig.getInstance();
        // The table depends on AppConfig.getCityCode: below 2 it reads AppConfig.dayKey, otherwise
        // AppConfig.rankKey.
        ParseQuery<ParseObject> histQuery = ParseQuery.getQuery(dc.getCityCode() < 2 ? dc.dayKey : dc.rankKey);
        histQuery.selectKeys(java.util.Arrays.asList("u"));
        histQuery.whereEqualTo("i", currentUser.getUsername());
        histQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> docs, ParseException E) {
                if (E == null) {
                    if (docs.size() > 0) {
                        ArrayList<String> mappedList = new ArrayList<>();
                        for (ParseObject item : docs) {
                            String userU = item.getString("u");
                            if (userU != null) {
                                // Each name is added to the local history at once. The row is
                                // deleted whether or not it had a name, so each queued row is
                                // consumed once.
                                AppConfig.getInstance().addHistory(userU, "select_history", activity);
                                mappedList.add(userU);
                            }
                            item.deleteInBackground();
                        }
                        // After 1500 ms, the same names are appended to the server history through
                        // saveHistory. The copy keeps the list fixed for that delayed call.
                        final ArrayList<String> finalBlock = new ArrayList<>(mappedList);
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                saveHistory(finalBlock);
                            }
                        }, 1500);
                    }
                    // Runs after a successful query even when the query found nothing.
                    loadBlockedUsers();
                } else {
                    // Query failure ends in the code_521 dialog, which kills the process.
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
                    errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            dlg.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    errDialog.setCancelable(false);
                    errDialog.setTitle("확인");
                    errDialog.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_521)");
                    AppConfig.getInstance().showDialogSafely(activity, errDialog);
                    setLoadingVisible(false);
                }
            }
        });
    }

    /**
     * 연령 조건 기반 후보 검색 트리거 (Route Male vs Female or standard).
     */
    public void startSearch() {
        // Chooses the search cascade by the user's pf_gender. A value of 2 goes to
        // searchMaleCandidates with a small first-stage limit; any other value goes to
        // searchByAge.
        ParseObject currentUser = ParseUser.getCurrentUser();
        int cachedVal = currentUser.getInt("user_total_login");
        int minAge = currentUser.getInt("pf_min_age");
        int tVal = currentUser.getInt("pf_gender");
        // countL is the first-stage limit. It is 1 by default, 2 when user_total_login is at most
        // 300 and pf_min_age is below 35, and 3 when the login total is also at most 100. For
        // example, 80 logins with minimum age 30 give 3, 250 logins give 2, and a minimum age of
        // 35 gives 1.
        if (tVal == 2) {
            int countL = 1;
            if (cachedVal <= 300 && minAge < 35) {
                countL = 2;
                if (cachedVal <= 100) countL = 3;
            }
            searchMaleCandidates(countL);
        } else {
            searchByAge();
        }
    }

    /**
     * 완화된 조건으로 후보를 다시 검색합니다.
     */
    public void searchFallback() {
        // Last search stage, reached from searchCandidates or retrySearch. It widens the age band
        // and applies no region filter, then saves whatever it finds as the picks record. With no
        // rows, it opens the main screen without picks.
        final ParseUser currentUser = ParseUser.getCurrentUser();
        int pfGender = currentUser.getInt("pf_gender");
        ParseQuery<ParseObject> recMemQuery;
        AppConfig dc = AppConfig.getInstance();
        // The table is the opposite of the one holding the viewer's own lounge record: viewers
        // with pf_gender 1 read AppConfig.nickname, others read AppConfig.dateKey, matching where
        // createLoungeRecord stores each gender.
        if (pfGender == 1) {
            recMemQuery = ParseQuery.getQuery(dc.nickname);
        } else {
            recMemQuery = ParseQuery.getQuery(dc.dateKey);
        }
        recMemQuery.selectKeys(java.util.Arrays.asList("username", "lounge_count", "pf_help"));

        boolean isFilter = false;
        HashMap<String, Object> userHistoryMap = AppConfig.getInstance().loadMap("select_history", activity);
        if (userHistoryMap != null) {
            ArrayList<String> historyList = (ArrayList<String>) userHistoryMap.get("ar_history");
            // Only the block list and history are excluded here. Names picked in earlier stages of
            // the round are neither excluded nor carried into the saved record.
            if (historyList != null && historyList.size() > 0) {
                isFilter = true;
                ArrayList<String> notInBlockList = new ArrayList<>();
                if (AppConfig.recentSearches != null && AppConfig.recentSearches.size() > 0) {
                    notInBlockList.addAll(AppConfig.recentSearches);
                }
                notInBlockList.addAll(historyList);
                recMemQuery.whereNotContainedIn("username", notInBlockList);
            }
        }
        if (!isFilter) {
            if (AppConfig.recentSearches != null && AppConfig.recentSearches.size() > 0) {
                ArrayList<String> notInBlockList = new ArrayList<>(AppConfig.recentSearches);
                recMemQuery.whereNotContainedIn("username", notInBlockList);
            }
        }
        // No city_group filter is applied in this stage.
        recMemQuery.whereEqualTo("member_status", 1);
        // A viewer with pf_gender 1 gets ages from pf_min_age - 3 to pf_max_age + 2. Others get
        // pf_min_age - 2 to pf_max_age + 3 and must also match a pf_help of 1 or more. For
        // example, a 30 to 35 preference becomes 27 to 37 or 28 to 38.
        if (pfGender == 1) {
            int minS = currentUser.getInt("pf_min_age") - 3;
            int maxS = currentUser.getInt("pf_max_age") + 2;
            recMemQuery.whereContainedIn("pf_age", buildIntRange(minS, maxS));
        } else {
            int minS = currentUser.getInt("pf_min_age") - 2;
            int maxS = currentUser.getInt("pf_max_age") + 3;
            recMemQuery.whereContainedIn("pf_age", buildIntRange(minS, maxS));
            recMemQuery.whereGreaterThanOrEqualTo("pf_help", 1);
        }
        recMemQuery.orderByAscending("lounge_count");
        // Asks for one more row than the round target, so matchCount 5 requests 6 rows.
        final int limitFilter = matchCount + 1;
        recMemQuery.setLimit(limitFilter);
        recMemQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException exc) {
                if (exc == null) {
                    if (items.size() > 0) {
                        HashMap<String, Object> recordMap = new HashMap();
                        ArrayList<String> listNames = new ArrayList();
                        // The stagger starts at 0 here, so rows wait 3000, 3050, 3100 ms and so
                        // on, each plus 0 or 1000 ms.
                        int delay = 0;
                        for (final ParseObject pRec : items) {
                            String uName = pRec.getString("username");
                            if (uName != null) {
                                int randomMilli = new Random().nextInt(2) * 1000;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (currentUser != null && pRec != null) {
                                            int myGender = currentUser.getInt("pf_gender");
                                            // Same lounge_count rule as the other stages, except
                                            // that a viewer with pf_gender 2 always adds a random
                                            // 1 to 2, whatever the member's pf_help.
                                            if (myGender == 1 && pRec.getInt("lounge_count") > 0 && pRec.getInt("pf_help") > 0) pRec.increment("lounge_count", 2);
                                            else if (myGender == 2) { 
                                                int v_count = new Random().nextInt(2) + 1; 
                                                pRec.increment("lounge_count", v_count); 
                                            } else pRec.increment("lounge_count");
                                            pRec.saveInBackground();
                                        }
                                    }
                                }, 3000 + randomMilli + delay);
                                delay += 50;
                                // Names go straight into the saved list in query order; this stage
                                // does not shuffle.
                                listNames.add(uName);
                            } else pRec.deleteInBackground();
                        }
                        ParseObject saveObj;
                        if (AppConfig.getInstance().getSaveRecord() != null) saveObj = AppConfig.getInstance().getSaveRecord();
                        else saveObj = new ParseObject(AppConfig.getInstance().genderKey);

                        recordMap.put("ar_name", listNames);
                        String jsonBlob = AppConfig.getInstance().mapToJson(recordMap);
                        // Same permit rule as searchCandidates: pf_gender 1 needs both
                        // store_heart_event values at 777, and a missing or short advertising ID
                        // forces true.
                        int gender = currentUser.getInt("pf_gender");
                        boolean hasPermit = true;
                        if (gender == 1) {
                            int storeVal1 = currentUser.getInt("store_heart_event");
                            int storeVal2 = currentUser.getInt("store_heart_event2");
                            if (storeVal1 == 777 && storeVal2 == 777) hasPermit = true;
                            else hasPermit = false;
                        }
                        String devId = AppConfig.getInstance().getAdvertisingId();
                        if (devId != null && devId.length() > 10) saveObj.put("uuid", devId); else hasPermit = true;
                        saveObj.put("isPermit", hasPermit);
                        saveObj.put("save", jsonBlob);
                        saveObj.put("user", currentUser);
                        saveObj.put("email", currentUser.getEmail());
                        saveObj.put("username", currentUser.getUsername());
                        final ParseObject finalSaveRec = saveObj;
                        saveObj.saveInBackground(new SaveCallback() {
                            public void done(ParseException exc) {
                                if (exc == null) {
                                    AppConfig.getInstance().setSaveRecord(finalSaveRec);
                                }
                                scheduleAttendance();
                                openMainScreen();
                            }
                        });
                        // The local lounge_f copy is written at once, as in the other stages.
                        AppConfig.getInstance().saveMap(recordMap, "lounge_f", activity);
                    } else {
                        // With no candidates at all, attendance and the main screen still run. The
                        // local lounge_f copy is removed, while the device's server picks record
                        // is left as it was.
                        scheduleAttendance();
                        openMainScreen();
                        AppConfig.getInstance().deleteSaved("lounge_f", activity);
                    }
                } else {
                    // Query failure ends in the code_04 dialog, which kills the process.
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
                    errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            dlg.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    errDialog.setCancelable(false);
                    errDialog.setTitle("확인");
                    errDialog.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_04)");
                    AppConfig.getInstance().showDialogSafely(activity, errDialog);
                    setLoadingVisible(false);
                }
            }
        });
    }

    /**
     * Mirrors profile fields onto this device's Parse installation and subscribes it to the
     * "everyall" channel. It does nothing without a signed-in user and installation.
     */
    public void updateInstallation() {
        ParseUser usrUser = ParseUser.getCurrentUser();
        ParseObject curInstall = ParseInstallation.getCurrentInstallation();
        if (usrUser != null && curInstall != null) {
          // addUnique keeps the channel list free of a repeated entry across logins.
          curInstall.addUnique("channels", "everyall");
          String valRec = AppConfig.getInstance().getAdvertisingId();
          // The uuid is written only for advertising IDs longer than 10 characters, the same
          // threshold used elsewhere in this class. The empty ID stored by a failed fetch is
          // skipped.
          if (valRec != null && valRec.length() > 10) {
              curInstall.put("uuid", valRec);
          }
          curInstall.put("user", usrUser);
          curInstall.put("username", usrUser.getUsername());
          curInstall.put("pf_age", usrUser.getInt("pf_age"));
          curInstall.put("pf_gender", usrUser.getInt("pf_gender"));
          curInstall.put("store_heart", usrUser.getInt("store_heart"));
          curInstall.put("member_status", usrUser.getInt("member_status"));
          curInstall.put("user_total_login", usrUser.getInt("user_total_login"));
          curInstall.put("xp_total", usrUser.getInt("xp_total"));
          String lbl = usrUser.getString("pf_city");
          // Region group from the profile city, computed the same way as for lounge records.
          int g = cityToGroup(lbl);
          curInstall.put("city_group", g);
          curInstall.saveInBackground(new SaveCallback() {
              public void done(ParseException exc) {
                  // When the server reports the installation object as not found, the local
                  // installation files are removed through deleteInstallationFiles. Other errors
                  // and successes are ignored.
                  if (exc != null && exc.getCode() == ParseException.OBJECT_NOT_FOUND) {
                      deleteInstallationFiles(context);
                  }
              }
          });
        }
      }

    /**
     * Returns every integer from l to h inclusive, for use in pf_age contained-in filters.
     * buildIntRange(28, 31) gives [28, 29, 30, 31], and an l greater than h gives an empty list.
     */
    public List<Integer> buildIntRange(int l, int h) {
        List<Integer> rangeLst = new ArrayList<>();
        for (int idx=l; idx<=h; idx++) rangeLst.add(idx);
        return rangeLst;
      }

    /**
     * Reads the Google advertising ID on a new thread, because the client call must not run on the
     * main thread, and stores it in AppConfig. Each caught failure stores an empty string, which
     * the length checks in this class treat as no ID.
     */
    public void fetchAdvertisingId() {
        new Thread(new Runnable() {
          @Override
          public void run() {
            try {
              AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
              String adID = info.getId();
              AppConfig.getInstance().setAdvertisingId(adID);
            } catch (IllegalStateException e) {
              e.printStackTrace();
              AppConfig.getInstance().setAdvertisingId("");
            } catch (GooglePlayServicesRepairableException e) {
              e.printStackTrace();
              AppConfig.getInstance().setAdvertisingId("");
            } catch (IOException e) {
              e.printStackTrace();
              AppConfig.getInstance().setAdvertisingId("");
            } catch (GooglePlayServicesNotAvailableException e) {
              e.printStackTrace();
              AppConfig.getInstance().setAdvertisingId("");
            }
          }
        }).start();
      }

    /**
     * Maps a province-level city name to a region group by exact string match. Names in the first
     * set give 1, the second set 2 and the third set 3; null or any other name gives 0. The search
     * stages filter lounge records on this number, so changing the sets moves users between search
     * pools.
     */
    public int cityToGroup(String c) {
        int finalG = 0;
        if (c == null) {
            return finalG;
        }
        if (!c.equals("경기도") && 
            !c.equals("인천광역시") && 
            !c.equals("강원도")) {
          if (!c.equals("부산광역시") && 
              !c.equals("대구광역시") && 
              !c.equals("울산광역시") && 
              !c.equals("경상북도") && 
              !c.equals("경상남도") && 
              !c.equals("제주특별자치도")) {
            if (!c.equals("대전광역시") && 
                !c.equals("충청북도") && 
                !c.equals("충청남도") && 
                !c.equals("광주광역시") && 
                !c.equals("전라북도") && 
                !c.equals("전라남도") && 
                !c.equals("세종특별시")) {
              finalG = 0;
            } else {
              finalG = 3;
            } 
          } else {
            finalG = 2;
          } 
        } else {
          finalG = 1;
        } 
        return finalG;
      }

    /**
     * Entry point for a credential sign-in. It shows the loading dialog, then takes a local
     * shortcut when the signed-in Parse user already matches. Otherwise it looks the account up by
     * email and hands the result, with the typed password, to LoginCheckCallback.
     */
    public void login(final String pRef, final String password) {
        setLoadingVisible(true);
        loginInProgress = true;
        SharedPreferences prefsUser = activity.getSharedPreferences("LoginInfo_Preferences", Context.MODE_PRIVATE);
        // The value saved by routeByMemberStatus on an earlier successful login, or empty after
        // logout.
        String mPref = prefsUser.getString("user_password", "");
        ParseUser parseUser = ParseUser.getCurrentUser();
        // The shortcut needs a cached current user, a well-formed email equal to that user's
        // address, a password of at least 3 characters, and an exact match with the saved value.
        // Any mismatch goes to the server lookup.
        boolean isR = isValidEmail(pRef);
        if (parseUser != null && isR && password.length() >= 3 &&
            pRef.equals(parseUser.getEmail()) &&
            password.equals(mPref)) {
          verifyStoreAndLogin(password);
        } else {
          ParseQuery<ParseUser> pQry = ParseUser.getQuery();
          pQry.whereEqualTo("email", pRef);
          pQry.getFirstInBackground(new LoginCheckCallback(LoungeSessionController.this, password));
        }
      }

    /**
     * What LoginInfo_Preferences keeps in place of the password: a PBKDF2 hash salted with the
     * user's object id. An automatic login passes the saved value itself, which login() matches
     * against the saved value; a typed password never matches it and goes to the server.
     */
    static String hashPassword(String password, String salt) {
        try {
            // 10000 iterations of PBKDF2 with HMAC-SHA1 produce a 256-bit key, returned as Base64
            // without line breaks; its 32 bytes become a 44-character string.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes("UTF-8"), 10000, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Must run before any other method. It fixes matchCount for the search stages, stores the host
     * activity and context, and starts an advertising ID fetch when AppConfig holds no ID of at
     * least 10 characters.
     */
    public void attach(Activity actHost, Context ctxWeak) {
        matchCount = AppConfig.getInstance().getMaxItems();
        activity = actHost;
        context = ctxWeak;
        String token = AppConfig.getInstance().getAdvertisingId();
        if (token == null || token.length() < 10) {
            fetchAdvertisingId();
        }
    }

    /**
     * Appends names to the server history list of the cached stats object and saves it. Without a
     * cached object, it first finds this user's row in the AppConfig.deviceName table and caches
     * it. Null items or no signed-in user do nothing, and a lookup error or missing row drops the
     * names.
     */
    public void saveHistory(final ArrayList<String> items) {
        if (items == null) return;
        ParseUser modeCurrentUser = ParseUser.getCurrentUser();
        if (modeCurrentUser == null) return;
        if (AppConfig.getInstance().getStatsObject() != null) {
            AppConfig.getInstance().getStatsObject().addAll("history", items);
            AppConfig.getInstance().getStatsObject().saveInBackground();
        } else {
            ParseQuery<ParseObject> querySrv = ParseQuery.getQuery(AppConfig.getInstance().deviceName);
            // Only the username key is fetched. addAll still appends to the server-side array when
            // the object is saved.
            querySrv.selectKeys(java.util.Arrays.asList("username"));
            querySrv.whereEqualTo("username", modeCurrentUser.getUsername());
            querySrv.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> arrWhere, ParseException excs) {
                    if (excs == null) {
                        if (arrWhere.size() > 0) {
                            AppConfig.getInstance().setStatsObject(arrWhere.get(0));
                            AppConfig.getInstance().getStatsObject().addAll("history", items);
                            AppConfig.getInstance().getStatsObject().saveInBackground();
                        }
                    }
                }
            });
        }
    }

    public boolean isValidEmail(String target) {
        String emailRegex = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        if (target.matches(emailRegex)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Answers whether the current server time has passed a new 06:00 boundary since
     * user_first_login_time was last set, using the same cutoff as validateSession. No user, or no
     * recorded time, counts as true.
     */
    public boolean needsDailyReset() {
        ParseObject usr = ParseUser.getCurrentUser();
        if (usr == null) return true;
        Date latestSrv = AppConfig.getInstance().getLatestUpdate();
        // Also records the server time as the session start in AppConfig; the search stages use
        // that value for their createdAt cutoffs.
        AppConfig.getInstance().setSessionStart(latestSrv);
        Date firstLogin = usr.getDate("user_first_login_time");
        if (firstLogin == null) return true;
        Calendar cal = Calendar.getInstance();
        // The cutoff is 06:00 on the server date, or the previous day's 06:00 when the server time
        // is earlier than that. A server time of 05:30 on day D gives 06:00 on day D - 1, and
        // 09:00 on day D gives 06:00 on day D.
        cal.setTime(latestSrv);
        cal.set(Calendar.HOUR_OF_DAY, 6);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        Date cutoff = cal.getTime();
        if (latestSrv.before(cutoff)) {
            Calendar prevDayCal = Calendar.getInstance();
            prevDayCal.setTime(cutoff);
            prevDayCal.add(Calendar.DAY_OF_MONTH, -1);
            cutoff = prevDayCal.getTime();
        }
        // True when the last attendance time lies before the cutoff, meaning no attendance has
        // been recorded since the latest 06:00.
        if (cutoff.after(firstLogin)) return true;
        return false;
    }

    /**
     * Resets the per-session counters at once, then starts loadUserRecords 400 ms later on the
     * calling thread's looper.
     */
    public void prepareSession() {
        clearSessionPrefs();
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadUserRecords();
            }
        }, 400);
    }



    /**
     * Checks for picks records saved from this device before the history load. Records are matched
     * by advertising ID in the AppConfig.genderKey table, and one record is chosen and handed to
     * checkDuplicateIdentity.
     */
    public void loadUserRecords() {
        ParseQuery<ParseObject> qObj = ParseQuery.getQuery(AppConfig.getInstance().genderKey);
        // Only isPermit, email and username are fetched, the fields checkDuplicateIdentity reads.
        qObj.selectKeys(java.util.Arrays.asList("isPermit", "email", "username"));
        String devId = AppConfig.getInstance().getAdvertisingId();
        // Without a usable advertising ID, the device check is skipped and the history load starts
        // directly, leaving whatever picks record AppConfig already holds.
        if (devId != null && devId.length() > 10) {
            qObj.whereEqualTo("uuid", devId);
        } else {
            loadSelectHistory();
            return;
        }
        qObj.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> list, ParseException exc) {
                if (exc == null) {
                    if (list != null && list.size() > 0) {
                        // Each record is wrapped with its creation date so that
                        // keepOnlyNewestRecord can sort them.
                        candidateRecords = new ArrayList<>();
                        for (ParseObject vObj : list) {
                            HashMap<String, Object> dictM = new HashMap<>();
                            dictM.put("object_id", vObj);
                            dictM.put("createdAt", vObj.getCreatedAt());
                            candidateRecords.add(dictM);
                        }
                        // A single record becomes the device's picks record. Several are reduced
                        // to one by keepOnlyNewestRecord, which keeps the earliest created and
                        // deletes the rest.
                        if (candidateRecords.size() == 1) {
                            ParseObject vObj = list.get(0);
                            AppConfig.getInstance().setSaveRecord(vObj);
                        } else {
                            keepOnlyNewestRecord();
                        }
                        // Runs as soon as the pruning call returns; the deletions it started may
                        // still be in flight.
                        checkDuplicateIdentity();
                    } else {
                        // No record for this device: the cached one is cleared, so the next search
                        // saves a new row.
                        AppConfig.getInstance().setSaveRecord(null);
                        loadSelectHistory();
                    }
                } else {
                    // Query failure ends in the code_664 dialog, which kills the process.
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
                    errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            dlg.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    errDialog.setCancelable(false);
                    errDialog.setTitle("확인");
                    errDialog.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_664)");
                    AppConfig.getInstance().showDialogSafely(activity, errDialog);
                    setLoadingVisible(false);
                }
            }
        });
    }

    /**
     * Automatic sign-in. It feeds the saved user_password straight into verifyStoreAndLogin,
     * skipping the email lookup and the shortcut checks of login; an empty saved value is passed
     * on as it is. It neither shows the loading dialog nor sets loginInProgress.
     */
    public void loginWithSavedPassword() {
        SharedPreferences prefsUser = activity.getSharedPreferences("LoginInfo_Preferences", Context.MODE_PRIVATE);
        String mPref = prefsUser.getString("user_password", "");
        verifyStoreAndLogin(mPref);
    }



    /* 서버 선택 다이얼로그 */

    public void showServerSegmentDialog() {
        // Offers three choices. The chosen position writes Server_Segment 1, 2 or 0 to its own
        // preference file, then shows a notice whose button kills the process. clearSessionPrefs
        // writes 0 back the next time a session is prepared.
        final String[] items = { "긴급서버1번 접속",
                "긴급서버2번 접속",
                "기본서버 재접속" };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.drawable.style_layout_dropdown_01, items);
        AlertDialog dlgSrv = new AlertDialog.Builder(context).setTitle(null).setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int position) {
                dlg.dismiss();
                // Positions 0 and 1 store 1 and 2; any other position stores 0.
                if (position == 0) {
                    SharedPreferences sharedPref = activity.getSharedPreferences("Server_Segment", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("Server_Segment", 1);
                    // commit, not apply, so the value is written to disk before the process can be
                    // killed.
                    editor.commit();
                    AlertDialog.Builder dlgFinal = new AlertDialog.Builder(context);
                    dlgFinal.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg2, int which2) {
                            dlg2.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    dlgFinal.setCancelable(false);
                    dlgFinal.setTitle("알림");
                    dlgFinal.setMessage("긴급서버 1번으로 접속하도록 설정을 변경하였습니다.\n\n어플을 다시 실행하시면 긴급서버로 접속이 됩니다.");
                    AppConfig.getInstance().showDialogSafely(activity, dlgFinal);
                }
                else if (position == 1) {
                    SharedPreferences sharedPref = activity.getSharedPreferences("Server_Segment", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("Server_Segment", 2);
                    editor.commit();
                    AlertDialog.Builder dlgFinal = new AlertDialog.Builder(context);
                    dlgFinal.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg2, int which2) {
                            dlg2.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    dlgFinal.setCancelable(false);
                    dlgFinal.setTitle("알림");
                    dlgFinal.setMessage("긴급서버 2번으로 접속하도록 설정을 변경하였습니다.\n\n어플을 다시 실행하시면 긴급서버로 접속이 됩니다.");
                    AppConfig.getInstance().showDialogSafely(activity, dlgFinal);
                }
                else {
                    SharedPreferences sharedPref = activity.getSharedPreferences("Server_Segment", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putInt("Server_Segment", 0);
                    editor.commit();
                    AlertDialog.Builder dlgFinal = new AlertDialog.Builder(context);
                    dlgFinal.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg2, int which2) {
                            dlg2.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    dlgFinal.setCancelable(false);
                    dlgFinal.setTitle("알림");
                    dlgFinal.setMessage("어플이 종료됩니다.\n\n조금만 기다리신 후 다시 접속해 보시기 바랍니다.");
                    AppConfig.getInstance().showDialogSafely(activity, dlgFinal);
                }
            }
        }).create();
        dlgSrv.show();
    }

    /**
     * Members whose store_heart_auto is 1 or more first assemble a verification string from the
     * _Product table, then go to the order check. Everyone else goes straight to
     * fetchUserThenRoute. A current user must exist when this runs.
     */
    public void verifyStoreAndLogin(final String password) {
        if (ParseUser.getCurrentUser().getInt("store_heart_auto") >= 1) {
            ParseQuery<ParseObject> chkQuery = ParseQuery.getQuery("_Product");
            // Rows with order 11, 12 and 13 are read in descending order, so their "encode" values
            // are joined in the order 13, 12, 11.
            chkQuery.whereContainedIn("order", java.util.Arrays.asList(11, 12, 13));
            chkQuery.selectKeys(java.util.Arrays.asList("encode"));
            // CACHE_ELSE_NETWORK serves a cached result up to 600 minutes (10 hours) old and goes
            // to the network only when none exists.
            chkQuery.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
            chkQuery.setMaxCacheAge(600 * 60000);
            chkQuery.orderByDescending("order");
            chkQuery.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> imgs, ParseException er) {
                    if (er == null && imgs.size() > 0) {
                        // The shared AppConfig.pendingSource is reset only when rows arrive. On an
                        // error or empty result it keeps its previous value, and a null "encode"
                        // is appended as the text "null".
                        AppConfig.pendingSource = "";
                        for (ParseObject vita : imgs) {
                            String eff = AppConfig.pendingSource;
                            AppConfig vSet = AppConfig.getInstance();
                            eff += vita.getString("encode");
                            AppConfig.pendingSource = eff;
                        }
                    }
                    AppConfig vSet = AppConfig.getInstance();
                    // Any length other than exactly 36 characters ends in the e179854 dialog,
                    // which kills the process. Three parts of 12 characters each, for example,
                    // pass on to checkOrders with the password.
                    if (AppConfig.pendingSource.length() != 36)  {
                        AlertDialog.Builder dlgFinal = new AlertDialog.Builder(activity);
                        dlgFinal.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg2, int which2) {
                                dlg2.dismiss();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        dlgFinal.setCancelable(false);
                        dlgFinal.setTitle("알림");
                        dlgFinal.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요. (e179854)");
                        AppConfig.getInstance().showDialogSafely(activity, dlgFinal);
                    }
                    else {
                        checkOrders(password);
                    }
                }
            });
        }
        else {
            fetchUserThenRoute(password);
        }
    }

    /**
     * Decides whether the member's first photo is usable before continuing. No imgFile1, or one
     * whose URL contains "files.parse", leads to the photo dialog; any other URL moves on to
     * syncLoungeRecord.
     */
    public void checkProfilePhoto() {
        ParseUser valueSec = ParseUser.getCurrentUser();
        ParseFile fPrimary = (ParseFile) valueSec.get("imgFile1");
        if (fPrimary == null) {
            showPhotoRegistrationDialog();
        } else {
            String urlCheck = fPrimary.getUrl();
            if (!urlCheck.contains("files.parse")) {
                syncLoungeRecord();
            } else {
                showPhotoRegistrationDialog();
            }
        }
    }

    /**
     * Routes a freshly fetched user by member_status. Statuses 0 to 6, 10 and 101 are let in:
     * their email and password are saved for automatic login and the session is validated, with
     * status 1 first checked against the lounge record. Status 7 opens the join screen. Statuses
     * 8, 9, 11, 13 and any other value show a message from AppConfig, log out and lead back to the
     * login screen.
     */
    public void routeByMemberStatus(final String password) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        String pf_id = parseUser.getEmail();
        int memberStatus = parseUser.getInt("member_status");
        if (memberStatus == 1 || memberStatus == 0 || memberStatus == 2 ||
            memberStatus == 3 || memberStatus == 4 || memberStatus == 5 ||
            memberStatus == 6 || memberStatus == 10 || memberStatus == 101) {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("LoginInfo_Preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("user_id", pf_id);
            // The password is stored exactly as passed, so the login shortcut and
            // loginWithSavedPassword later compare and send this same text.
            editor.putString("user_password", password);
            editor.commit();
            // For active members, the lounge record named by lounge_counter_id can override the
            // status: a join_member of 3 or 4 becomes the new member_status, 9 suspends the
            // account, and anything else leaves the status as it is. The record is looked up in
            // AppConfig.dateKey for pf_gender 1 and AppConfig.nickname otherwise, where
            // createLoungeRecord places it.
            if (memberStatus == 1) {
                final String getobjectId = parseUser.getString("lounge_counter_id");
                if (getobjectId != null && getobjectId.length() > 0) {
                    ParseQuery<ParseObject> query = null;
                    int tpc = parseUser.getInt("pf_gender");
                    AppConfig dc = AppConfig.getInstance();
                    if (tpc == 1) {
                        query = ParseQuery.getQuery(dc.dateKey);
                    } else {
                        query = ParseQuery.getQuery(dc.nickname);
                    }
                    query.getInBackground(getobjectId, new GetCallback<ParseObject>() {
                        public void done(ParseObject pkPtr, ParseException parseException) {
                            if (parseException == null && pkPtr != null) {
                                int vsc = 0;
                                vsc = pkPtr.getInt("join_member");
                                if (vsc == 3 || vsc == 4) {
                                    // validateSession runs after the save whether or not the save
                                    // failed.
                                    parseUser.put("member_status", vsc);
                                    parseUser.saveInBackground(new SaveCallback() {
                                        public void done(ParseException parseException) {
                                            validateSession();
                                        }
                                    });
                                } else if (vsc == 9) {
                                    parseUser.put("member_status", vsc);
                                    parseUser.saveInBackground(new SaveCallback() {
                                        public void done(ParseException parseException) {
                                            AlertDialog.Builder dic = new AlertDialog.Builder(context);
                                            dic.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface aD, int EQ) {
                                                    aD.dismiss();
                                                    goToLoginScreen();
                                                }
                                            });
                                            dic.setCancelable(false);
                                            dic.setTitle("알림");
                                            dic.setMessage(AppConfig.getInstance().tag);
                                            AppConfig.getInstance().showDialogSafely(activity, dic);
                                            logout();
                                        }
                                    });
                                } else {
                                    validateSession();
                                }
                            } else {
                                validateSession();
                            }
                        }
                    });
                } else {
                    validateSession();
                }
            } else {
                validateSession();
            }
        } else {
            if (memberStatus == 7) {
                // Status 7 goes to the second join screen and finishes this activity, without
                // logging out.
                Intent intentOpenSoyouIntro = new Intent(context, View_MemberJoin2Activity.class);
                activity.startActivity(intentOpenSoyouIntro);
                activity.finish();
            } else {
                // Each remaining status picks a different AppConfig text field for the same
                // one-button dialog. The builder is shown once after the branches, then logout
                // clears the saved password and the Parse session.
                AlertDialog.Builder dig = null;
                if (memberStatus == 8) {
                    dig = new AlertDialog.Builder(context);
                    dig.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface aD, int EQ) {
                            aD.dismiss();
                            goToLoginScreen();
                        }
                    });
                    dig.setCancelable(false);
                    dig.setTitle("알림");
                    dig.setMessage(AppConfig.getInstance().label);
                }
                else if (memberStatus == 9) {
                    dig = new AlertDialog.Builder(context);
                    dig.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface aD, int EQ) {
                            aD.dismiss();
                            goToLoginScreen();
                        }
                    });
                    dig.setCancelable(false);
                    dig.setTitle("알림");
                    dig.setMessage(AppConfig.getInstance().tag);
                }
                else if (memberStatus == 11) {
                    dig = new AlertDialog.Builder(context);
                    dig.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface aD, int EQ) {
                            aD.dismiss();
                            goToLoginScreen();
                        }
                    });
                    dig.setCancelable(false);
                    dig.setTitle("알림");
                    dig.setMessage(AppConfig.getInstance().prefix);
                }
                else if (memberStatus == 13) {
                    dig = new AlertDialog.Builder(context);
                    dig.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface aD, int EQ) {
                            aD.dismiss();
                            goToLoginScreen();
                        }
                    });
                    dig.setCancelable(false);
                    dig.setTitle("알림");
                    dig.setMessage(AppConfig.getInstance().note);
                }
                else {
                    dig = new AlertDialog.Builder(context);
                    dig.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface aD, int EQ) {
                            aD.dismiss();
                            goToLoginScreen();
                        }
                    });
                    dig.setCancelable(false);
                    dig.setTitle("알림");
                    dig.setMessage(AppConfig.getInstance().title);
                }
                AppConfig.getInstance().showDialogSafely(activity, dig);
                logout();
            }
        }
    }

    /**
     * Refreshes the cached user from the server so that routing reads current member_status and
     * profile values, then hands off to routeByMemberStatus.
     */
    public void fetchUserThenRoute(final String password) {
        // login has already opened the loading dialog, so one is shown here only when this method
        // is reached by another path, such as loginWithSavedPassword.
        if (!loginInProgress) {
            setLoadingVisible(true);
        }
        ParseUser parseUser = ParseUser.getCurrentUser();
        parseUser.fetchInBackground(new GetCallback<ParseObject>() {
            public void done(ParseObject usr, ParseException pExcpt) {
                if (pExcpt == null) {
                    routeByMemberStatus(password);
                } else {
                    int eCode = pExcpt.getCode();
                    // Session-related errors (duplicate value, invalid session token, invalid
                    // linked session, missing session) end with the code_72 dialog and a local
                    // logout, ignoring any logOut exception.
                    if (eCode == ParseException.DUPLICATE_VALUE || eCode == ParseException.INVALID_SESSION_TOKEN
                            || eCode == ParseException.INVALID_LINKED_SESSION || eCode == ParseException.SESSION_MISSING) {
                        AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
                        errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int i) {
                                dlg.dismiss();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        });
                        errDialog.setCancelable(false);
                        errDialog.setTitle("확인");
                        errDialog.setMessage("현재 로그인 세션에 문제가 있습니다.\n\n 지속적으로 로그인이 안될시에는 어플을 지웠다가 다시 설치해주시기 바랍니다.\n(code_72)");
                        AppConfig.getInstance().showDialogSafely(activity, errDialog);
                        try {
                            ParseUser.logOut();
                        } catch (Exception ex) {

                        }
                        setLoadingVisible(false);
                    } else {
                        setLoadingVisible(false);
                        AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
                        errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int i) {
                                dlg.dismiss();
                                showServerSegmentDialog();
                            }
                        });
                        errDialog.setCancelable(false);
                        errDialog.setTitle("확인");
                        errDialog.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n만약 30분 이상 접속이 안되시면 다음 안내에 따라 접속을 해보시기 바랍니다.\n\n1. 서버에 갑자기 문제가 생기는 경우를 대비하여 긴급서버를 준비해 두었습니다.\n긴급서버로 접속해 보세요.\n\n2. 긴급서버까지 접속이 안되시면 어플을 완전히 지우고 다시 설치해 보시기 바랍니다.");
                        AppConfig.getInstance().showDialogSafely(activity, errDialog);
                    }
                }
            }
        });
    }

    /**
     * Fetches only the most recently updated row for this username in the AppConfig.relationTable
     * table. The row is handed to SubscriptionCheckCallback together with the server's latest
     * update time and the password.
     */
    public void checkOrders(final String password) {
        Date latSrv = AppConfig.getInstance().getLatestUpdate();
        ParseUser valueThr = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> oQry = ParseQuery.getQuery(AppConfig.getInstance().relationTable);
        oQry.selectKeys(java.util.Arrays.asList("username", "order_id", "force_value", "expire_date", "is_send_heart", "error_count", "updatedAt"));
        oQry.whereEqualTo("username", valueThr.getUsername());
        oQry.orderByDescending("updatedAt");
        oQry.setLimit(1);
        oQry.findInBackground(new SubscriptionCheckCallback(LoungeSessionController.this, latSrv, password));
    }

    /**
     * Shows or hides the shared progress dialog. Showing is posted to the UI thread and skipped
     * while the activity is finishing. Hiding goes through AppConfig.dismissDialogSafely and
     * happens only when a dialog has been assigned.
     */
    public void setLoadingVisible(final boolean isLoading) {
        if (activity != null) {
            if (isLoading) {
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog = ProgressDialog.show(activity, null, null);
                            // The dialog's content is replaced with a bare ProgressBar, giving a
                            // spinner with no title or message.
                            if (progressDialog != null) progressDialog.setContentView(new ProgressBar(activity));
                        }
                    });
                }
            } else if (progressDialog != null) {
                AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
            }
        }
    }

    /**
     * Adds a charm tally to this user's row in the AppConfig.avatarUrl table. A positive value
     * increments "like" by that amount, a negative value increments "hate" by its absolute size,
     * zero changes neither, and "sum" is overwritten with curSum. For example, value -4 adds 4 to
     * hate. With no row for the username, nothing is written.
     */
    public void recordRating(int value, int curSum) {
        final ParseUser usrPf = ParseUser.getCurrentUser();
        ParseQuery<ParseObject> queryRecord = ParseQuery.getQuery(AppConfig.getInstance().avatarUrl);
        queryRecord.whereEqualTo("username", usrPf.getUsername());
        final int b = value;
        final int finSum = curSum;
        queryRecord.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scores, ParseException ce) {
                if (ce == null) {
                    int gnd = usrPf.getInt("pf_gender");
                    if (scores.size() > 0) {
                        ParseObject pvt = scores.get(0);
                        if (b > 0) {
                            pvt.increment("like", b);
                        } else if (b < 0) {
                            pvt.increment("hate", -b);
                        }
                        pvt.put("sum", finSum);
                        pvt.saveInBackground();
                    }
                }
            }
        });
    }

    /**
     * Creates this member's lounge record, the row that other members' searches read and count, in
     * AppConfig.dateKey for pf_gender 1 and AppConfig.nickname otherwise. It starts lounge_count
     * at 15 and copies the profile fields the searches filter on, with join_member starting equal
     * to member_status.
     */
    public void createLoungeRecord() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        final ParseObject authorUser;
        int gg = parseUser.getInt("pf_gender");
        if (gg == 1) {
            authorUser = new ParseObject(AppConfig.getInstance().dateKey);
        } else {
            authorUser = new ParseObject(AppConfig.getInstance().nickname);
        }
        authorUser.put("user_id", parseUser);
        authorUser.put("lounge_count", 15);
        authorUser.put("username", parseUser.get("username"));
        String cityName = parseUser.getString("pf_city");
        authorUser.put("city_group", cityToGroup(cityName));
        authorUser.put("pf_age", parseUser.getInt("pf_age"));
        authorUser.put("store_heart", parseUser.getInt("store_heart"));
        authorUser.put("member_status", parseUser.getInt("member_status"));
        authorUser.put("join_member", parseUser.getInt("member_status"));
        authorUser.put("user_total_login", parseUser.getInt("user_total_login"));
        authorUser.put("pf_help", parseUser.getInt("pf_help"));
        final ParseUser finalCurrentUser = parseUser;
        // After a successful save, the new objectId goes into the user's lounge_counter_id, which
        // routeByMemberStatus and syncLoungeRecord use to find the record again. A failed save
        // leaves the user unchanged.
        authorUser.saveInBackground(new SaveCallback() {
            public void done(ParseException parseException) {
                if (parseException == null) {
                    finalCurrentUser.put("lounge_counter_id", authorUser.getObjectId());
                    finalCurrentUser.saveInBackground();
                }
            }
        });
    }

    /**
     * Zeroes the per-session counters, each kept in its own preference file under a key of the
     * same name, committing each write synchronously. The Server_Segment choice is also reset to
     * 0.
     */
    public void clearSessionPrefs() {
        SharedPreferences sharedSec = activity.getSharedPreferences("total_refresh_limit", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedSec.edit();
        edit.putInt("total_refresh_limit", 0);
        edit.commit();

        SharedPreferences prefThr = activity.getSharedPreferences("Server_Segment", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit2 = prefThr.edit();
        edit2.putInt("Server_Segment", 0);
        edit2.commit();

        SharedPreferences prefF = activity.getSharedPreferences("Fail_Make_Number", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit3 = prefF.edit();
        edit3.putInt("Fail_Make_Number", 0);
        edit3.commit();

        SharedPreferences prefFI = activity.getSharedPreferences("Push_Equal_Number", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit4 = prefFI.edit();
        edit4.putInt("Push_Equal_Number", 0);
        edit4.commit();

        SharedPreferences prefFI2 = activity.getSharedPreferences("real_time_limit", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit5 = prefFI2.edit();
        edit5.putInt("real_time_limit", 0);
        edit5.commit();

        SharedPreferences prefFI3 = activity.getSharedPreferences("profile_edit_limit", Context.MODE_PRIVATE);
        int rs = prefFI3.getInt("profile_edit_limit", 0);
        // profile_edit_limit is reset unless it is exactly 10, so a value of 10 carries over from
        // one session to the next.
        if (rs != 10) {
            SharedPreferences.Editor edit6 = prefFI3.edit();
            edit6.putInt("profile_edit_limit", 0);
            edit6.commit();
        }

        SharedPreferences prefs8 = activity.getSharedPreferences("charm_count", Context.MODE_PRIVATE);
        SharedPreferences.Editor editx = prefs8.edit();
        editx.putInt("charm_count", 0);
        editx.commit();

        SharedPreferences prefs2 = activity.getSharedPreferences("charm_max_limit", Context.MODE_PRIVATE);
        SharedPreferences.Editor editc2 = prefs2.edit();
        editc2.putInt("charm_max_limit", 0);
        editc2.commit();

        // Also trims the "user_small_image" cache through AppConfig.
        AppConfig.getInstance().trimCache("user_small_image", activity);
    }



    public void goToLoginScreen() {
        if (!redirectDisabled) {
            Intent intentOpenSoyouIntro = new Intent(context, View_LoginActivity.class);
            activity.startActivity(intentOpenSoyouIntro);
            activity.finish();
        }
    }

    /**
     * Non-cancelable notice. Confirming it uploads placeholder photos instead of waiting for the
     * user to pick one, and the loading dialog is hidden while the notice shows.
     */
    public void showPhotoRegistrationDialog() {
        AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
        errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int i) {
                dlg.dismiss();
                uploadDefaultPhotos();
            }
        });
        errDialog.setCancelable(false);
        errDialog.setTitle("사진을 등록해 주세요!");
        errDialog.setMessage("현재 회원님의 사진에 문제가 있기 때문에\n다른 회원님들에게 소개가 되지 않습니다.\n\n[환경설정->프로필 보기->사진수정]\n\n사진을 다시 등록해 주셔야 어플을 정상적으로 이용이 가능합니다!");
        AppConfig.getInstance().showDialogSafely(activity, errDialog);
        setLoadingVisible(false);
    }

    /**
     * Replaces both profile photos with one bundled drawable, compressed to JPEG at quality 100
     * and uploaded twice under names built from the user's objectId, such as "<id>_img1.jpg" and
     * "<id>_img2.jpg". member_status is set to 3. The main screen opens after the save whether or
     * not it succeeded, and with status 3 openMainScreen routes to the stop screen.
     */
    public void uploadDefaultPhotos() {
        ParseUser user = ParseUser.getCurrentUser();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Bitmap bitmapNormal = BitmapFactory.decodeResource(context.getResources(), R.drawable.join_view_img_picture_white);
        bitmapNormal.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArrNormal = stream.toByteArray();
        String key = user.getObjectId();
        String imgNameN1 = String.format("%s_img1.jpg", key);
        String imgNameN2 = String.format("%s_img2.jpg", key);
        ParseFile photoFile1 = new ParseFile(imgNameN1, byteArrNormal);
        ParseFile photoFile2 = new ParseFile(imgNameN2, byteArrNormal);
        user.put("imgFile1", photoFile1);
        user.put("imgFile2", photoFile2);
        user.put("member_status", 3);
        user.saveInBackground(new SaveCallback() {
            public void done(ParseException parseException) {
                openMainScreen();
            }
        });
    }

    /**
     * 출석 체크 진입점 (Entry point for attendance bonus checking delay).
     */
    public void scheduleAttendance() {
        // Runs processAttendance 700 ms later on the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                processAttendance();
            }
        }, 700);
    }


    /**
     * 성별에 따라 출석 보상을 처리하고 잠시 후 프로필 기록을 동기화합니다.
     */
    public void processAttendance() {
        // pf_gender 1 uses the male reward table; every other value, including 0 for a missing
        // field, uses the female one.
        int gender = ParseUser.getCurrentUser().getInt("pf_gender");
        if (gender == 1) {
            grantMaleAttendance();
        } else {
            grantFemaleAttendance();
        }
        // By the time this runs, the reward method has already put the new user_first_login_time
        // on the local user, and syncProfileRecord copies it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                syncProfileRecord();
            }
        }, 5000);
    }

    /**
     * 남성회원 전용 출석 보상 처리
     */
    public void grantMaleAttendance() {
        // Grants the daily heart bonus and advances the attendance streak, paying an extra bonus
        // on the fifth consecutive day. Results are written to the user, and a title and message
        // are stored in AppConfig along with AppConfig.attendancePending.
        ParseUser user = ParseUser.getCurrentUser();
        Date firstLogin = user.getDate("user_first_login_time");
        Date latestUpdate = AppConfig.getInstance().getLatestUpdate();
        
        // Reward sizes depend on store_pay_cash: 48 or more gives 3 daily and 15 streak hearts, 10
        // to 47 gives 2 and 10, and below 10 gives 2 and 5. Limit mode raises the daily amount to
        // 14 without changing the streak bonus.
        int payCash = user.getInt("store_pay_cash");
        int joinLimit;
        int continueLimit;
        if (payCash >= 48) { continueLimit = 15; joinLimit = 3; }
        else {
            if (payCash >= 10) continueLimit = 10;
            else continueLimit = 5;
            joinLimit = 2;
        }
        
        boolean isSpecial = AppConfig.getInstance().isLimitMode();
        if (isSpecial) {
            joinLimit = 14;
        }
        
        // compareDate is midnight at the start of the day before the server date. A previous
        // attendance counts as consecutive when its own day at 00:10 is not before that. With a
        // server time on day D, an attendance on day D - 1 extends the streak, while one on day D
        // - 2 resets it to 1.
        Calendar compareDate = Calendar.getInstance();
        compareDate.setTime(latestUpdate);
        compareDate.set(Calendar.HOUR_OF_DAY, 0);
        compareDate.set(Calendar.MINUTE, 0);
        compareDate.set(Calendar.SECOND, 0);
        compareDate.add(Calendar.DAY_OF_MONTH, -1);
        
        if (firstLogin != null) {
            Calendar calFirst = Calendar.getInstance();
            calFirst.setTime(firstLogin);
            calFirst.set(Calendar.HOUR_OF_DAY, 0);
            calFirst.set(Calendar.MINUTE, 10);
            calFirst.set(Calendar.SECOND, 0);
            if (!calFirst.before(compareDate)) {
                user.increment("user_continue_login");
            } else {
                user.put("user_continue_login", 1);
            }
        } else {
            user.put("user_continue_login", 1);
        }
        
        String message = "";
        // Parse's increment also updates the local value, so this reads the streak just computed.
        // A missing or reset streak reads as 1.
        int loginCount = user.getInt("user_continue_login");
        // The message depends on the streak: one to four stars for days 1 to 4, and a
        // congratulation with the summed amount at 5 or more. A streak of 0 or below uses the
        // one-star text.
        if (loginCount == 2) {
            message = String.format("☆☆ ( 현재 연속 %d일 출석 )\n일일 하트 보너스(+%d개)가  지급되었습니다.\n\n연속으로 5일 출석하시면 연속하트 보너스 (+%d개)가 추가지급 됩니다!", loginCount, joinLimit, continueLimit);
        } else if (loginCount == 3) {
            message = String.format("☆☆☆ ( 현재 연속 %d일 출석 )\n일일 하트 보너스(+%d개)가 지급되었습니다.\n\n연속으로 5일 출석하시면 연속하트 보너스 (+%d개)가 추가지급 됩니다!", loginCount, joinLimit, continueLimit);
        } else if (loginCount == 4) {
            message = String.format("☆☆☆☆ ( 현재 연속 %d일 출석 )\n일일 하트 보너스(+%d개)가 지급되었습니다.\n\n연속으로 5일 출석하시면 연속하트 보너스 (+%d개)가 추가지급 됩니다!", loginCount, joinLimit, continueLimit);
        } else if (loginCount >= 5) {
            message = String.format("축하드립니다!!\n☆☆☆☆☆\n연속 5일 출석을 달성하셔서\n일일하트(+%d개), 연속출석 보너스(+%d개)\n\n총 (+%d개)의 하트가 지급되었습니다!", joinLimit, continueLimit, joinLimit + continueLimit);
        } else {
            message = String.format("☆ ( 현재 연속 %d일 출석 )\n일일 하트 보너스(+%d개)가 지급되었습니다.\n\n연속으로 5일 출석하시면 연속하트 보너스 (+%d개)가 추가지급 됩니다!", loginCount, joinLimit, continueLimit);
        }
        
        // Marks today's attendance. user_first_login_time now holds the server time, which
        // validateSession and needsDailyReset compare against the 06:00 cutoff.
        user.put("user_first_login_time", latestUpdate);
        user.put("is_more_first_login", false);
        user.put("is_more_top8", false);
        user.increment("user_total_login");

        // Device details are copied only when the installation has an ID. deviceType is "AndT" in
        // debug mode and "And" otherwise.
        ParseInstallation ii = ParseInstallation.getCurrentInstallation();
        if (ii.getInstallationId() != null) {
            String strAndroidVer = Build.VERSION.RELEASE;
            String valInstallId = ii.getInstallationId();
            AppConfig dd = AppConfig.getInstance();
            user.put("InstallationId", valInstallId);
            String vV = "And";
            if (AppConfig.getInstance().isDebugMode()) vV = "AndT";
            user.put("deviceType", vV);
            user.put("versionApp", dd.getAppVersion());
            user.put("deviceVersion", strAndroidVer);
            String devId = AppConfig.getInstance().getAdvertisingId();
            if (devId != null && devId.length() > 10) {
                user.put("uuid", devId);
            }
        }
        
        // At a streak of 5 or more, both amounts are paid and the streak restarts at 0, so the
        // next consecutive day counts as 1. Otherwise only the daily amount is paid, and
        // continueLimit is zeroed so that the log entry below matches. With store_pay_cash 20, day
        // 5 pays 2 + 10 = 12 hearts and day 3 pays 2.
        int totalAdded = 0;
        if (loginCount >= 5) {
            totalAdded = joinLimit + continueLimit;
            user.increment("store_heart", totalAdded);
            user.increment("store_heart_attend", totalAdded);
            user.put("user_continue_login", 0);
            user.saveInBackground();
        } else {
            totalAdded = joinLimit;
            user.increment("store_heart", joinLimit);
            user.increment("store_heart_attend", joinLimit);
            user.saveInBackground();
            continueLimit = 0;
        }
        
        // The purchase log records the hearts as a negative amount, for example -12 in the day-5
        // case above.
        AppConfig.getInstance().logPurchaseDelayed("출석하트", "", 0 - joinLimit - continueLimit, 1);
        AppConfig d = AppConfig.getInstance();
        d.setAttendanceTitle("하트가 지급되었습니다!");
        d.setAttendanceMessage(message);
        AppConfig.attendancePending = true;
        // pf_gender 1 sets the second flag of updateDailyStatsDelayed; any other value sets the
        // first.
        if (user.getInt("pf_gender") == 1) {
            AppConfig.getInstance().updateDailyStatsDelayed(false, true, false, false, false, false, false, false, false, false, false, 0, activity);
        } else {
            AppConfig.getInstance().updateDailyStatsDelayed(true, false, false, false, false, false, false, false, false, false, false, 0, activity);
        }
    }

    /**
     * 여성회원 전용 출석 보상 처리
     */
    public void grantFemaleAttendance() {
        // Same flow as grantMaleAttendance with a fixed table and a three-day streak: 3 daily and
        // 20 streak hearts, or 14 and 30 in limit mode.
        ParseUser user = ParseUser.getCurrentUser();
        Date firstLogin = user.getDate("user_first_login_time");
        Date latestUpdate = AppConfig.getInstance().getLatestUpdate();
        
        int joinLimit = 3;
        int continueLimit = 20;
        boolean isSpecial = AppConfig.getInstance().isLimitMode();
        if (isSpecial) {
            joinLimit = 14;
            continueLimit = 30;
        }
        
        // Same consecutive-day test as the male version: an attendance on the day before the
        // server date extends the streak, and an older one resets it to 1.
        Calendar compareDate = Calendar.getInstance();
        compareDate.setTime(latestUpdate);
        compareDate.set(Calendar.HOUR_OF_DAY, 0);
        compareDate.set(Calendar.MINUTE, 0);
        compareDate.set(Calendar.SECOND, 0);
        compareDate.add(Calendar.DAY_OF_MONTH, -1);
        
        if (firstLogin != null) {
            Calendar calFirst = Calendar.getInstance();
            calFirst.setTime(firstLogin);
            calFirst.set(Calendar.HOUR_OF_DAY, 0);
            calFirst.set(Calendar.MINUTE, 10);
            calFirst.set(Calendar.SECOND, 0);
            if (!calFirst.before(compareDate)) {
                user.increment("user_continue_login");
            } else {
                user.put("user_continue_login", 1);
            }
        } else {
            user.put("user_continue_login", 1);
        }
        
        String message = "";
        // Outside limit mode, a third consecutive day pays 3 + 20 = 23 hearts and restarts the
        // streak at 0, while days 1 and 2 pay 3 each.
        int loginCount = user.getInt("user_continue_login");
        if (loginCount == 2) {
            message = String.format("☆☆ ( 현재 연속 %d일 출석 )\n일일 하트 보너스(+%d개)가  지급되었습니다.\n\n연속으로 3일 출석하시면 연속하트 보너스 (+%d개)가 추가지급 됩니다!", loginCount, joinLimit, continueLimit);
        } else if (loginCount >= 3) {
            message = String.format("축하드립니다!!\n☆☆☆\n연속 3일 출석을 달성하셔서\n일일하트(+%d개), 연속출석 보너스(+%d개)\n\n총 (+%d개)의 하트가 지급되었습니다!", joinLimit, continueLimit, joinLimit + continueLimit);
        } else {
            message = String.format("☆ ( 현재 연속 %d일 출석 )\n일일 하트 보너스(+%d개)가 지급되었습니다.\n\n연속으로 3일 출석하시면 연속하트 보너스 (+%d개)가 추가지급 됩니다!", loginCount, joinLimit, continueLimit);
        }
        
        user.put("user_first_login_time", latestUpdate);
        user.put("is_more_first_login", false);
        user.put("is_more_top8", false);
        user.increment("user_total_login");

        ParseInstallation ii = ParseInstallation.getCurrentInstallation();
        if (ii.getInstallationId() != null) {
            String strAndroidVer = Build.VERSION.RELEASE;
            String valInstallId = ii.getInstallationId();
            AppConfig dd = AppConfig.getInstance();
            user.put("InstallationId", valInstallId);
            String vV = "And";
            if (AppConfig.getInstance().isDebugMode()) vV = "AndT";
            user.put("deviceType", vV);
            user.put("versionApp", dd.getAppVersion());
            user.put("deviceVersion", strAndroidVer);
            String devId = AppConfig.getInstance().getAdvertisingId();
            if (devId != null && devId.length() > 10) {
                user.put("uuid", devId);
            }
        }
        
        int totalAdded = 0;
        if (loginCount >= 3) {
            totalAdded = joinLimit + continueLimit;
            user.increment("store_heart", totalAdded);
            user.increment("store_heart_attend", totalAdded);
            user.put("user_continue_login", 0);
            user.saveInBackground();
        } else {
            totalAdded = joinLimit;
            user.increment("store_heart", joinLimit);
            user.increment("store_heart_attend", joinLimit);
            user.saveInBackground();
            continueLimit = 0;
        }
        
        AppConfig.getInstance().logPurchaseDelayed("출석하트", "", 0 - joinLimit - continueLimit, 1);
        AppConfig d = AppConfig.getInstance();
        d.setAttendanceTitle("하트가 지급되었습니다!");
        d.setAttendanceMessage(message);
        AppConfig.attendancePending = true;
        if (user.getInt("pf_gender") == 1) {
            AppConfig.getInstance().updateDailyStatsDelayed(false, true, false, false, false, false, false, false, false, false, false, 0, activity);
        } else {
            AppConfig.getInstance().updateDailyStatsDelayed(true, false, false, false, false, false, false, false, false, false, false, 0, activity);
        }
    }


    /**
     * Opens the screen that ends the sign-in chain and hides the loading dialog.
     */
    public void openMainScreen() {
        ParseObject usrPkt = ParseUser.getCurrentUser();
        int memberStatus = usrPkt.getInt("member_status");
        // Outside debug mode, a member with pf_gender 1, member_status 1 and store_heart_auto 0 is
        // sent to the store renewal screen instead when AppConfig.formatPattern is longer than 3
        // characters, and this activity is finished. Any exception in the check is ignored and the
        // normal route is taken.
        if (!AppConfig.getInstance().isDebugMode()) {
            try {
                int userGender = usrPkt.getInt("pf_gender");
                int storeHeartAuto = usrPkt.getInt("store_heart_auto");
                if (AppConfig.getInstance().formatPattern.length() > 3 && userGender == 1) {
                    if (memberStatus == 1 && storeHeartAuto == 0) {
                        Intent intentMobile = new Intent(context, View_StoreRenewEventActivity.class);
                        activity.startActivity(intentMobile);
                        activity.finish();
                        setLoadingVisible(false);
                        return;
                    }
                }
            } catch (Exception ex) {

            }
        }

        // member_status 1 opens the lounge, and anything else opens the stop screen. The flags
        // clear the task, so back navigation does not return to the sign-in screens.
        if (memberStatus == 1) {
            Intent it = new Intent(context, View_LoungeActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(it);
        }
        else {
            Intent it = new Intent(context, View_StopActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(it);
        }
        setLoadingVisible(false);
    }

    /**
     * Reconciles the member's own lounge record with the profile, then continues to
     * prepareSession. It looks the record up by username in the gender's table and expects exactly
     * one row whose objectId equals lounge_counter_id. In most other cases the record is replaced
     * through createLoungeRecord.
     */
    public void syncLoungeRecord() {
        final ParseUser usrPF = ParseUser.getCurrentUser();
        final String vCounter = usrPF.getString("lounge_counter_id");
        if (vCounter != null && vCounter.length() > 0) {
            ParseQuery<ParseObject> vQry = null;
            int g0 = usrPF.getInt("pf_gender");
            if (g0 == 1) {
                vQry = ParseQuery.getQuery(AppConfig.getInstance().dateKey);
            } else {
                vQry = ParseQuery.getQuery(AppConfig.getInstance().nickname);
            }
            vQry.whereEqualTo("username", usrPF.getUsername());
            vQry.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> pkList, ParseException pExcpt) {
                    if (pExcpt == null) {
                        if (pkList.size() > 0) {
                            if (pkList.size() == 1) {
                                ParseObject pcMy = pkList.get(0);
                                String pID = pcMy.getObjectId();
                                if (vCounter.equals(pID)) {
                                    ParseUser parseUser = usrPF;
                                    int vLCount = pcMy.getInt("lounge_count");
                                    // A positive lounge_count is reset at each daily sign-in to a
                                    // base that depends on pf_help. For pf_gender 2, the base is
                                    // 40, 35, 25, 15 or 0 for pf_help of 2 or more, 1, 0, -1, or
                                    // -2 or lower, plus 5 for ages 20 to 29; pf_help 1 at age 25
                                    // gives 40. For other genders, the same bands give 0, 1, 5, 7
                                    // or 16.
                                    if (vLCount > 0) {
                                        int genderV = parseUser.getInt("pf_gender");
                                        if (genderV == 2) {
                                            int vpfh = 35;
                                            int pfhVal = parseUser.getInt("pf_help");
                                            if (pfhVal >= 2) vpfh = 40;
                                            else if (pfhVal == 1) vpfh = 35;
                                            else if (pfhVal == 0) vpfh = 25;
                                            else if (pfhVal == -1) vpfh = 15;
                                            else vpfh = 0;
                                            int aaVal = parseUser.getInt("pf_age");
                                            if (aaVal >= 20 && aaVal <= 29) vpfh = vpfh + 5;
                                            pcMy.put("lounge_count", vpfh);
                                        } else {
                                            int vpfh = 1;
                                            int pfhVal = parseUser.getInt("pf_help");
                                            if (pfhVal >= 2) vpfh = 0;
                                            else if (pfhVal == 1) vpfh = 1;
                                            else if (pfhVal == 0) vpfh = 5;
                                            else if (pfhVal == -1) vpfh = 7;
                                            else vpfh = 16;
                                            pcMy.put("lounge_count", vpfh);
                                        }
                                    } else {
                                        // A count of 0 or below is raised by a random 1 to 5 for
                                        // pf_gender 1, so 0 becomes 1 to 5; for other genders it
                                        // is left alone.
                                        if (parseUser.getInt("pf_gender") == 1) {
                                            int rands = new Random().nextInt(5) + 1;
                                            int vvl = pcMy.getInt("lounge_count") + rands;
                                            pcMy.put("lounge_count", vvl);
                                        }
                                    }
                                    // Fields the searches filter on are copied from the profile
                                    // only when they differ, so an unchanged record carries only
                                    // the count update.
                                    ParseUser vUsr = (ParseUser) pcMy.get("user_id");
                                    if (!vUsr.getObjectId().equals(parseUser.getObjectId())) {
                                        pcMy.put("user_id", parseUser);
                                    }
                                    String userNik = pcMy.getString("username");
                                    if (!userNik.equals(parseUser.getString("username"))) {
                                        pcMy.put("username", parseUser.get("username"));
                                    }
                                    int cityG = pcMy.getInt("city_group");
                                    String cityName = parseUser.getString("pf_city");
                                    int cityGCurrent = cityToGroup(cityName);
                                    if (cityG != cityGCurrent) {
                                        pcMy.put("city_group", cityGCurrent);
                                    }
                                    int pFAge = pcMy.getInt("pf_age");
                                    int pfAgeCurrent = parseUser.getInt("pf_age");
                                    if (pFAge != pfAgeCurrent) {
                                        pcMy.put("pf_age", parseUser.getInt("pf_age"));
                                    }
                                    int storeHeart = pcMy.getInt("store_heart");
                                    int storeHeartCurrent = parseUser.getInt("store_heart");
                                    if (storeHeart != storeHeartCurrent) {
                                        pcMy.put("store_heart", parseUser.getInt("store_heart"));
                                    }
                                    int memberStatus = pcMy.getInt("member_status");
                                    int memberStatusCurrent = parseUser.getInt("member_status");
                                    if (memberStatus != memberStatusCurrent) {
                                        pcMy.put("member_status", parseUser.getInt("member_status"));
                                    }
                                    int usertLogin = pcMy.getInt("user_total_login");
                                    int usertLoginCurrent = parseUser.getInt("user_total_login");
                                    if (usertLogin != usertLoginCurrent) {
                                        pcMy.put("user_total_login", parseUser.getInt("user_total_login"));
                                    }
                                    // Charm feedback is settled once charm_sum reaches 11, unless
                                    // the profile's pf_help is -22. pf_help is re-rated by
                                    // adjustPfHelp from charm_cnt, the counters are cleared, and
                                    // the tally is logged through recordRating with charm_total.
                                    int pfch = pcMy.getInt("charm_sum");
                                    int cmCnt = pcMy.getInt("charm_cnt");
                                    int pfhCurrent = pcMy.getInt("pf_help");
                                    int pfh = parseUser.getInt("pf_help");
                                    if (pfch >= 11 && pfh != -22) {
                                        int pfhght = adjustPfHelp(pfh, cmCnt);
                                        if (pfh != pfhght) {
                                            parseUser.put("pf_help", pfhght);
                                            parseUser.saveInBackground();
                                            // pfh now holds the new rating, which the comparison
                                            // below uses.
                                            pfh = pfhght;
                                        }
                                        pcMy.put("charm_cnt", 0);
                                        pcMy.put("charm_sum", 0);
                                        int vvTh = pcMy.getInt("charm_total");
                                        recordRating(cmCnt, vvTh);
                                    }
                                    // The record's pf_help follows the profile only while
                                    // member_status is 1.
                                    if (pfhCurrent != pfh) {
                                        int memberStatusCurrent2 = parseUser.getInt("member_status");
                                        if (memberStatusCurrent2 == 1) {
                                            pcMy.put("pf_help", parseUser.getInt("pf_help"));
                                        }
                                    }
                                    pcMy.saveInBackground();
                                } else {
                                    if (pcMy != null) {
                                        pcMy.deleteInBackground();
                                    }
                                    createLoungeRecord();
                                }
                            } else if (pkList.size() > 1 && pkList.size() < 50) {
                                for (ParseObject pkC : pkList) {
                                    pkC.deleteInBackground();
                                }
                                createLoungeRecord();
                            }
                        } else {
                            createLoungeRecord();
                        }
                    } else {
                        // A failed query also leads to a new record.
                        createLoungeRecord();
                    }
                    // prepareSession starts whichever branch ran, without waiting for the
                    // background saves and deletes.
                    prepareSession();
                }
            });
        } else {
            createLoungeRecord();
            prepareSession();
        }
    }

    /**
     * Re-rates pf_help from a charm count cm, moving it at most one step. For pf_gender 1, level 2
     * drops at cm -6 or less; level 1 rises at 4 or more and drops at -7 or less; level 0 rises at
     * 4 and drops at -8; level -1 rises at 2 and drops at -9; level -2 rises at 2 and never drops;
     * other levels are unchanged. Other genders rise at cm 5 or more, capped at 2, and drop at -6
     * or less, floored at -2. Level 0 with cm 5 becomes 1.
     */
    public int adjustPfHelp(int pfh, int cm) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        int gender = parseUser.getInt("pf_gender");
        if (gender == 1) {
            if (pfh == 2) {
                if (cm > -6) return pfh;
                else return pfh - 1;
            }
            else if (pfh == 1) {
                if (cm >= 4) return pfh + 1;
                else if (cm > -7) return pfh;
                else return pfh - 1;
            }
            else if (pfh == 0) {
                if (cm >= 4) return pfh + 1;
                else if (cm > -8) return pfh;
                else return pfh - 1;
            }
            else if (pfh == -1) {
                if (cm >= 2) return pfh + 1;
                else if (cm > -9) return pfh;
                else return pfh - 1;
            }
            else if (pfh == -2) {
                if (cm >= 2) return pfh + 1;
                else return pfh;
            }
        }
        else {
            if (cm >= 5) {
                if (pfh >= 2) return pfh;
                else return pfh + 1;
            }
            else if (cm > -6) return pfh;
            else {
                if (pfh <= -2) return pfh;
                else return pfh - 1;
            }
        }
        return pfh;
    }

    /**
     * Keeps this user's row in the AppConfig.avatarUrl table in step with the profile. The first
     * matching row gets the current user_first_login_time, and a new row with placeholder school
     * and smoke values is created when none exists. Query errors are ignored.
     */
    public void syncProfileRecord() {
        final ParseUser piP = ParseUser.getCurrentUser();

        final ParseQuery<ParseObject> queryProfile = ParseQuery.getQuery(AppConfig.getInstance().avatarUrl);
        queryProfile.whereEqualTo("username", piP.getUsername());
        queryProfile.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scores, ParseException e) {
                if (e == null) {
                    int i = scores.size();
                    if (scores.size() > 0) {
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        final Date ifl = currentUser.getDate("user_first_login_time");
                        ParseObject ppc = scores.get(0);
                        if (ifl != null) {
                            ppc.put("user_first_login_time", ifl);
                        }
                        // The uid is copied only while AppConfig.isLoading is set, and only a uid
                        // longer than 20 characters. It is not written over a row that already
                        // holds a uid longer than 20.
                        if (AppConfig.getInstance().isLoading) {
                            String valUid = currentUser.getString("uid");
                            String valPhone = currentUser.getString("phone");
                            String valPid = ppc.getString("uid");
                            String valPhone2 = ppc.getString("phone");
                            boolean isD = false;
                            if (valPid != null) {
                                if (valPid.length() > 20) {
                                    isD = true;
                                }
                            }
                            if (valUid != null) {
                                if (valUid.length() > 20 && !isD) {
                                    ppc.put("uid", valUid);
                                }
                            }
                        }
                        ppc.saveInBackground();
                    } else {
                        ParseUser currentUser = ParseUser.getCurrentUser();
                        final Date ifl = currentUser.getDate("user_first_login_time");
                        final ParseObject ppReview = new ParseObject(AppConfig.getInstance().avatarUrl);
                        ppReview.put("username", currentUser.getUsername());
                        ppReview.put("email", currentUser.getEmail());
                        ppReview.put("school", "미입력");
                        ppReview.put("smoke", "미입력");
                        if (ifl != null) {
                            ppReview.put("user_first_login_time", ifl);
                        }
                        // A new row gets the uid under the same length rule.
                        if (AppConfig.getInstance().isLoading) {
                            String valUid = currentUser.getString("uid");
                            String valPhone = currentUser.getString("phone");
                            if (valUid != null) {
                                if (valUid.length() > 20) {
                                    ppReview.put("uid", valUid);
                                }
                            }
                        }
                        ppReview.saveInBackground();
                    }
                }
            }
        });
    }

    /**
     * Decides between the daily sign-in path and a direct entry, comparing the last attendance
     * time with the latest 06:00 cutoff of server time.
     */
    public void validateSession() {

        ParseObject user = ParseUser.getCurrentUser();
        // Returns without a user, leaving any loading dialog as it is.
        if (user == null) return;

        Date ssDate = AppConfig.getInstance().getLatestUpdate();
        // Records the server time as the session start; searchByAge and retrySearch later count
        // back from it for their createdAt cutoffs.
        AppConfig.getInstance().setSessionStart(ssDate);

        Date lstDate = user.getDate("user_first_login_time");

        // A user with no attendance time yet skips the photo and lounge checks and goes straight
        // to prepareSession, after clearing cached query results and updating the installation.
        if (lstDate == null) {
            ParseQuery.clearAllCachedResults();
            updateInstallation();
            prepareSession();
            return;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(ssDate);

        // Same 06:00 cutoff as needsDailyReset: before 06:00, the previous day's 06:00 counts.
        cal.set(Calendar.HOUR_OF_DAY, 6);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        Date hours6 = cal.getTime();

        if (ssDate.before(hours6)) {
            Calendar calB = Calendar.getInstance();
            calB.setTime(hours6);
            calB.add(Calendar.DAY_OF_MONTH, -1);
            hours6 = calB.getTime();
        }

        // The first sign-in after the cutoff runs the full daily path: cached query results are
        // dropped, the installation is refreshed 100 ms later, and the photo check starts the
        // chain that ends in searches and attendance. For example, after attendance at 22:00 on
        // day D - 1, a sign-in at 07:00 on day D takes this path, while one at 05:00 on D uses
        // 06:00 on D - 1 and opens the lounge or stop screen directly.
        if (hours6.after(lstDate)) {
            ParseQuery.clearAllCachedResults();
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    updateInstallation();
                }
            }, 100);
            checkProfilePhoto();
        } else {
            Intent it = null;
            int m = user.getInt("member_status");
            if (m == 1) {
                it = new Intent(context, View_LoungeActivity.class);
            }
            else {
                it = new Intent(context, View_StopActivity.class);
            }
            it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(it);
            setLoadingVisible(false);
        }
    }

    /**
     * 디바이스 내의 중복 계정 사용을 제어합니다.
     */
    public void checkDuplicateIdentity() {
        ParseUser currentUser = ParseUser.getCurrentUser();
        AppConfig dc = AppConfig.getInstance();
        // A device picks record marked not permitted blocks any other account. When its username
        // differs from the signed-in one, the stored email and username are shown, the user is
        // logged out and the chain stops. A permitted record, a matching username or no record
        // lets the history load proceed.
        if (dc.getSaveRecord() != null) {
            boolean isPermit = dc.getSaveRecord().getBoolean("isPermit");
            if (!isPermit) {
                String strEmail = dc.getSaveRecord().getString("email");
                String strUsername = dc.getSaveRecord().getString("username");
                String username = currentUser.getUsername();
                if (!username.equals(strUsername)) {
                    String strMessage = "꽃보다소개팅은 여러 아이디를 중복으로 사용하는 것이 불가능합니다.\n\n회원님이 기존에 사용하신 아이디는 다음과 같습니다.\n\n아이디 : %s\n닉네임 : %s\n\n기존에 사용하시던 아이디로 어플을 이용해주시기 바랍니다.";
                    strMessage = String.format(strMessage, strEmail, strUsername);
                    AlertDialog.Builder dlgS = new AlertDialog.Builder(context);
                    dlgS.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            dlg.dismiss();
                            goToLoginScreen();
                        }
                    });
                    dlgS.setCancelable(false);
                    dlgS.setTitle("알림");
                    dlgS.setMessage(strMessage);
                    AppConfig.getInstance().showDialogSafely(activity, dlgS);
                    logout();
                    return;
                }
            }
        }
        loadSelectHistory();
    }

    /**
     * 검색에서 제외할 상대 목록을 불러옵니다.
     */
    public void loadBlockedUsers() {
        // Rebuilds the shared exclusion list from the start. It is cleared before the query, so it
        // stays empty if the query fails.
        AppConfig.getInstance().recentSearches.clear();
        final ParseUser currentUser = ParseUser.getCurrentUser();
        // Pair rows in AppConfig.relationTable hold one member's username under "m" and the
        // other's under "w". The user's own column is "m" for pf_gender 1 and "w" otherwise, and
        // the opposite column of each matching row, up to 999 rows, is excluded from searches.
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().relationTable);
        String gendR, usernameR;
        if (currentUser.getInt("pf_gender") == 1) {
            gendR = "m"; usernameR = currentUser.getUsername();
        } else {
            gendR = "w"; usernameR = currentUser.getUsername();
        }
        query.whereEqualTo(gendR, usernameR);
        query.setLimit(999);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException ee) {
                if (ee == null) {
                    if (items.size() > 0) {
                        for (ParseObject itm : items) {
                            String strNick = "w";
                            if (currentUser.getInt("pf_gender") == 1) strNick = "w"; else strNick = "m";
                            String nckVal = itm.getString(strNick);
                            if (nckVal != null) {
                                AppConfig.getInstance().recentSearches.add(nckVal);
                            }
                        }
                    }
                    // startSearch follows 100 ms later even when no pairs were found.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            startSearch();
                        }
                    }, 100);
                } else {
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
                    errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            dlg.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    errDialog.setCancelable(false);
                    errDialog.setTitle("확인");
                    errDialog.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_6341)");
                    AppConfig.getInstance().showDialogSafely(activity, errDialog);
                    setLoadingVisible(false);
                }
            }
        });
    }

    /**
     * Removes the Parse SDK's cached installation files and reports whether the removal completed.
     */
    public boolean deleteInstallationFiles(Context context) {
        boolean filesDeleted = false;
        try {
            File cacheDir = context.getCacheDir();
            // The SDK folder is taken as "app_Parse" beside the cache directory, inside the app's
            // data directory.
            File parseDir = new File(cacheDir.getParent(), "app_Parse");

            // 1. installationId 파일 삭제
            File installationId = new File(parseDir, "installationId");
            boolean installDeleted = false;
            if (installationId.exists()) {
                installDeleted = installationId.delete();
            }

            // 2. currentInstallation 파일 삭제
            File currentInstallation = new File(parseDir, "currentInstallation");
            // The result is true when installationId was deleted and currentInstallation was
            // either deleted too or absent. A missing installationId gives false, and
            // currentInstallation is then not deleted even if it exists.
            if (currentInstallation.exists()) {
                if (installDeleted && currentInstallation.delete()) {
                    filesDeleted = true;
                }
            } else {
                filesDeleted = installDeleted;
            }

        } catch (Exception e) {
            // Any exception yields false.
            filesDeleted = false;
        }

        return filesDeleted;
    }


    /**
     * 시간 순 정렬하여 가장 이른 데이터 레코드만 남기고 나머지는 삭제합니다.
     */
    public void keepOnlyNewestRecord() {

        // Sorts by ascending creation date, so the record kept as the device's picks record is the
        // earliest one created, and each later one is deleted.
        Collections.sort(candidateRecords, createdAtComparator);

        for (int i = 0; i < candidateRecords.size(); i++) {
            HashMap<String, Object> item = candidateRecords.get(i);
            ParseObject curObj = (ParseObject) item.get("object_id");

            AppConfig vSet = AppConfig.getInstance();

            if (i == 0) {
                vSet.setSaveRecord(curObj);
            } else {
                // Each extra record is fetched again by objectId before deletion; when that lookup
                // returns no object, nothing is deleted.
                ParseQuery<ParseObject> deleteQuery = ParseQuery.getQuery(vSet.genderKey);
                deleteQuery.whereEqualTo("objectId", curObj.getObjectId());
                deleteQuery.getFirstInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                        if (object != null) {
                            object.deleteInBackground();
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears only the saved password, so the saved user_id stays, and neither the login shortcut
     * nor loginWithSavedPassword has a matching password afterwards. Parse logout errors are
     * ignored, and the loading dialog is hidden.
     */
    public void logout() {
        SharedPreferences prefT = activity.getSharedPreferences("LoginInfo_Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor edity = prefT.edit();
        edity.putString("user_password", "");
        edity.commit();
        try {
            ParseUser.logOut();
        } catch (Exception ex) {

        }
        setLoadingVisible(false);
    }
    /**
     * 지역 그룹과 나이 범위로 라운지 후보를 찾고, 부족한 수는 보충 검색으로 넘깁니다.
     */
    public void searchByAge() {
        // First stage for viewers whose pf_gender is not 2. It picks members from the
        // AppConfig.nickname table by region group and a widened age band, then schedules
        // retrySearch for the shortfall.
        final ParseUser currentUser = ParseUser.getCurrentUser();
        int memberStatus = currentUser.getInt("member_status");
        // The age band widens by 1 year at both ends, or by 2 when pf_min_age is 29 or more, so a
        // 30 to 35 preference searches 28 to 37.
        int ageRangeFilter = 1;
        int minAge = currentUser.getInt("pf_min_age");
        if (minAge >= 29) ageRangeFilter = 2;
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().nickname);
        query.selectKeys(Arrays.asList("username", "lounge_count", "pf_help"));
        boolean isFilter = false;
        HashMap<String, Object> userHistoryMap = AppConfig.getInstance().loadMap("select_history", activity);
        if (userHistoryMap != null) {
            ArrayList<String> listSec = (ArrayList<String>) userHistoryMap.get("ar_history");
            if (listSec == null) listSec = new ArrayList<>();
            // History filters only for member_status 1; other statuses see just the block list.
            if (listSec != null && listSec.size() > 0 && memberStatus == 1) {
                isFilter = true;
                ArrayList<String> listSec2 = new ArrayList<>();
                if (AppConfig.recentSearches != null) {
                    if (AppConfig.recentSearches.size() > 0) listSec2.addAll(AppConfig.recentSearches);
                }
                listSec2.addAll(listSec);
                query.whereNotContainedIn("username", listSec2);
            }
        }
        if (!isFilter) {
            if (AppConfig.recentSearches != null) {
                if (AppConfig.recentSearches.size() > 0) {
                    ArrayList<String> listSec2 = new ArrayList<>();
                    listSec2.addAll(AppConfig.recentSearches);
                    query.whereNotContainedIn("username", listSec2);
                }
            }
        }
        String cName = currentUser.getString("pf_city");
        cityGroup = cityToGroup(cName);
        // The region group is swapped at random: with 1 in 3 odds for groups 0 and 1, which trade
        // places, and 1 in 8 for groups 2 and 3, which trade with each other. The result stays in
        // the field.
        int maxVal = 8;
        if (cityGroup == 0 || cityGroup == 1) maxVal = 3;
        int dRnd = new Random().nextInt(maxVal);
        if (dRnd == 0) {
            if (cityGroup == 1) cityGroup = 0;
            else if (cityGroup == 2) cityGroup = 3;
            else if (cityGroup == 3) cityGroup = 2;
            else cityGroup = 1;
        }
        query.whereEqualTo("city_group", cityGroup);
        query.whereEqualTo("member_status", 1);
        query.whereContainedIn("pf_age",   buildIntRange(currentUser.getInt("pf_min_age") - ageRangeFilter,  currentUser.getInt("pf_max_age") + ageRangeFilter));
        int user_total_login = currentUser.getInt("user_total_login");
        int storePayCash = currentUser.getInt("store_pay_cash");
        // limitN and the sort order come from pf_help, store_pay_cash, free_heart and the login
        // count. pf_help -2 with store_pay_cash of 50 or less gets 2 rows, sorted by updatedAt or
        // lounge_count at even odds. store_pay_cash below 5, pf_help below 1 and free_heart below
        // 100 get 5 rows (updatedAt at 1 in 4) under 800 logins, or 4 rows with a pf_help of at
        // least -2 (updatedAt at 1 in 3) from 800 on. Everyone else gets 6 rows with that filter
        // and updatedAt at 1 in 4.
        int limitN = 4;
        int storeFreeHeart = currentUser.getInt("free_heart");
        int pfHelp = currentUser.getInt("pf_help");
        if (pfHelp == -2 && storePayCash <= 50) {
            int orderB = new Random().nextInt(2);
            if (orderB == 0) query.orderByAscending("updatedAt");
            else query.orderByAscending("lounge_count");
            limitN = 2;
        }
        else if (storePayCash < 5 && pfHelp < 1 && storeFreeHeart < 100) {
            if (user_total_login < 800) {
                int order = new Random().nextInt(4);
                if (order == 0) query.orderByAscending("updatedAt");
                else query.orderByAscending("lounge_count");
                limitN = 5;
            }
            else {
                int order = new Random().nextInt(3);
                if (order == 0) {
                    query.whereGreaterThanOrEqualTo("pf_help", -2);
                    query.orderByAscending("updatedAt");
                }
                else {
                    query.whereGreaterThanOrEqualTo("pf_help", -2);
                    query.orderByAscending("lounge_count");
                }
            }
        }
        else {
            int order = new Random().nextInt(4);
            if (order == 0) {
                query.whereGreaterThanOrEqualTo("pf_help", -2);
                query.orderByAscending("updatedAt");
            } else {
                query.whereGreaterThanOrEqualTo("pf_help", -2);
                query.orderByAscending("lounge_count");
            }
            limitN = 6;
        }
        // Viewers with pf_help of 0 or less and store_pay_cash below 45 only see members created
        // more than 2 days before the session start. A session start at noon on day D excludes
        // rows created after noon on D - 2.
        if (pfHelp <= 0 && storePayCash < 45) {
            Date latestSrv = AppConfig.getInstance().getSessionStart();
            Calendar calb = Calendar.getInstance();
            calb.setTime(latestSrv);
            calb.add(Calendar.DAY_OF_MONTH, -2);
            Date latx = calb.getTime();
            query.whereLessThan("createdAt", latx);
        }
        query.setLimit(limitN);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> users, ParseException e) {
                if (e == null) {
                    int delayThr = 0;
                    // Starts a fresh pick list for this round; retrySearch appends to it.
                    matchedUsernames = new ArrayList<>();
                    if (users.size() > 0) {
                        final HashMap<String, Object> recordMap = new HashMap();
                        final ArrayList<String> listNames = new ArrayList();
                        // Each picked row gets the same delayed lounge_count increase as in
                        // searchCandidates, staggered 50 ms apart after 3000 ms plus 0 or 1000 ms.
                        for (final ParseObject pRec : users) {
                            String uName = pRec.getString("username");
                            if (uName != null) {
                                int randomMilli = new Random().nextInt(2) * 1000;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (currentUser != null && pRec != null) {
                                            int v_help = pRec.getInt("pf_help");
                                            int v_count = 1;
                                            int pfGender = currentUser.getInt("pf_gender");
                                            if (pfGender == 1 && pRec.getInt("lounge_count") > 0 && v_help > 0) {
                                                pRec.increment("lounge_count", 2);
                                            } else if (pfGender == 2) {
                                                int valc = 2;
                                                if (v_help <= 0) valc = 3;
                                                v_count = new Random().nextInt(valc) + 1;
                                                pRec.increment("lounge_count", v_count);
                                            } else {
                                                pRec.increment("lounge_count");
                                            }
                                            pRec.saveInBackground();
                                        }
                                    }
                                }, 3000 + randomMilli + delayThr);
                                delayThr = delayThr + 50;
                                matchedUsernames.add(uName);
                            } else {
                                pRec.deleteInBackground();
                            }
                        }
                        // The follow-up asks for the shortfall: with matchCount 5 and 3 rows
                        // returned, retrySearch gets 2.
                        scheduleRetrySearch(matchCount - users.size());
                    } else {
                        scheduleRetrySearch(matchCount);
                    }
                } else {
                    // Query failure ends in the code_7312 dialog, which kills the process.
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
                    errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            dlg.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    errDialog.setCancelable(false);
                    errDialog.setTitle("확인");
                    errDialog.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_7312)");
                    AppConfig.getInstance().showDialogSafely(activity, errDialog);
                    setLoadingVisible(false);
                }
            }
        });
    }

    /**
     * 재시도(retrySearch)
     */
    public void scheduleRetrySearch(final int matchLimit) {
        // Starts retrySearch 700 ms later on the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                retrySearch(matchLimit);
            }
        }, 700);
    }

    /**
     * 후보 자동 보충 탐색
     * @param limit 필요한 보충 수
     */
    public void retrySearch(final int limit) {
        // Second stage after searchByAge. It fills the shortfall from members outside
        // member_status 1, then saves the combined, shuffled picks. When it cannot fill the
        // shortfall, it moves to searchFallback, which does not carry these picks.
        final ParseUser currentUser = ParseUser.getCurrentUser();
        int ageRangeFilter = 1;
        int minAge = currentUser.getInt("pf_min_age");
        if (minAge >= 29) ageRangeFilter = 2;
        ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().nickname);
        query.selectKeys(Arrays.asList("username", "lounge_count", "pf_help"));
        boolean isFilter = false;
        HashMap<String, Object> userHistoryMap = AppConfig.getInstance().loadMap("select_history", activity);
        if (userHistoryMap != null) {
            ArrayList<String> historyList = (ArrayList<String>) userHistoryMap.get("ar_history");
            if (historyList != null && historyList.size() > 0) {
                isFilter = true;
                ArrayList<String> notInBlockList = new ArrayList<>();
                if (AppConfig.recentSearches != null) {
                    if (AppConfig.recentSearches.size() > 0) notInBlockList.addAll(AppConfig.recentSearches);
                }
                notInBlockList.addAll(historyList);
                query.whereNotContainedIn("username", notInBlockList);
            }
        }
        if (!isFilter) {
            if (AppConfig.recentSearches != null) {
                if (AppConfig.recentSearches.size() > 0) {
                    ArrayList<String> notInBlockList = new ArrayList<>();
                    notInBlockList.addAll(AppConfig.recentSearches);
                    query.whereNotContainedIn("username", notInBlockList);
                }
            }
        }
        // The region group is recomputed and re-rolled with the same odds as in searchByAge, so
        // this stage may search a different group from the first.
        String cityName = currentUser.getString("pf_city");
        cityGroup = cityToGroup(cityName);
        int maxVal = 8;
        if (cityGroup == 0 || cityGroup == 1) maxVal = 3;
        int switchRoll = new Random().nextInt(maxVal);
        if (switchRoll == 0) {
            if (cityGroup == 1) cityGroup = 0;
            else if (cityGroup == 2) cityGroup = 3;
            else if (cityGroup == 3) cityGroup = 2;
            else cityGroup = 1;
        }
        query.whereEqualTo("city_group", cityGroup);
        query.whereContainedIn("pf_age",   buildIntRange(currentUser.getInt("pf_min_age") - ageRangeFilter,  currentUser.getInt("pf_max_age") + ageRangeFilter));
        // Targets members whose member_status is 0 or 10 and whose join_member is -1, 0, 1 or 10.
        List<Integer> statuses = new ArrayList<Integer>();
        statuses.add(0);
        statuses.add(10);
        query.whereContainedIn("member_status", statuses);
        List<Integer> joinStatuses = new ArrayList<Integer>();
        joinStatuses.add(-1);
        joinStatuses.add(0);
        joinStatuses.add(1);
        joinStatuses.add(10);
        query.whereContainedIn("join_member", joinStatuses);

        // The pf_help band follows the viewer: a viewer below 0 searches -2 to 1, otherwise -1 to
        // 2.
        int pfHelp = currentUser.getInt("pf_help");
        if (pfHelp < 0) query.whereContainedIn("pf_help", Arrays.asList(-2, -1, 0, 1));
        else query.whereContainedIn("pf_help", Arrays.asList(-1, 0, 1, 2));

        int orderChoice = new Random().nextInt(2);
        if (orderChoice == 0) query.orderByAscending("updatedAt");
        else query.orderByAscending("lounge_count");

        // Only rows created more than 20 days before the session start qualify.
        Date sessionStart = AppConfig.getInstance().getSessionStart();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(sessionStart);
        calendar.add(Calendar.DAY_OF_MONTH, -20);
        Date createdBefore = calendar.getTime();
        query.whereLessThan("createdAt", createdBefore);

        // One row more than the shortfall is requested, so a shortfall of 2 asks for 3.
        int limitCount = limit + 1;

        query.setLimit(limitCount);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> users, ParseException e) {
                if (e == null) {
                    // A shortfall of 0 or less with earlier picks lets the round finish on those
                    // picks alone.
                    if (users.size() > 0 || (limit <= 0 && !matchedUsernames.isEmpty())) {
                        // The stage proceeds only when at least the shortfall came back. For a
                        // shortfall of 2, one row is not enough, and the relaxed search takes
                        // over.
                        if (users.size() >= limit) {
                            final HashMap<String, Object> recordMap = new HashMap();
                            final ArrayList<String> listNames = new ArrayList();
                            int delay = 1;
                            for (final ParseObject pRec : users) {
                                String uName = pRec.getString("username");
                                if (uName != null) {
                                    int randomMilli = new Random().nextInt(2) * 1000;
                                    new Handler().postDelayed(new Runnable() {
                                        public void run() {
                                            if (currentUser != null && pRec != null) {
                                                int pfGender = currentUser.getInt("pf_gender");
                                                // Same lounge_count rule as searchFallback: a viewer
                                                // with pf_gender 2 adds a random 1 to 2, whatever
                                                // the member's pf_help.
                                                if (pfGender == 1 && pRec.getInt("lounge_count") > 0 && pRec.getInt("pf_help") > 0) {
                                                    pRec.increment("lounge_count", 2);
                                                } else if (pfGender == 2) {
                                                    int v_count = new Random().nextInt(2) + 1;
                                                    pRec.increment("lounge_count", v_count);
                                                }
                                                else {
                                                    pRec.increment("lounge_count");
                                                }
                                                pRec.saveInBackground();
                                            }
                                        }
                                    }, 3000 + randomMilli + delay);
                                    delay = delay + 50;
                                    matchedUsernames.add(uName);
                                }
                                else {
                                    pRec.deleteInBackground();
                                }
                            }
                            // Both stages' names are shuffled together before saving, with the
                            // same permit and record-reuse rules as searchCandidates.
                            long seed = System.nanoTime();
                            Collections.shuffle(matchedUsernames, new Random(seed));
                            for (String matchedUser : matchedUsernames) {
                                if (matchedUser != null && !matchedUser.isEmpty()) {
                                    listNames.add(matchedUser);
                                }
                            }
                            ParseObject saveObj = null;
                            if (AppConfig.getInstance().getSaveRecord() != null) {
                                saveObj = AppConfig.getInstance().getSaveRecord();
                            }
                            else {
                                saveObj = new ParseObject(AppConfig.getInstance().genderKey);
                            }
                            recordMap.put("ar_name", listNames);
                            String jsonBlob = AppConfig.getInstance().mapToJson(recordMap);
                            boolean isPermit = true;
                            int gender = currentUser.getInt("pf_gender");
                            if (gender == 1) {
                                int storeVal1 = currentUser.getInt("store_heart_event");
                                int storeVal2 = currentUser.getInt("store_heart_event2");
                                if (storeVal1 == 777 && storeVal2 == 777) isPermit = true;
                                else isPermit = false;
                            }
                            String devId = AppConfig.getInstance().getAdvertisingId();
                            if (devId != null && devId.length() > 10) {
                                saveObj.put("uuid", devId);
                            }
                            else {
                                isPermit = true;
                            }
                            saveObj.put("isPermit", isPermit);
                            saveObj.put("save", jsonBlob);
                            saveObj.put("user", currentUser);
                            saveObj.put("email", currentUser.getEmail());
                            saveObj.put("username", currentUser.getUsername());
                            final ParseObject finalSaveRec = saveObj;
                            saveObj.saveInBackground(new SaveCallback() {
                                public void done(ParseException saveE) {
                                    if (saveE == null) {
                                        AppConfig.getInstance().setSaveRecord(finalSaveRec);
                                    }
                                    scheduleAttendance();
                                    openMainScreen();
                                }
                            });
                            AppConfig.getInstance().saveMap(recordMap, "lounge_f", activity);
                        }
                        else {
                            searchFallback();
                        }
                    }
                    else {
                        searchFallback();
                    }
                } else {
                    // Query failure ends in the code_7313 dialog, which kills the process.
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
                    errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            dlg.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    errDialog.setCancelable(false);
                    errDialog.setTitle("확인");
                    errDialog.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_7313)");
                    AppConfig.getInstance().showDialogSafely(activity, errDialog);
                    setLoadingVisible(false);
                }
            }
        });
    }

    /**
     * [Female Mode Only] 남자 전용 카스케이드 쿼리
     */

    public void searchMaleCandidates(int limit) {
        // First stage for viewers with pf_gender 2. It queries the AppConfig.dateKey table for
        // active members with pf_help 1 or more, in the region group and in an age band widened
        // downward, then schedules searchCandidates for the rest of matchCount.
        final ParseUser currentUser = ParseUser.getCurrentUser();
        int memberStatus = currentUser.getInt("member_status");
        ParseQuery<ParseObject> recMemQuery = ParseQuery.getQuery(AppConfig.getInstance().dateKey);
        recMemQuery.selectKeys(java.util.Arrays.asList("username", "lounge_count", "pf_help"));

        boolean isFilter = false;
        HashMap<String, Object> userHistoryMap = AppConfig.getInstance().loadMap("select_history", activity);
        if (userHistoryMap != null) {
            ArrayList<String> historyList = (ArrayList<String>) userHistoryMap.get("ar_history");
            // History filters only for member_status 1.
            if (historyList != null && historyList.size() > 0 && memberStatus == 1) {
                isFilter = true;
                ArrayList<String> notInBlockList = new ArrayList<>();
                if (AppConfig.recentSearches != null && AppConfig.recentSearches.size() > 0) notInBlockList.addAll(AppConfig.recentSearches);
                notInBlockList.addAll(historyList);
                recMemQuery.whereNotContainedIn("username", notInBlockList);
            }
        }
        if (!isFilter && AppConfig.recentSearches != null && AppConfig.recentSearches.size() > 0) {
            ArrayList<String> notInBlockList = new ArrayList<>(AppConfig.recentSearches);
            recMemQuery.whereNotContainedIn("username", notInBlockList);
        }

        String cName = currentUser.getString("pf_city");
        cityGroup = cityToGroup(cName);
        // Random region swap as in searchByAge, but with 1 in 4 odds for groups 0 and 1 and 1 in
        // 10 for groups 2 and 3. The result stays in the field for searchCandidates.
        int dRnd = 10;
        if (cityGroup == 0 || cityGroup == 1) dRnd = 4; else dRnd = 10;
        dRnd = new Random().nextInt(dRnd);
        if (dRnd == 0) {
            if (cityGroup == 1) cityGroup = 0;
            else if (cityGroup == 2) cityGroup = 3;
            else if (cityGroup == 3) cityGroup = 2;
            else cityGroup = 1;
        }
        recMemQuery.whereEqualTo("city_group", cityGroup);
        recMemQuery.whereEqualTo("member_status", 1);
        int minAge = currentUser.getInt("pf_min_age");
        // The band widens downward by 3 years for pf_min_age 40 or more, 2 for 36 to 39, and not
        // at all below 36. pf_min_age 37 and pf_max_age 42 search 35 to 42.
        int springGap = 3;
        if (minAge < 40 && minAge >= 36) springGap = 2;
        else if (minAge < 36) springGap = 0;
        recMemQuery.whereContainedIn("pf_age", buildIntRange(currentUser.getInt("pf_min_age") - springGap, currentUser.getInt("pf_max_age")));
        recMemQuery.whereGreaterThanOrEqualTo("pf_help", 1);
        recMemQuery.orderByAscending("lounge_count");
        // Exactly limit rows are requested here, without the extra row the later stages add;
        // startSearch passes 1 to 3.
        recMemQuery.setLimit(limit);
        recMemQuery.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> items, ParseException e) {
                if (e == null) {
                    int delay = 0;
                    matchedUsernames = new ArrayList<>();
                    if (items.size() > 0) {
                        HashMap<String, Object> recordMap = new HashMap();
                        ArrayList<String> listNames = new ArrayList();
                        for (final ParseObject pRec : items) {
                            String uName = pRec.getString("username");
                            if (uName != null) {
                                int randomMilli = new Random().nextInt(2) * 1000;
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        if (currentUser != null && pRec != null) {
                                            int v_help = pRec.getInt("pf_help");
                                            int v_count = 1;
                                            int pfGender = currentUser.getInt("pf_gender");
                                            if (pfGender == 1 && pRec.getInt("lounge_count") > 0 && v_help > 0) {
                                                pRec.increment("lounge_count", 2);
                                            } else if (pfGender == 2) {
                                                int valc = 2;
                                                if (v_help <= 0) valc = 3;
                                                v_count = new Random().nextInt(valc) + 1;
                                                pRec.increment("lounge_count", v_count);
                                            } else {
                                                pRec.increment("lounge_count");
                                            }
                                            pRec.saveInBackground();
                                        }
                                    }
                                }, 3000 + randomMilli + delay);
                                delay += 50;
                                matchedUsernames.add(uName);
                            } else {
                                pRec.deleteInBackground();
                            }
                        }
                        // The shortfall is handed on: matchCount 5 with 2 rows found gives
                        // searchCandidates a limit of 3.
                        scheduleLoungeSearch(matchCount - items.size());
                    } else {
                        scheduleLoungeSearch(matchCount);
                    }
                } else {
                    // Query failure ends in the code_7111 dialog, which kills the process.
                    AlertDialog.Builder errDialog = new AlertDialog.Builder(context);
                    errDialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int i) {
                            dlg.dismiss();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                    errDialog.setCancelable(false);
                    errDialog.setTitle("확인");
                    errDialog.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_7111)");
                    AppConfig.getInstance().showDialogSafely(activity, errDialog);
                    setLoadingVisible(false);
                }
            }
        });
    }

    /**
     * Starts searchCandidates 700 ms later on the calling thread's looper, with matchedUsernames
     * and cityGroup still holding this round's values.
     */
    public void scheduleLoungeSearch(final int limit) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchCandidates(limit);
            }
        }, 700);
    }



}
