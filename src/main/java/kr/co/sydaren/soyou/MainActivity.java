/*
 * Runs the splash screen's start-up sequence. It shows a random splash image. After a short delay
 * it checks a maintenance row on the Parse server, offers or forces an app update, loads notice
 * texts and a tag list into the shared AppConfig singleton, and finally logs in with saved
 * credentials or opens the login start screen. Stages run in a fixed order: checkServerStatus,
 * checkUpdate, loadConfigs (loadNotices plus loadTagList), autoLogin, then loadStoreFlags, and
 * most are started from the previous query's callback or from a dialog button. Blocking dialogs
 * can end the chain by killing the process, opening a store link or offering other servers, while
 * the advertising id is fetched on its own thread alongside.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity {
    /**
     * Created in onCreate and attached to this activity only in autoLogin, right before a login is
     * attempted with saved credentials.
     */
    LoungeSessionController loginHelper;
    ImageView splashImage;
    /**
     * Store link of the update row picked in checkUpdate; the query callback writes it and the
     * dialog buttons read it later, so it holds the chosen row's URL before any button can be
     * tapped.
     */
    String updateUrl = "";
    /**
     * Set to this in onCreate before the delayed start-up runs; the query callbacks pass it to
     * AppConfig when showing dialogs and saving the cache flag.
     */
    private Activity activity;

    /**
     * Looks up update rows newer than this build for this store and picks the one with the highest
     * forced step. For steps 7 to 10 it shows a dialog; for any other step it goes on to
     * loadConfigs. It also goes straight to loadConfigs on a query error or when no newer row
     * exists.
     */
    public void checkUpdate() {

        PackageInfo pi = null;
        // Stays 0 if the package lookup fails, which makes every row with a positive update_id
        // count as newer.
        int version = 0;
        try {
            pi = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        AppConfig.getInstance().setAppVersion(version);

        // Results may come from the local cache for up to 10800000 ms, that is three hours, before
        // the network is asked again.
        ParseQuery query = ParseQuery.getQuery(AppConfig.getInstance().matchTable);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(10800000L);
        // Only rows for builds newer than the installed versionCode are returned, e.g. version 35
        // matches update_id 36 and up but not 35.
        query.whereGreaterThan("update_id", version);
        query.orderByDescending("update_id");
        // One-store builds read rows tagged t_store, all others rows tagged google.
        query.whereEqualTo("store_type", AppConfig.getInstance().isOneStore() ? "t_store" : "google");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    int current_update_step = 0;
                    int up_id = 0;
                    String message = "";
                    String current_update_id = "";

                    // An empty list means no newer update exists for this store, so start-up
                    // continues without a dialog.
                    if (list.size() == 0) {
                        loadConfigs();
                    } else {
                        // The highest forced step among newer updates decides which dialog is shown
                        for (int i = 0; i < list.size(); i++) {
                            ParseObject up = list.get(i);

                            up_id = up.getInt("update_forced_step");

                            // The comparison is strict and the list is sorted by update_id
                            // descending, so a tie keeps the newest update, and rows with step 0
                            // or less never win. For example, steps 8, 9, 9 on ids 40, 39, 38 pick
                            // id 39.
                            if (up_id > current_update_step) {
                                message = up.getString("update_message");
                                updateUrl = up.getString("update_url");
                                // Builds the preferences key used by step 7, e.g. update_id 38
                                // becomes update_id_38.
                                current_update_id = String.format("update_id_%d", up.getInt("update_id"));
                                current_update_step = up_id;
                            }
                        }

                        // 10: notice that closes the app, 9: update or quit,
                        // 8: update or later, 7: update or later, asked only once per update id
                        if (current_update_step == 10) {
                            // No loadConfigs call is made on this path, because the only button
                            // ends the process and the dialog cannot be cancelled.
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Kills the whole app process, not only this activity.
                                    Process.killProcess(Process.myPid());
                                }
                            });

                            builder.setCancelable(false);
                            builder.setTitle("알림");
                            builder.setMessage(message);
                            AppConfig.getInstance().showDialogSafely(activity, builder);
                        }

                        // Both buttons leave start-up: one opens the store link, the other kills
                        // the process, so loadConfigs is never reached from this dialog.
                        if (current_update_step == 9) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Opens the URL through whatever activity handles ACTION_VIEW
                                    // for it, then closes the splash screen so start-up does not
                                    // continue.
                                    Uri uri = Uri.parse(updateUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setNegativeButton("어플종료", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Process.killProcess(Process.myPid());
                                }
                            });

                            builder.setCancelable(false);
                            builder.setTitle("업데이트 알림");
                            builder.setMessage(message);
                            AppConfig.getInstance().showDialogSafely(activity, builder);
                        }

                        // Same as step 9, except that the second button continues start-up through
                        // loadConfigs instead of ending the app.
                        if (current_update_step == 8) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Uri uri = Uri.parse(updateUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setNegativeButton("다음에 받기", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadConfigs();
                                }
                            });

                            builder.setCancelable(false);
                            builder.setTitle("업데이트 알림");
                            builder.setMessage(message);
                            AppConfig.getInstance().showDialogSafely(activity, builder);
                        }

                        // Shown at most once per update id; once the flag is set, start-up
                        // continues straight to loadConfigs.
                        if (current_update_step == 7) {
                            // The key is per update id, so a new update row with a different id is
                            // asked again even after an earlier one was answered.
                            SharedPreferences preferences = getSharedPreferences("Update_Preferences", Context.MODE_PRIVATE);
                            String is_update = preferences.getString(current_update_id, "");

                            // A missing key reads as the empty default and falls through to the
                            // dialog.
                            if (is_update != null && is_update.equals("YES")) {
                                loadConfigs();
                                return;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setPositiveButton("업데이트", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Uri uri = Uri.parse(updateUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    finish();
                                }
                            });

                            builder.setIcon(R.drawable.ic_launcher);
                            builder.setNegativeButton("다음에 받기", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    loadConfigs();
                                }
                            });

                            builder.setCancelable(false);
                            builder.setTitle("업데이트 알림");
                            builder.setMessage(message);
                            AppConfig.getInstance().showDialogSafely(activity, builder);

                            // The flag is written right after the dialog is shown, before the user
                            // chooses, so the next launch skips this prompt whichever button was
                            // pressed.
                            SharedPreferences.Editor editor = getSharedPreferences("Update_Preferences", Context.MODE_PRIVATE).edit();
                            editor.putString(current_update_id, "YES");
                            editor.commit();

                        }

                        // Every dialog branch either ends the app, opens the update URL or calls
                        // loadConfigs itself; any other step goes straight on to configs.
                        if (current_update_step < 7 || current_update_step > 10) {
                            loadConfigs();
                        }
                        return;
                    }
                } else {
                    // A failed update query does not block start-up; the app continues with
                    // configs.
                    loadConfigs();
                }
            }
        });
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo blocks on Play services and must not run on the
     * main thread, so it runs on a new thread. Nothing waits for that thread, so AppConfig holds
     * the id only after the thread finishes.
     */
    public void fetchAdvertisingId() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.this);
                    final String id = info.getId();

                    AppConfig.getInstance().setAdvertisingId(id);
                } catch (IllegalStateException e) {
                    // Each caught failure stores an empty string, so a failed lookup leaves "" in
                    // AppConfig rather than an unset id.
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
     * Installs a fixed, built-in list of Korean tag phrases in AppConfig; no server call is
     * involved.
     */
    public void loadTagList() {
        final String[] tags = {
                "랜덤 선택", "알아가고 싶은", "천천히 알아가고 싶은", "훈훈한", "느낌 좋은",
                "믿음직스러운", "친해지고 싶은", "스마트해 보이는", "친절해 보이는",
                "능력 있어 보이는", "마음이 넓은", "긍정적인", "멋진", "이야기를 잘 들어줄 것 같은",
                "매력적인", "착해 보이는", "아름다운", "아직 잘 몰라서", "조금 더 지켜보고 싶은",
                "귀여운", "비타민 같은", "미소 짓게 만드는", "진실되게 다가가고픈", "다가가고 싶은",
                "먼저 다가와 줬으면 하는", "눈이 예쁜", "시작부터 느낌 좋은", "슬며시 다가온",
                "부담 없이 보고 싶은", "바람에 실려온", "정말 운명 같은", "같이 산책하고 싶은",
                "이것도 인연이라서", "매혹적인", "꼭 한번 보고 싶은",
                "그린라이트를 켜고 싶은", "마음이 따뜻한", "같이 있으면 재밌을 것 같은", "이름이 궁금한",
                "햇살 비친 아침의", "따스한 커피 같은", "달달한 핫초코 같은", "자꾸만 생각나는",
                "팔로잉 하고픈", "가장 완벽한", "어릴 때부터 예뻤을 것 같은", "남부럽지 않은",
                "용기 내어보고 싶은", "친구 삼고 싶은", "너무 예쁜", "태어나서 처음으로",
                "보고 있으면 떨리는", "정말 잡고 싶은", "날개 없는", "지금까지 만나본 적 없는",
                "소중한", "아기", "예쁜", "눈부신", "생각만 해도 좋은",
                "아름답게 빛나는", "너무 늦지 않게 잡고 싶은", "좋은 일이 생길 것 같은",
                "이슬만 먹고 살 것 같은", "빛나는 불빛보다 더 밝은", "이 사람이 아니면 안 될 거 같은",
                "지켜주고 싶은", "무엇보다 예쁜", "놓치고 싶지 않은", "한마디로 담지 못할", "티 없이 맑은",
                "오래 보고 싶은", "순수해 보이는", "인기 있어 보이는"
        };

        // Arrays.asList gives a fixed-size list backed by the array, so any code that adds or
        // removes entries from the stored list gets UnsupportedOperationException.
        AppConfig.getInstance().setHistoryList(Arrays.asList(tags));
    }

    /**
     * Fills AppConfig with default texts, then overrides some of them from the server rows, and
     * always continues to autoLogin.
     */
    public void loadNotices() {
        // These fixed texts are AppConfig's defaults; of them, only message can be replaced by a
        // server row below.
        final String No_2018_02_06_title = "알수 없는 오류.\n(err_119)\n\n다른 아이디로 로그인 해주시기 바랍니다.";
        final String No_2018_02_06_message = "";
        final String No_2018_02_06_tag = "회원님은 꽃보다소개팅 운영방침을 따르지 않으셨기 때문에 어플을 더이상 이용하실 수 없습니다.\n\n꽃보다소개팅 이용약관에 따라 회원님의 계정은 영구정지 처리되었습니다.";
        final String No_2018_02_06_label = "해당계정은 중복 가입되어 정지된 계정입니다.";
        final String No_2018_02_06_note = "이미 회원탈퇴 처리된 (아이디) 입니다.\n꽃보다소개팅을 이용해주셔서 감사합니다.";
        final String No_2018_02_06_prefix = "회원님은 꽃보다소개팅 운영방침에 따라 경고조치 되었습니다.\n경고조치에 대해 문의사항이 있는경우 이메일을 통해 문의 해주시기 바랍니다.";

        AppConfig.getInstance().title = No_2018_02_06_title;
        AppConfig.getInstance().message = No_2018_02_06_message;
        AppConfig.getInstance().tag = No_2018_02_06_tag;
        AppConfig.getInstance().label = No_2018_02_06_label;
        AppConfig.getInstance().note = No_2018_02_06_note;
        AppConfig.getInstance().prefix = No_2018_02_06_prefix;

        // Fields reset to empty here are filled only when the query returns a row of the matching
        // message_type; tableName keeps its fixed text because no row type writes it.
        AppConfig.getInstance().icon = "";
        AppConfig.getInstance().flag = "";
        AppConfig.getInstance().sourceKey = "";
        AppConfig.getInstance().targetKey = "";
        AppConfig.getInstance().tableName = "[현재 대박이벤트가 진행중입니다.]\n\n하트가 부족한 분들을 위한 절호의 찬스!\n\n지금결제 하시면 매일매일 로그인시 하트가 쏟아집니다!\n\n( 대박이벤트로 매일 출석시에 추가 지급되는 보너스 하트는 이벤트가 끝난 이후에도 평생 유지됩니다! )";

        AppConfig.getInstance().queryText = "";
        AppConfig.getInstance().formatPattern = "";

        // Only the four selected columns are fetched, and only for rows flagged both is_load and
        // is_validate_msg; results are cached for up to 7200000 ms (two hours). The query has no
        // sort, so when two rows share a type, the later one in the returned list wins.
        ParseQuery query = ParseQuery.getQuery(AppConfig.getInstance().chatTable);
        query.selectKeys(Arrays.asList("popup_expire_date", "message_type", "message_contents", "is_once"));
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(7200000L);
        query.whereEqualTo("is_load", true);
        query.whereEqualTo("is_validate_msg", true);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        // Expiry is measured against the session start AppConfig reports, not the
                        // current clock.
                        Date session_start = AppConfig.getInstance().getSessionStart();

                        for (ParseObject msg : list) {

                            // A message is visible only while its expire date lies after the session start
                            boolean is_visible = false;
                            Date expire_date = null;

                            try {
                                // A missing or unreadable date leaves expire_date null, which
                                // keeps the message invisible.
                                expire_date = msg.getDate("popup_expire_date");
                            } catch (Exception e2) {
                            }

                            if (expire_date != null) {
                                Calendar calendar1 = Calendar.getInstance();
                                calendar1.setTime(session_start);

                                Calendar calendar2 = Calendar.getInstance();
                                calendar2.setTime(expire_date);

                                // Example: an expire date one hour after the session start is
                                // visible, while one equal to or before it is not, since after is
                                // strict.
                                if (calendar2.after(calendar1)) {
                                    is_visible = true;
                                }
                            }

                            String type = msg.getString("message_type");

                            // Visibility only matters for login_event2_and, login_notice_android
                            // and store_event_one_plus; login_msg2, login_event1_and and
                            // store_event_renew are applied whether or not they have expired.
                            if (type != null && type.equals("login_msg2")) {
                                AppConfig.getInstance().message = msg.getString("message_contents");
                            } else if (type != null && type.equals("login_event2_and")) {
                                if (is_visible == true) {
                                    AppConfig.getInstance().flag = msg.getString("message_contents");
                                } else {
                                    AppConfig.getInstance().flag = "";
                                }
                            } else if (type != null && type.equals("login_event1_and")) {
                                AppConfig.getInstance().icon = msg.getString("message_contents");
                            } else if (type != null && type.equals("login_notice_android")) {
                                // Both keys are cleared for every row of this type, so an expired
                                // row later in the list wipes a visible one found earlier.
                                AppConfig.getInstance().sourceKey = "";
                                AppConfig.getInstance().targetKey = "";

                                if (is_visible == true) {
                                    // is_once decides which of the two fields receives the text;
                                    // the other stays empty.
                                    if (msg.getBoolean("is_once") == true) {
                                        AppConfig.getInstance().sourceKey = msg.getString("message_contents");
                                    } else {
                                        AppConfig.getInstance().targetKey = msg.getString("message_contents");
                                    }
                                }
                            } else if (type != null && type.equals("store_event_one_plus")) {
                                if (is_visible == true) {
                                    AppConfig.getInstance().queryText = msg.getString("message_contents");
                                } else {
                                    AppConfig.getInstance().queryText = "";
                                }
                            } else if (type != null && type.equals("store_event_renew")) {
                                AppConfig.getInstance().formatPattern = msg.getString("message_contents");
                            }
                        }
                    }
                }

                // Runs on success, on an empty list and on error alike, so the login step always
                // follows, using whatever defaults were not overridden.
                autoLogin();
            }
        });

    }

    /**
     * Sets default store flags, then fetches valid rows for this store and updates only isLoading,
     * from a free_store_btn row; nothing is chained after the callback.
     */
    public void loadStoreFlags() {
        AppConfig.getInstance().isSaving = true;
        AppConfig.getInstance().isVisible = true;
        AppConfig.getInstance().isEnabled = true;
        AppConfig.getInstance().isLocked = false;

        ParseQuery query = ParseQuery.getQuery(AppConfig.getInstance().voteTable);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // Cached results are reused for up to 3600000 ms, one hour.
        query.setMaxCacheAge(3600000L);
        query.whereEqualTo("is_valid", true);
        query.whereEqualTo("store_type", AppConfig.getInstance().isOneStore() ? "t_store" : "google");

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if (list.size() > 0) {

                        for (ParseObject t_val : list) {
                            String value_type = t_val.getString("type");

                            if (value_type != null && value_type.equals("free_store_btn")) {
                                // If several free_store_btn rows exist, the last one returned
                                // decides. With no such row or on error, isLoading keeps its
                                // earlier value, since the defaults above do not touch it.
                                AppConfig.getInstance().isLoading = t_val.getBoolean("value_phone");
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Offers three server choices and saves the pick under Server_Segment, then ends the app after
     * a confirmation, so the saved value only matters for a later start.
     */
    public void showServerSelectDialog() {
        final String[] menu = { "긴급서버1번 접속", "긴급서버2번 접속", "기본서버 재접속" };
        ArrayAdapter adapter = new ArrayAdapter(this, R.drawable.style_layout_dropdown_01, menu);
        new AlertDialog.Builder(this).setTitle(null).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Position 0 stores 1 and position 1 stores 2; any other position, here the third
                // item, stores 0.
                if (which == 0) {
                    SharedPreferences.Editor editor = getSharedPreferences("Server_Segment", MODE_PRIVATE).edit();
                    editor.putInt("Server_Segment", 1);
                    editor.commit();

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Process.killProcess(Process.myPid());
                        }
                    });

                    builder.setCancelable(false);
                    builder.setTitle("알림");
                    builder.setMessage("긴급서버 1번으로 접속하도록 설정을 변경하였습니다.\n\n어플을 다시 실행하시면 긴급서버로 접속이 됩니다.");
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                } else if (which == 1) {
                    SharedPreferences.Editor editor = getSharedPreferences("Server_Segment", MODE_PRIVATE).edit();
                    editor.putInt("Server_Segment", 2);
                    editor.commit();

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Process.killProcess(Process.myPid());
                        }
                    });

                    builder.setCancelable(false);
                    builder.setTitle("알림");
                    builder.setMessage("긴급서버 2번으로 접속하도록 설정을 변경하였습니다.\n\n어플을 다시 실행하시면 긴급서버로 접속이 됩니다.");
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                } else {
                    SharedPreferences.Editor editor = getSharedPreferences("Server_Segment", MODE_PRIVATE).edit();
                    editor.putInt("Server_Segment", 0);
                    editor.commit();

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Process.killProcess(Process.myPid());
                        }
                    });

                    builder.setCancelable(false);
                    builder.setTitle("알림");
                    builder.setMessage("어플이 종료됩니다.\n\n조금만 기다리신 후 다시 접속해 보시기 바랍니다.");
                    AppConfig.getInstance().showDialogSafely(activity, builder);
                }
            }
        }).create().show();
    }

    /**
     * loadNotices only starts a background query, so loadTagList finishes first and the tag list
     * is in AppConfig before autoLogin runs from the notices callback.
     */
    public void loadConfigs() {
        loadNotices();
        loadTagList();
    }

    /**
     * Starts a login through the helper with the saved credentials, or after 500 ms opens the
     * login start screen and closes this one; loadStoreFlags is started in both cases.
     */
    public void autoLogin() {
        SharedPreferences preferences = getSharedPreferences("LoginInfo_Preferences", MODE_PRIVATE);

        final String user_id = preferences.getString("user_id", "");
        final String user_password = preferences.getString("user_password", "");

        // Requires user_id of at least 5 characters and a saved password hash of at least 2; missing
        // preferences read as empty strings and fail this check.
        if (user_id != null && user_id.length() > 4 && user_password != null && user_password.length() > 1) {
            // The helper is attached to this activity before login is called on it.
            loginHelper.attach(this, this);
            loginHelper.login(user_id, user_password);
        } else {

            // The screen switch runs 500 ms later through a Handler, and finish removes the splash
            // screen so going back does not return to it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MainActivity.this, View_LoginStartActivity.class);
                    startActivity(intent);
                    finish();
                }
            }, 500);
        }

        // Runs right after the login request or the delayed redirect is scheduled, without waiting
        // for either to finish.
        loadStoreFlags();
    }

    /**
     * First server stage. It looks for an active stop row for this store and, if one is found,
     * shows a maintenance dialog that ends the app; otherwise it proceeds to checkUpdate. On query
     * errors it logs out on session problems, continues on object-not-found, and offers server
     * selection for anything else.
     */
    public void checkServerStatus() {

        ParseQuery query = ParseQuery.getQuery(AppConfig.getInstance().cashFlagKey);
        query.selectKeys(Arrays.asList("is_stop", "message"));
        // The cached policy is used only when AppConfig.isCashSet returns true for this key;
        // otherwise the server is always asked. Cache age is 1200000 ms, twenty minutes.
        query.setCachePolicy(AppConfig.getInstance().isCashSet(AppConfig.getInstance().cashFlagKey, this) ? ParseQuery.CachePolicy.CACHE_ELSE_NETWORK : ParseQuery.CachePolicy.NETWORK_ONLY);
        query.setMaxCacheAge(1200000L);
        // One-store builds read p_id 2 and all others p_id 1; with is_stop required true and a
        // limit of 1, at most one row comes back.
        query.whereEqualTo("p_id", AppConfig.getInstance().isOneStore() ? 2 : 1);
        query.whereEqualTo("is_stop", true);
        query.setLimit(1);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        ParseObject item = list.get(0);
                        String store_message = item.getString("message");

                        if (item.getBoolean("is_stop") == true) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Process.killProcess(Process.myPid());
                                }
                            });

                            builder.setCancelable(false);
                            builder.setTitle("서버점검 안내");
                            builder.setMessage(store_message);
                            AppConfig.getInstance().showDialogSafely(activity, builder);

                            // saveCashFlag receives false after a stop and true on every path that
                            // continues to checkUpdate, so the stored flag follows the latest
                            // maintenance result.
                            AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().cashFlagKey, false, activity);
                        } else {
                            checkUpdate();
                            AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().cashFlagKey, true, activity);
                        }
                    } else {
                        // No stop row means no maintenance, so start-up continues.
                        checkUpdate();
                        AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().cashFlagKey, true, activity);
                    }
                } else {
                    // Session related error codes log the user out, object-not-found is treated as no
                    // maintenance
                    if (e.getCode() == ParseException.DUPLICATE_VALUE || e.getCode() == ParseException.INVALID_SESSION_TOKEN
                            || e.getCode() == ParseException.INVALID_LINKED_SESSION || e.getCode() == ParseException.SESSION_MISSING) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                Process.killProcess(Process.myPid());
                            }
                        });

                        builder.setCancelable(false);
                        builder.setTitle("확인");
                        builder.setMessage("현재 로그인 세션에 문제가 있습니다.\n\n 지속적으로 로그인이 안될시에는 어플을 지웠다가 다시 설치해주시기 바랍니다.\n(code_123)");
                        AppConfig.getInstance().showDialogSafely(activity, builder);

                        try {
                            // Any exception from logOut is swallowed; the dialog already shown
                            // ends the process when confirmed.
                            ParseUser.logOut();
                        } catch (Exception ignored) {
                        }
                    } else if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        // Handled like a missing stop row.
                        checkUpdate();
                        AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().cashFlagKey, true, activity);
                    } else {
                        // Any other error, such as a network failure, leads to the server
                        // selection dialog once confirmed; start-up does not continue on this
                        // path.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                showServerSelectDialog();
                            }
                        });

                        builder.setCancelable(false);
                        builder.setTitle("확인");
                        builder.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n만약 30분 이상 접속이 안되시면 다음 안내에 따라 접속을 해보시기 바랍니다.\n\n1. 서버에 갑자기 문제가 생기는 경우를 대비하여 긴급서버를 준비해 두었습니다.\n긴급서버로 접속해 보세요.\n\n2. 긴급서버까지 접속이 안되시면 어플을 완전히 지우고 다시 설치해 보시기 바랍니다.");
                        AppConfig.getInstance().showDialogSafely(activity, builder);
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, otherwise Android rejects the
        // request at run time.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));

        activity = this;

        // Saves the device installation record in the background; start-up does not wait for it.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.saveInBackground();

        loginHelper = new LoungeSessionController();
        splashImage = (ImageView) findViewById(R.id.ctrl_img_splash_screen);

        Random random = new Random();
        // nextInt(4) yields 0 to 3. Values 1, 2 and 3 map to pages 01 to 03, and 0 falls to the
        // else branch and shows page 04, so each image has the same chance.
        int item = random.nextInt(4);

        if (item == 1) {
            splashImage.setImageResource(R.drawable.start_page_01);
        } else if (item == 2) {
            splashImage.setImageResource(R.drawable.start_page_02);
        } else if (item == 3) {
            splashImage.setImageResource(R.drawable.start_page_03);
        } else {
            splashImage.setImageResource(R.drawable.start_page_04);
        }

        // After 500 ms the server status check and the advertising id lookup start side by side;
        // the activity field their callbacks need is already set by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkServerStatus();
                fetchAdvertisingId();
            }
        }, 500);
    }

    /**
     * The lifecycle overrides below only call the superclass and add no handling of their own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
