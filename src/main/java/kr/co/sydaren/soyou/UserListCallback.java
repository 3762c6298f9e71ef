/*
 * Handles the result of the candidate user query started by
 * View_RealTimeListActivity.loadCandidates, writing straight into that activity's shared lists and
 * counters. Each returned user becomes a map in owner.items and a name in owner.usernames, and its
 * first profile image is fetched later on a staggered timer and stored into the same map. When
 * gender is not 2 the flow continues into owner.loadLoungeUsers, which saves history and hides the
 * progress dialog; for gender 2 this callback does both itself.
 */
package kr.co.sydaren.soyou;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

class UserListCallback implements FindCallback<ParseUser> {

    /**
     * The activity whose item list, name list, counters and adapter this callback writes to.
     */
    final View_RealTimeListActivity owner;
    /**
     * Caller's pf_gender value; 2 takes the branch that finishes here, any other value hands over
     * to the lounge load.
     */
    final int gender;

    UserListCallback(View_RealTimeListActivity activity, int gender) {
        owner = activity;
        this.gender = gender;
    }

    @Override
    public void done(List<ParseUser> ul, ParseException e) {

        if (e == null) {

            if (ul.size() > 0) {

                // loadLoungeUsers overwrites this again when that path runs; this callback never
                // decrements it.
                owner.pendingCount = ul.size();

                // Staggers image downloads: the first user's fetch starts after 50 ms, the next at
                // 100 ms, then 150 ms, and loadLoungeUsers continues from whatever value this loop
                // leaves.
                owner.imageDelay = 50;

                for(final ParseUser user : ul){
                    Date now = AppConfig.getInstance().getSessionStart();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(now);

                    // Kept final so the delayed image callback adds target_Image to the same map
                    // the adapter already holds.
                    final HashMap<String, Object> entry = new HashMap<String, Object>();
                    entry.put("user_id", user);
                    entry.put("createdAt", user.getCreatedAt());
                    entry.put("real_date", owner.realDate);
                    owner.items.add(entry);

                    owner.usernames.add(user.getUsername());

                    // new Handler() binds to the current thread's Looper, so the delayed runnable
                    // runs on the thread delivering this callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            ParseFile imgFile = (ParseFile) user.get("imgFile1");

                            if(imgFile != null) {

                                imgFile.getDataInBackground(new GetDataCallback() {
                                    public void done(byte[] data, ParseException e) {
                                        if (e == null) {

                                            // Sampled down for an 80 by 80 target; a null result
                                            // leaves the entry without an image instead of
                                            // failing.
                                            Bitmap image = AppConfig.getInstance().decodeSampledBitmap(data, 80, 80);

                                            if (image != null) {
                                                entry.put("target_Image", image);
                                            }

                                            // Only the gender 2 path refreshes per image here;
                                            // other callers are refreshed when the lounge load
                                            // notifies the adapter.
                                            if (gender == 2) {
                                                owner.runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        owner.listAdapter.notifyDataSetChanged();
                                                    }
                                                });
                                            }

                                        }
                                    }
                                });

                            }

                        }
                    }, owner.imageDelay);

                    owner.imageDelay += 50;

                }

                // other users also get lounge users; the progress dialog is closed there
                if(gender != 2) {

                    // Returns before showProgress(false) so the dialog stays up until the lounge
                    // lookups finish.
                    owner.loadLoungeUsers();
                    return;

                }else{

                    // Records the shown names so the next load excludes them.
                    owner.saveHistory(owner.usernames);

                    owner.runOnUiThread(new Runnable() {
                        public void run() {
                            owner.listAdapter.notifyDataSetChanged();
                        }
                    });

                }
                
            }else{

                owner.runOnUiThread(new Runnable() {
                    public void run() {
                        owner.listAdapter.notifyDataSetChanged();
                    }
                });

            }

        }else{
            Toast.makeText(owner, "친구목록 로딩 실패.(err_02)", Toast.LENGTH_SHORT).show();
        }

        // Reached on the gender 2 path, on an empty result and on failure.
        owner.showProgress(false);

    }
}
