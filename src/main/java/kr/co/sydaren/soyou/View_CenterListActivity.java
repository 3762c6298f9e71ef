/*
 * Shows a tab-bar screen with a fixed three-cell menu list and a store button, and sends taps to
 * sibling screens. onCreate adds the activity to AppConfig's shared activityStack and onDestroy
 * removes it, so the back-key exit dialog can finish every registered screen. The menu cells are
 * built as HashMaps in items and handed to CellListAdapter, which is refreshed after they are
 * added. The store button reads the current Parse user's member_status and pf_gender to choose
 * between an approval-pending notice, a store-unavailable notice and the store screen.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

public class View_CenterListActivity extends Activity implements View.OnClickListener {
    ImageButton storeButton;
    Button loungeTab;
    Button resultTab;
    Button chattingTab;
    Button settingTab;
    Button centerTab;

    private Activity activity;
    private ListView listView;
    private CellListAdapter adapter;
    /**
     * Backing list shared with the adapter by reference, so cells appear only after entries are
     * added here and notifyDataSetChanged runs.
     */
    public ArrayList<HashMap<String, Object>> items;

    /**
     * Shown instead of opening the store when AppConfig reports the store disabled; the dialog
     * cannot be cancelled by back or outside taps, so the single button is the only way to close
     * it.
     */
    void showVersionUnavailableDialog() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        dlg.setCancelable(false);
        dlg.setMessage("이 버전은 상점 이용이 불가능합니다.\n\n기타 문의 사항이나 하트 문의는 contact@mail.example으로 메일을 보내주세요.");
        // Relies on the activity field assigned in onCreate; calling this earlier would pass null
        // to showDialogSafely.
        AppConfig.getInstance().showDialogSafely(activity, dlg);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour with an exit confirmation, so the back key never
        // simply pops this screen.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setPositiveButton("종료하기", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(getApplicationContext(), FinActivity.class);
                        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing
                        // FinActivity instance in the task instead of stacking a second one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        // Calls finish on every screen that registered itself in activityStack,
                        // this one included; each then removes itself in its own onDestroy.
                        for (int i=0; i < AppConfig.getInstance().activityStack.size(); i++) {
                            AppConfig.getInstance().activityStack.get(i).finish();
                        }
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });
        dlg.setTitle("어플종료");
        dlg.setMessage("꽃보다소개팅을 종료 하시겠습니까?");
        AppConfig.getInstance().showDialogSafely(activity, dlg);
    }

    @Override
    public void onClick(View v) {
        // Maps tab ids 01 to 04 to their screens; any other id, including this screen's own tab
        // 05, returns without starting anything.
        Intent intent = null;
        if (v.getId() == R.id.tabbar_btn_main_01) {
            intent = new Intent(this, View_LoungeActivity.class);
        } else if (v.getId() == R.id.tabbar_btn_main_02) {
            intent = new Intent(this, View_ResultActivity.class);
        } else if (v.getId() == R.id.tabbar_btn_main_03) {
            intent = new Intent(this, View_ChattingListActivity.class);
        } else if (v.getId() == R.id.tabbar_btn_main_04) {
            intent = new Intent(this, View_Setting_PreferenceActivity.class);
        } else {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // REORDER_TO_FRONT brings an existing instance of the target screen forward instead of
        // creating a new one, and NO_ANIMATION makes the tab switch instant.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before any other setup so the back-key exit loop can find this screen as soon
        // as it exists.
        AppConfig.getInstance().activityStack.add(this);
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_view_center_list);
        AppConfig.applyStatusBarColor(this, Color.rgb(255, 170, 170));
        activity = this;

        listView = (ListView) findViewById(R.id.listview_center_list_activity);

        loungeTab = (Button) findViewById(R.id.tabbar_btn_main_01);
        loungeTab.setOnClickListener(this);
        loungeTab.setSelected(false);
        resultTab = (Button) findViewById(R.id.tabbar_btn_main_02);
        resultTab.setOnClickListener(this);
        resultTab.setSelected(false);
        chattingTab = (Button) findViewById(R.id.tabbar_btn_main_03);
        chattingTab.setOnClickListener(this);
        chattingTab.setSelected(false);
        settingTab = (Button) findViewById(R.id.tabbar_btn_main_04);
        settingTab.setOnClickListener(this);
        settingTab.setSelected(false);
        centerTab = (Button) findViewById(R.id.tabbar_btn_main_05);
        centerTab.setOnClickListener(this);
        // Only the fifth tab is marked selected, which highlights this screen in the shared tab
        // bar layout.
        centerTab.setSelected(true);

        // Captured once here, so the click handler reads member_status and pf_gender from the user
        // object as it was when the screen was created.
        final ParseUser user = ParseUser.getCurrentUser();
        storeButton = (ImageButton) findViewById(R.id.ctrl_btn_store);
        storeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // member_status 0 means approval is still pending; such users get a notice instead
                // of the store.
                if (user.getInt("member_status") == 0) {
                    AlertDialog.Builder dlg = null;
                    String message = null;
                    // pf_gender 1 gets a trial-version title and profile-completion advice, and
                    // any other value gets a wait-for-review message.
                    if (user.getInt("pf_gender") == 1) {
                        dlg = new AlertDialog.Builder(View_CenterListActivity.this);
                        dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                        dlg.setCancelable(true);
                        dlg.setTitle("체험버전 안내");
                        message = "회원님은 현재 가입승인 대기중 입니다.\n" +
                                "승인이 완료되면 어플 이용이 가능합니다.\n\n" +
                                "빠른 승인을 위해서는 [환경설정] -> [프로필 보기] 에서 사진 및 소개를 기준에 맞게 잘 작성하셨는지 반드시 확인해 주시기 바랍니다.";
                    } else {
                        dlg = new AlertDialog.Builder(View_CenterListActivity.this);
                        dlg.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                            }
                        });
                        dlg.setCancelable(true);
                        dlg.setTitle("조금만 기다려주세요.");
                        message = "회원님은 현재 가입승인 대기중 입니다.\n" +
                                "가입이 완료되면 모든 기능 이용이 가능합니다.\n\n" +
                                "회원님께서 최대한 빠르게 심사가 완료 될 수 있도록 최선을 다하겠습니다.";
                    }
                    dlg.setMessage(message);
                    AppConfig.getInstance().showDialogSafely(activity, dlg);
                } else {
                    // Checked only for members whose status is not 0, and returns before any
                    // intent is built.
                    if (AppConfig.getInstance().isStoreDisabled()) {
                        showVersionUnavailableDialog();
                        return;
                    }
                    Intent intent = null;
                    // Re-reads the current user here instead of using the captured one; both
                    // branches open View_StoreManActivity.
                    if (ParseUser.getCurrentUser().getInt("pf_gender") == 1) {
                        intent = new Intent(View_CenterListActivity.this, View_StoreManActivity.class);
                    } else {
                        intent = new Intent(View_CenterListActivity.this, View_StoreManActivity.class);
                    }
                    startActivity(intent);
                    // overridePendingTransition(0, 0) turns off the enter and exit animations for
                    // the store screen.
                    overridePendingTransition(0, 0);
                }
            }
        });

        items = new ArrayList<HashMap<String, Object>>();
        adapter = new CellListAdapter(this, R.layout.listview_cell_center_list, items);
        adapter.activity = this;
        listView.setAdapter(adapter);

        HashMap<String, Object> firstItem = new HashMap<String, Object>();
        firstItem.put("title", "매력평가");
        firstItem.put("sub_title", "더 매력적인 상대는 누구일까요?");
        // cell_order gives each of the three cells its position as 0, 1 and 2, matching the order
        // they are added.
        firstItem.put("cell_order", 0);
        items.add(firstItem);

        HashMap<String, Object> secondItem = new HashMap<String, Object>();
        secondItem.put("title", "실시간 이성보기");
        secondItem.put("sub_title", "가장 최근에 접속한 이성들을 만나보세요");
        secondItem.put("cell_order", 1);
        items.add(secondItem);

        HashMap<String, Object> thirdItem = new HashMap<String, Object>();
        thirdItem.put("title", "이색상점");
        thirdItem.put("sub_title", "여러가지 재미있는 기능들을 확인해보세요");
        thirdItem.put("cell_order", 2);
        items.add(thirdItem);

        // The three cells were added after setAdapter, so the adapter must be told the data
        // changed before they show.
        runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removing itself keeps activityStack from holding a destroyed activity that the exit loop
        // would call finish on again.
        AppConfig.getInstance().activityStack.remove(this);
        super.onDestroy();
    }
}
