/*
 * Lists in a grid the charm ratings of value 1 that the current user either received or sent,
 * limited to the 15 days before the session start and shown newest first, each with the other
 * user's profile attached. onCreate reads the bFirstSegment extra to pick loadReceivedCharms or
 * loadSentCharms. Each of them clears charms, queries the rating class named by AppConfig's
 * buttonText, then runs one user lookup per rating and one image download per user found. The
 * shared counter pendingCount tracks lookups still running, and the last one to finish sorts
 * charms by createdAt and ends the loading state. setLoading shows a progress dialog that a
 * polling thread dismisses once the volatile loading flag turns false.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class View_CharmListActivity extends Activity implements View.OnClickListener {
    ImageButton backButton;
    TextView titleText;
    ImageView endImageView;
    private ProgressDialog progressDialog;
    private Activity activity;
    private GridView gridView;
    private ProfileListAdapter adapter;
    /**
     * Marked volatile because the polling thread started in setLoading reads it while other code
     * clears it; without that the loop might never see the change.
     */
    private volatile boolean loading = false;
    /**
     * Each entry holds object_id (the rating ParseObject), target_id (the other user), createdAt
     * and, once its download finishes, target_Image.
     */
    public ArrayList<HashMap<String, Object>> charms;
    /**
     * True selects received ratings and heart mode in the adapter. It stays false, meaning sent
     * ratings, when the extra is missing.
     */
    boolean firstSegment;
    // number of user lookups still outstanding
    int pendingCount;

    /**
     * Compares second to first, which sorts in descending order. For example, if A was created
     * earlier than B, compare(A, B) is positive, so B is placed before A and the newest rating
     * comes first.
     */
    private static final Comparator<HashMap<String, Object>> createdAtComparator = new Comparator<HashMap<String, Object>>() {
        public int compare(final HashMap<String, Object> me, final HashMap<String, Object> other) {
            final Date first = (Date)me.get("createdAt");
            final Date second = (Date)other.get("createdAt");
            return second.compareTo(first);
        }
    };

    /**
     * Shows ratings where the current user is target_name, so each profile looked up belongs to
     * the sender's username.
     */
    public void loadReceivedCharms() {
        // Clears the list and refreshes right away, so rows from a previous load never mix with
        // the new results.
        charms.clear();
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        final ParseUser currentUser = ParseUser.getCurrentUser();
        setLoading(true);
        final ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().buttonText);
        query.selectKeys(Arrays.asList(new String[] {
                "username",
                "target_name",
                "charm_value"
        }));
        // Uses CACHE_ELSE_NETWORK only after a successful load has set the flag keyed by
        // buttonText plus "2". The very first load goes to the network only. A cached result
        // counts only if it is younger than 60000 ms, that is 60 seconds.
        query.setCachePolicy(AppConfig.getInstance().isCashSet(AppConfig.getInstance().buttonText + "2", this) ? ParseQuery.CachePolicy.CACHE_ELSE_NETWORK : ParseQuery.CachePolicy.NETWORK_ONLY);
        query.setMaxCacheAge(60000);
        query.whereEqualTo("target_name", currentUser.getUsername());
        query.whereEqualTo("charm_value", 1);
        Date currentSessionTime = AppConfig.getInstance().getSessionStart();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentSessionTime);
        // Counts back 15 calendar days from the session start, not from the current time, and
        // rolls back across month boundaries when needed.
        calendar.add(Calendar.DAY_OF_MONTH, -15);
        query.whereGreaterThan("createdAt", calendar.getTime());
        // At most 60 ratings, newest first, so older ones inside the 15-day window may be left
        // out.
        query.setLimit(60);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> results, final ParseException e) {
                if (e == null) {
                    // Sets the cache flag only on success, so later loads may answer from the
                    // cache within the 60-second age.
                    AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().buttonText + "2", true, activity);
                    if (results.size() > 0) {
                        // Set before any lookup starts. Each lookup callback lowers it by one,
                        // whether or not it found a user.
                        pendingCount = results.size();
                        for (final ParseObject charm : results) {
                            final ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.selectKeys(Arrays.asList(new String[]{
                                    "username",
                                    "imgFile1",
                                    "imgFile2",
                                    "imgFile3",
                                    "member_status",
                                    "user_total_login",
                                    "pf_help",
                                    "pf_myintro",
                                    "pf_wonder",
                                    "pf_age",
                                    "pf_job",
                                    "pf_height",
                                    "pf_blood",
                                    "pf_city",
                                    "pf_city_detail",
                                    "xp_cat",
                                    "xp_dog",
                                    "xp_love",
                                    "xp_friend",
                                    "xp_flower",
                                    "xp_luck",
                                    "xp_sun",
                                    "xp_lake",
                                    "InstallationId"
                            }));
                            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                            // getTimeoutSeconds is converted to milliseconds here because
                            // setMaxCacheAge takes milliseconds.
                            query.setMaxCacheAge(1000 * AppConfig.getInstance().getTimeoutSeconds());
                            // Looks up the sender by the rating's username field; a missing user
                            // or a failed lookup adds no entry.
                            query.whereEqualTo("username", charm.get("username"));
                            query.getFirstInBackground(new GetCallback<ParseUser>() {
                                public void done(ParseUser userObject, final ParseException e) {
                                    if (e == null && userObject != null) {
                                        final HashMap<String, Object> charmResult = new HashMap<String, Object>();
                                        charmResult.put("object_id", charm);
                                        charmResult.put("target_id", userObject);
                                        charmResult.put("createdAt", charm.getCreatedAt());
                                        final ParseFile imgFile = (ParseFile) userObject.get("imgFile1");
                                        if (imgFile != null) {
                                            // The download runs after the entry is already in the
                                            // list, so the cell can draw first without an image
                                            // and is refreshed when the bytes arrive.
                                            imgFile.getDataInBackground(new GetDataCallback() {
                                                public void done(final byte[] b, ParseException e) {
                                                    if (e == null) {
                                                        if (b != null) {
                                                            // Asks for a bitmap sampled for an 80 by 80 target.
                                                            // A null result leaves target_Image unset, but the
                                                            // refresh below still runs.
                                                            Bitmap bitmapImg = AppConfig.getInstance().decodeSampledBitmap(b, 80, 80);
                                                            if (bitmapImg != null) {
                                                                charmResult.put("target_Image", bitmapImg);
                                                            }
                                                        }
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                        // Added at once, before the image download finishes, so
                                        // the entry keeps its place even if no picture ever
                                        // arrives.
                                        charms.add(charmResult);
                                    }
                                    pendingCount--;
                                    // Only the callback that brings the counter to zero sorts and
                                    // stops loading. For example, with 3 ratings and one failed
                                    // lookup the counter goes 3, 2, 1, 0, and the list then holds
                                    // 2 entries.
                                    if (pendingCount == 0) {
                                        // Sorting is needed because lookups finish in any order,
                                        // even though the query itself returned rows newest first.
                                        Collections.sort(charms, createdAtComparator);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                        setLoading(false);
                                    }
                                }
                            });
                        }
                        // Returns here so the setLoading(false) at the end of this callback is
                        // skipped, and the dialog stays until the last lookup finishes.
                        return;
                    } else {
                        // With no ratings, the grid is hidden and an end image is shown in its
                        // place.
                        gridView.setVisibility(View.GONE);
                        endImageView.setVisibility(View.VISIBLE);
                        endImageView.setImageResource(R.drawable.charm_view_img_end_give);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    Toast.makeText(View_CharmListActivity.this, "결과 데이터 로딩 실패. (code_57446)\n현재 서버가 혼잡하오니 잠시 후 다시 접속해 주세요.", Toast.LENGTH_SHORT).show();
                }
                // Reached on a query error or an empty result, and ends loading at once because no
                // lookups were started.
                setLoading(false);
            }
        });
    }

    /**
     * Mirrors loadReceivedCharms but matches the current user as username and looks up each
     * target_name. It sets no cache policy and does not write the cache flag.
     */
    public void loadSentCharms() {
        charms.clear();
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
        final ParseUser currentUser = ParseUser.getCurrentUser();
        setLoading(true);
        final ParseQuery<ParseObject> query = ParseQuery.getQuery(AppConfig.getInstance().buttonText);
        query.selectKeys(Arrays.asList(new String[] {
                "username",
                "target_name",
                "charm_value"
        }));
        query.whereEqualTo("username", currentUser.getUsername());
        query.whereEqualTo("charm_value", 1);
        Date currentSessionTime = AppConfig.getInstance().getSessionStart();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentSessionTime);
        calendar.add(Calendar.DAY_OF_MONTH, -15);
        query.whereGreaterThan("createdAt", calendar.getTime());
        query.setLimit(60);
        query.orderByDescending("createdAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(final List<ParseObject> results, final ParseException e) {
                if (e == null) {
                    if (results.size() > 0) {
                        // Same counting rule as the received list: the last of results.size()
                        // lookup callbacks sorts the list and ends loading.
                        pendingCount = results.size();
                        for (final ParseObject charm : results) {
                            final ParseQuery<ParseUser> query = ParseUser.getQuery();
                            query.selectKeys(Arrays.asList(new String[]{
                                    "username",
                                    "imgFile1",
                                    "imgFile2",
                                    "imgFile3",
                                    "member_status",
                                    "user_total_login",
                                    "pf_help",
                                    "pf_myintro",
                                    "pf_wonder",
                                    "pf_age",
                                    "pf_job",
                                    "pf_height",
                                    "pf_blood",
                                    "pf_city",
                                    "pf_city_detail",
                                    "xp_cat",
                                    "xp_dog",
                                    "xp_love",
                                    "xp_friend",
                                    "xp_flower",
                                    "xp_luck",
                                    "xp_sun",
                                    "xp_lake",
                                    "InstallationId"
                            }));
                            query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
                            query.setMaxCacheAge(1000 * AppConfig.getInstance().getTimeoutSeconds());
                            // Resolves the user who received the rating, the reverse of the
                            // received list.
                            query.whereEqualTo("username", charm.get("target_name"));
                            query.getFirstInBackground(new GetCallback<ParseUser>() {
                                public void done(ParseUser userObject, final ParseException e) {
                                    if (e == null && userObject != null) {
                                        final HashMap<String, Object> charmResult = new HashMap<String, Object>();
                                        charmResult.put("object_id", charm);
                                        charmResult.put("target_id", userObject);
                                        charmResult.put("createdAt", charm.getCreatedAt());
                                        final ParseFile imgFile = (ParseFile) userObject.get("imgFile1");
                                        if (imgFile != null) {
                                            imgFile.getDataInBackground(new GetDataCallback() {
                                                public void done(final byte[] b, ParseException e) {
                                                    if (e == null) {
                                                        if (b != null) {
                                                            Bitmap bitmapImg = AppConfig.getInstance().decodeSampledBitmap(b, 80, 80);
                                                            if (bitmapImg != null) {
                                                                charmResult.put("target_Image", bitmapImg);
                                                            }
                                                        }
                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                        charms.add(charmResult);
                                    }
                                    pendingCount--;
                                    if (pendingCount == 0) {
                                        Collections.sort(charms, createdAtComparator);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                        setLoading(false);
                                    }
                                }
                            });
                        }
                        return;
                    } else {
                        gridView.setVisibility(View.GONE);
                        endImageView.setVisibility(View.VISIBLE);
                        // Uses a different end image than the received list, so the empty state
                        // shows which direction was empty.
                        endImageView.setImageResource(R.drawable.charm_view_img_end_send);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                } else {
                    Toast.makeText(View_CharmListActivity.this, "결과 데이터 로딩 실패. (code_57446)\n현재 서버가 혼잡하오니 잠시 후 다시 접속해 주세요.", Toast.LENGTH_SHORT).show();
                }
                setLoading(false);
            }
        });
    }

    /**
     * Passing true shows a cancelable progress dialog and starts a thread that checks the flag
     * every 50 ms. Passing false only clears the flag, and the thread then dismisses the dialog on
     * its next check, up to about 50 ms later.
     */
    public void setLoading(boolean b) {
        if (b) {
            progressDialog = ProgressDialog.show(this, null, "꽃보다 로딩중...", true);
            progressDialog.setCancelable(true);
            loading = true;
            // waits until loading ends, then dismisses the dialog
            new Thread(new Runnable() {
                public void run() {
                    try {
                        while (true) {
                            Thread.sleep(50);
                            if (!loading) {
                                // Dismisses through AppConfig with this activity, so the call from
                                // the background thread goes through the same helper the dialogs
                                // use.
                                AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
                                break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }).start();
        } else {
            loading = false;
        }
    }

    /**
     * Does nothing; the back button has its own listener, and no shown view registers this one.
     */
    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers in the shared activityStack before setup, so the app-wide exit loop can finish
        // this screen too.
        AppConfig.getInstance().activityStack.add(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_charm_list);
        AppConfig.applyStatusBarColor(this, Color.rgb(255, 170, 170));
        activity = this;

        gridView = (GridView) findViewById(R.id.gridview_charm_list_activity);

        backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleText = (TextView) findViewById(R.id.ctrl_lb_title);
        endImageView = (ImageView) findViewById(R.id.charm_view_img_end);

        charms = new ArrayList<HashMap<String, Object>>();
        adapter = new ProfileListAdapter(this, R.layout.listview_cell_charm_list, charms);
        adapter.activity = this;
        // The adapter holds the same charms list by reference, so each load changes what the grid
        // shows once it is notified.
        gridView.setAdapter(adapter);

        try {
            // getExtras may return null. The resulting exception is caught and leaves firstSegment
            // false, which loads the sent list.
            firstSegment = getIntent().getExtras().getBoolean("bFirstSegment");
        } catch (Exception e) {
        }

        // Tells the adapter which mode it is drawing, before any rows arrive.
        adapter.heartMode = firstSegment;
        if (firstSegment) {
            titleText.setText("내가 받은 매력평가");
            loadReceivedCharms();
        } else {
            titleText.setText("내가 보낸 매력평가");
            loadSentCharms();
        }
    }

    @Override
    public void onDestroy() {
        AppConfig.getInstance().activityStack.remove(this);
        super.onDestroy();
    }

}
