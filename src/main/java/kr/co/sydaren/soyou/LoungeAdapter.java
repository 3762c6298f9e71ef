/*
 * List adapter for lounge rows, each a HashMap holding the target user, the lounge ParseObject,
 * step, result state, profile bitmap and rival name. getView binds a recycled row through
 * ViewHolder, picks the step and status images, and uses the lounge object's ment_number to choose
 * between the rival and retry buttons. Profile and rival taps are handled inline, and retry taps
 * start a chain of listener classes that ends in retryLounge. retryLounge saves a retry copy with
 * ment_number 101, charges hearts, marks the original 100 and removes the row. isBusy keeps these
 * asynchronous actions from overlapping across rows.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class LoungeAdapter extends ArrayAdapter<HashMap<String, Object>> {

    /**
     * Builds every AlertDialog and the error toast here, and the retry listener classes read it
     * too.
     */
    Context context;
    /**
     * The same list passed to the ArrayAdapter superclass; retryLounge removes entries from it
     * directly and then calls notifyDataSetChanged.
     */
    ArrayList<HashMap<String, Object>> items;
    private LayoutInflater inflater;
    private int itemLayoutId;

    /**
     * The constructor does not set it; while it is null, showProgress does nothing, and it is the
     * host passed to AppConfig's dialog helpers.
     */
    public Activity activity;
    /**
     * In detail mode rows never switch to the retry button, profile taps need memberStatus 1, and
     * the profile screen gets the lounge as match object with bDetailUser true.
     */
    public boolean isDetailMode;

    /**
     * RetryObjectCallback sets this just before calling retryLounge, which copies it and later
     * marks it with ment_number 100.
     */
    ParseObject loungeObject;

    /**
     * Adapter-wide lock for rival lookups and the retry chain. It is set when one of them starts
     * and cleared by whichever dialog button or callback ends it; while it is true, rival and
     * retry taps return at once.
     */
    boolean isBusy = false;

    /**
     * Hearts charged per retry. RetryDialogListener overwrites it with 20 or 10 before each
     * confirmation, and retryLounge subtracts it from store_heart and adds it to store_heart_use.
     */
    int heartCost = 20;

    public LoungeAdapter(Context context, int itemLayoutId, ArrayList<HashMap<String, Object>> items) {
        super(context, itemLayoutId, items);
        this.context = context;
        this.itemLayoutId = itemLayoutId;
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public HashMap<String, Object> getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of throwing.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when retryLounge removes a row.
        return position;
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    class ViewHolder {
        ImageButton profileButton;
        TextView userIdText;
        TextView jobText;
        TextView ageText;
        ImageView stepImage;
        ImageView statusImage;
        ImageButton rivalButton;
        ImageButton retryButton;
        ImageView retryLoungeImage;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        View v = convertView;

        // A new row is inflated with no parent and gets a holder attached; a recycled row reuses
        // the holder stored in its tag.
        if (v == null) {
            vh = new ViewHolder();
            v = inflater.inflate(itemLayoutId, null);
            vh.profileButton = (ImageButton) v.findViewById(R.id.ctrl_profile_img);
            vh.userIdText = (TextView) v.findViewById(R.id.ctrl_lb_user_id);
            vh.ageText = (TextView) v.findViewById(R.id.ctrl_lb_age);
            vh.jobText = (TextView) v.findViewById(R.id.ctrl_lb_job);

            vh.stepImage = (ImageView) v.findViewById(R.id.ctrl_img_step);
            vh.statusImage = (ImageView) v.findViewById(R.id.ctrl_img_status);
            vh.rivalButton = (ImageButton) v.findViewById(R.id.ctrl_btn_rival);
            vh.retryButton = (ImageButton) v.findViewById(R.id.ctrl_btn_retry);
            vh.retryLoungeImage = (ImageView) v.findViewById(R.id.ctrl_lounge_view_btn_retry_01);

            v.setTag(vh);

        } else {
            vh = (ViewHolder) v.getTag();
        }

        HashMap<String, Object> rowMap = items.get(position);

        // The map needs target_id, lounge_step and is_result_selected. The int casts unbox, so a
        // missing step or result key throws.
        if (rowMap != null) {
            ParseUser userObject = (ParseUser) rowMap.get("target_id");

            final int loungeStep = (int) rowMap.get("lounge_step");
            int isResultSelected = (int) rowMap.get("is_result_selected");

            vh.profileButton.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // With a bitmap, the image is scaled by BitmapUtil.resize with 58. Without one, the
            // image is set to null, so a recycled row does not keep another user's photo.
            final Bitmap profileImg = (Bitmap) rowMap.get("target_Image");
            if (profileImg != null) {
                Bitmap resizeBitmap = BitmapUtil.resize(profileImg, 58);
                vh.profileButton.setImageBitmap(resizeBitmap);
                vh.profileButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            } else {
                vh.profileButton.setImageBitmap(profileImg);
            }

            // Captured index: the profile listener rereads the row from items at tap time, so it
            // sees the list as it is then.
            final int position_ = position;

            vh.userIdText.setText(userObject.getUsername());

            // Example: pf_age 29 and pf_height 170 give "29세 | 170cm".
            String ageInfo = String.format("%d세 | %dcm", userObject.getInt("pf_age"), userObject.getInt("pf_height"));
            String jobInfo = String.format("%s", userObject.getString("pf_job"));

            vh.ageText.setText(ageInfo);
            vh.jobText.setText(jobInfo);

            // Both buttons go back to the default here, because a recycled row may carry another
            // row's visibility. Step 3 and detail mode keep this default.
            vh.rivalButton.setVisibility(View.VISIBLE);
            vh.retryButton.setVisibility(View.GONE);

            // Values 0, 2 and 1 pick the drawables named waiting, success and failure; any other
            // value leaves whatever image the view already had.
            if (isResultSelected == 0) {
                vh.statusImage.setImageResource(R.drawable.result_view_img_waiting_u03);
            } else if (isResultSelected == 2){
                vh.statusImage.setImageResource(R.drawable.result_view_img_success_u03);
            } else if (isResultSelected == 1){
                vh.statusImage.setImageResource(R.drawable.result_view_img_failure_u03);
            }

            // A ment_number of 100 or more marks a lounge entry that was already retried
            if (loungeStep == 0) {
                // Steps 0, 1 and 2 run the same ment_number check and differ only in the step
                // image; step 3 only sets its image and never offers retry.
                vh.stepImage.setImageResource(R.drawable.result_view_img_stage00_u03);
                ParseObject loungeObject = (ParseObject) rowMap.get("object_id");

                // Outside detail mode the lounge object's ment_number decides the buttons; a
                // missing field or any read error counts as 0.
                if (!isDetailMode) {
                    int mentNumber = 0;

                    try {
                        if (loungeObject.get("ment_number") != null) {
                            mentNumber = loungeObject.getInt("ment_number");
                        }
                    } catch (Exception e) {}

                    // For 100 the status becomes the retry drawable and for 101 the retry_fail
                    // drawable; 102 and above keep the result status but still hide retry.
                    if (mentNumber >= 100) {
                        vh.rivalButton.setVisibility(View.VISIBLE);
                        vh.retryButton.setVisibility(View.GONE);

                        if (mentNumber == 100) {
                            vh.statusImage.setImageResource(R.drawable.result_view_img_retry_u03);
                        } else if (mentNumber == 101) {
                            vh.statusImage.setImageResource(R.drawable.result_view_img_retry_fail_u03);
                        }
                    } else {
                        // Below 100, for example 0 or unset, the row offers retry in place of the
                        // rival button.
                        vh.rivalButton.setVisibility(View.GONE);
                        vh.retryButton.setVisibility(View.VISIBLE);
                    }
                }
            } else if (loungeStep == 1) {
                vh.stepImage.setImageResource(R.drawable.result_view_img_stage01_u03);
                ParseObject loungeObject = (ParseObject) rowMap.get("object_id");

                if (!isDetailMode) {
                    int mentNumber = 0;

                    try {
                        if (loungeObject.get("ment_number") != null) {
                            mentNumber = loungeObject.getInt("ment_number");
                        }
                    } catch (Exception e) {}

                    if (mentNumber >= 100) {
                        vh.rivalButton.setVisibility(View.VISIBLE);
                        vh.retryButton.setVisibility(View.GONE);

                        if (mentNumber == 100) {
                            vh.statusImage.setImageResource(R.drawable.result_view_img_retry_u03);
                        } else if (mentNumber == 101) {
                            vh.statusImage.setImageResource(R.drawable.result_view_img_retry_fail_u03);
                        }
                    } else {
                        vh.rivalButton.setVisibility(View.GONE);
                        vh.retryButton.setVisibility(View.VISIBLE);
                    }
                }
            } else if (loungeStep == 2) {
                vh.stepImage.setImageResource(R.drawable.result_view_img_stage02_u03);
                ParseObject loungeObject = (ParseObject) rowMap.get("object_id");

                if (!isDetailMode) {
                    int mentNumber = 0;

                    try {
                        if (loungeObject.get("ment_number") != null) {
                            mentNumber = loungeObject.getInt("ment_number");
                        }
                    } catch (Exception e) {}

                    if (mentNumber >= 100) {
                        vh.rivalButton.setVisibility(View.VISIBLE);
                        vh.retryButton.setVisibility(View.GONE);

                        if (mentNumber == 100) {
                            vh.statusImage.setImageResource(R.drawable.result_view_img_retry_u03);
                        } else if (mentNumber == 101) {
                            vh.statusImage.setImageResource(R.drawable.result_view_img_retry_fail_u03);
                        }
                    } else {
                        vh.rivalButton.setVisibility(View.GONE);
                        vh.retryButton.setVisibility(View.VISIBLE);
                    }
                }
            } else if (loungeStep == 3) {
                vh.stepImage.setImageResource(R.drawable.result_view_img_stage03_u03);
            }

            // This ment_number comes from the row map, not the lounge object, and is checked in
            // every mode and step. Only 101, the value retryLounge gives its new copy, shows the
            // retry lounge marker.
            int mentNumber = 0;

            try {
                if (rowMap.get("ment_number") != null) {
                    mentNumber = (int) rowMap.get("ment_number");
                }
            } catch (Exception e) {}

            if (mentNumber == 101) {
                vh.retryLoungeImage.setVisibility(View.VISIBLE);
            } else {
                vh.retryLoungeImage.setVisibility(View.GONE);
            }

            // The rival button is enabled only when target_rival_name has at least two characters;
            // a null or one-character name leaves it visible but disabled.
            vh.rivalButton.setEnabled(false);

            String rivalName = (String) rowMap.get("target_rival_name");

            if (rivalName != null && rivalName.length() > 1) {
                vh.rivalButton.setEnabled(true);
            }

            // Rereads the row when tapped, then either explains why the target cannot be opened or
            // opens View_UserProfileActivity for it.
            vh.profileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Object> rowMap = items.get(position_);

                    final int loungeStep = (int) rowMap.get("lounge_step");

                    ParseUser targetObject = (ParseUser) rowMap.get("target_id");

                    boolean alertPop = false;

                    int memberStatus = targetObject.getInt("member_status");

                    // Suspended, dormant or withdrawn members cannot be opened
                    if (isDetailMode) {
                        // In detail mode only memberStatus 1 opens the profile; in list mode 0, 1
                        // and 10 do. So status 10 opens from the list but gets the dormant alert
                        // in detail mode.
                        if (memberStatus != 1) {
                            alertPop = true;
                        }
                    } else {
                        if (memberStatus != 1 && memberStatus != 0 && memberStatus != 10) {
                            alertPop = true;
                        }
                    }

                    if (alertPop) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.setTitle("확인");

                        String message = "";

                        // Status 9 and 11 share the policy-suspension text, 10 gets the dormant
                        // text and 13 the withdrawal text; any other blocked status falls to a
                        // general suspension text.
                        if (memberStatus == 9 || memberStatus == 11) {
                            message = targetObject.getUsername() + " 님은 꽃보다소개팅 운영 방침에 따라 어플 이용이 중지된 회원입니다.";
                        }
                        else if (memberStatus == 10) {
                            message = targetObject.getUsername() + " 님은 현재 휴면계정 상태입니다.";
                        }
                        else if (memberStatus == 13) {
                            message = targetObject.getUsername() + " 님은 어플을 탈퇴한 상태입니다.";
                        }
                        else {
                            message = targetObject.getUsername() + " 님은 현재 어플 \n이용이 중지된 상태입니다.";
                        }

                        builder.setMessage(message);

                        AppConfig.getInstance().showDialogSafely(activity, builder);
                    } else {
                        Intent intent = new Intent(getContext(), View_UserProfileActivity.class);
                        AppConfig dataStore = AppConfig.getInstance();
                        Bundle bundle = new Bundle();
                        // The target user goes through the AppConfig singleton rather than the
                        // intent extras.
                        dataStore.setTargetUser(targetObject);

                        boolean bFriend = false;

                        // Detail mode also hands over the row's lounge object as the match object
                        // and sets bDetailUser; list mode hides the friend request instead.
                        if (isDetailMode) {
                            dataStore.setMatchObject((ParseObject) rowMap.get("object_id"));
                            bFriend = true;
                        } else {
                            bundle.putInt("is_hide_friend_request", 1);
                        }

                        bundle.putInt("iLounge_step", loungeStep);
                        bundle.putBoolean("bDetailUser", bFriend);

                        intent.putExtras(bundle);

                        getContext().startActivity(intent);
                    }
                }
            });

            // A new listener is made on every bind, so a recycled button always carries the
            // position being drawn.
            vh.retryButton.setOnClickListener(new RetryClickListener(this, position));

            vh.rivalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same lookup as RivalUserCallback runs for the retry dialog's rival button;
                    // isBusy blocks repeat taps until the query returns.
                    if (isBusy) {
                        return;
                    }

                    isBusy = true;

                    final HashMap<String, Object> rowMap = items.get(position);

                    ParseQuery<ParseUser> query = ParseUser.getQuery();
                    query.whereEqualTo("username", (String) rowMap.get("target_rival_name"));
                    query.getFirstInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(final ParseUser object, ParseException e) {
                            // A failed or empty lookup opens nothing, but isBusy is still released
                            // below.
                            if (e == null && object != null) {
                                final int loungeStep = (int) rowMap.get("lounge_step");

                                Intent intent = new Intent(getContext(), View_UserProfileActivity.class);

                                Bundle bundle = new Bundle();
                                bundle.putInt("iLounge_step", loungeStep);
                                bundle.putBoolean("bDetailUser", false);
                                bundle.putInt("is_hide_friend_request", 1);

                                intent.putExtras(bundle);

                                AppConfig.getInstance().setTargetUser(object);

                                getContext().startActivity(intent);
                            }

                            isBusy = false;
                        }
                    });
                }
            });

        }

        return v;
    }

    private ProgressDialog progressDialog;
    /**
     * Show posts the dialog's creation to the UI thread and skips it while the activity is
     * finishing; its only content is a bare ProgressBar. Hide goes through AppConfig's dismiss
     * helper.
     */
    public void showProgress(final boolean show){
        if (activity != null) {
            if (show == true) {
                if (activity.isFinishing() != true) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = ProgressDialog.show(activity, null, null);
                            if (progressDialog != null)
                                progressDialog.setContentView(new ProgressBar(activity));
                        }
                    });
                }
            } else {
                if (progressDialog != null) {
                    AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
                }
            }
        }
    }

    /**
     * Needs loungeObject, which RetryObjectCallback sets, and returns at once without it. It saves
     * a new object of the AppConfig classPrefix class carrying the original's nicknames, tr_name
     * and step, then finishes the whole retry inside the save callback.
     */
    public void retryLounge(final int position) {
        if (loungeObject == null) {
            return;
        }

        ParseObject nObject = new ParseObject(AppConfig.getInstance().classPrefix);

        nObject.put("user_nickname", loungeObject.get("user_nickname"));
        nObject.put("target_nickname", loungeObject.get("target_nickname"));
        nObject.put("tr_name", loungeObject.get("tr_name"));

        // The copy starts as a new lounge with result 0, at the same step as the original.
        nObject.put("is_new_lounge", true);
        nObject.put("is_result_selected", 0);
        nObject.put("lounge_step", loungeObject.getInt("lounge_step"));

        // getView treats ment_number 101 as its retry-failure case.
        nObject.put("ment_number", 101);

        Object stringMent1;

        // Steps above 2 keep the original's string_ment1. Step 2 and below get one of five fixed
        // phrases picked evenly, with nextInt(5) giving an index from 0 to 4.
        if (nObject.getInt("lounge_step") > 2) {
            stringMent1 = loungeObject.get("string_ment1");
        } else {
            ArrayList<String> mentList = new ArrayList<String>();
            mentList.add("놓치면 후회할 것 같은");
            mentList.add("다시 오지 않을");
            mentList.add("어떻게든 놓치기 싫은");
            mentList.add("정말 운명 같은");
            mentList.add("놓치고 싶지 않은");

            Random ranValue = new Random();
            int nNumber = ranValue.nextInt(mentList.size());

            stringMent1 = mentList.get(nNumber);
        }

        nObject.put("string_ment1", stringMent1);

        nObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // After a successful save, the three cash flags named classPrefix plus 1, 2
                    // and 3 are cleared through AppConfig.
                    AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "1", false, activity);
                    AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "2", false, activity);
                    AppConfig.getInstance().saveCashFlag(AppConfig.getInstance().classPrefix + "3", false, activity);

                    try {
                        // The original is marked 100 and the row removed only after the blocking
                        // save() succeeds. A ParseException skips those steps and shows a toast,
                        // and the copy that was already saved stays in place.
                        ParseObject curObject = ParseUser.getCurrentUser();

                        // Example: a cost of 20 takes store_heart from 35 to 15 and raises
                        // store_heart_use by 20.
                        curObject.increment("store_heart", -heartCost);
                        curObject.increment("store_heart_use", +heartCost);
                        curObject.save();

                        // Marking the original 100 makes getView show its rival button and retry
                        // image, so it no longer offers retry.
                        loungeObject.put("ment_number", 100);
                        loungeObject.saveInBackground();

                        String loungeString = String.format("%s", loungeObject.get("target_nickname"));
                        AppConfig.getInstance().logPurchaseDelayed("재도전", loungeString, heartCost, 1);

                        // position is the index captured when the row was bound; removing it
                        // shifts later rows down, and notifyDataSetChanged redraws the list.
                        items.remove(position);
                        notifyDataSetChanged();

                        String message = String.format("%s님을 재선택 하였습니다.", loungeObject.get("target_nickname"));
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setTitle("확인");
                        builder.setMessage(message);
                        AppConfig.getInstance().showDialogSafely(activity, builder);

                        // Every path out of the save callback hides the progress dialog and clears
                        // isBusy, which closes the chain started in RetryClickListener.
                        showProgress(false);

                        isBusy = false;
                    } catch (ParseException ee) {
                        ee.printStackTrace();
                        Toast.makeText(context, "서버연결 실패", Toast.LENGTH_SHORT).show();

                        showProgress(false);

                        isBusy = false;
                    }
                } else {
                    // The save failed, so nothing was charged or marked; only an error alert is
                    // shown.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle("확인");
                    builder.setMessage("오류가 있어 선택에 실패하였습니다. 문제가 지속될 경우 앱을 다시 실행시켜 주세요. (e12)");
                    AppConfig.getInstance().showDialogSafely(activity, builder);

                    showProgress(false);

                    isBusy = false;
                }

            }
        });
    }

}
