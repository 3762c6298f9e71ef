/*
 * Runs after the user with both photo fields has been saved. On success it builds a member record
 * that copies several user fields and starts fresh counters, then saves it with
 * LoungeCounterSaveCallback. It also shows a success dialog whose button logs in again, and saves
 * the profile object and delayed daily stats according to the activity's gender. On failure it
 * shows an error dialog, hides progress and prints the message.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

class MemberRecordSaveCallback implements SaveCallback {

	final PhotoFieldsSaveCallback photoFields;

	MemberRecordSaveCallback(PhotoFieldsSaveCallback photoFieldsSaveCallback) {
		photoFields = photoFieldsSaveCallback;
	}

	public void done(ParseException e) {
		if (e == null) {
			ParseObject userRecord;
			// The record's class name comes from AppConfig and is chosen by pf_gender: one
			// class for 1, the other for any other value.
			if (photoFields.secondCallback.user.getInt("pf_gender") == 1) {
				userRecord = new ParseObject(AppConfig.getInstance().dateKey);
			} else {
				userRecord = new ParseObject(AppConfig.getInstance().nickname);
			}
			// user_id holds a pointer to the user itself, so the record links back to the account.
			userRecord.put("user_id", photoFields.secondCallback.user);
			
			// Each new record starts with 15 in lounge_count and 0 in join_member and the three
			// charm counters below.
			Integer nLoungeCount = 15;
			userRecord.put("lounge_count", nLoungeCount);
			
			userRecord.put("username", photoFields.secondCallback.user.get("username"));
			
			// city_group comes from the city name saved in pf_city: 1, 2 or 3 for the listed
			// regions, 0 for any other name.
			int nCityGroup = photoFields.secondCallback.firstCallback.owner.getCityGroup(photoFields.secondCallback.user.getString("pf_city"));
			userRecord.put("city_group", nCityGroup);
			userRecord.put("pf_age", photoFields.secondCallback.user.getInt("pf_age"));
			userRecord.put("store_heart", photoFields.secondCallback.user.getInt("store_heart"));
			userRecord.put("member_status", photoFields.secondCallback.user.getInt("member_status"));
			userRecord.put("user_total_login", photoFields.secondCallback.user.getInt("user_total_login"));
			Integer nJoinMember = 0;
		    userRecord.put("join_member", nJoinMember);
		    userRecord.put("pf_help", photoFields.secondCallback.user.getInt("pf_help"));
		    
		    Integer nCharmCount = 0;
		    userRecord.put("charm_cnt", nCharmCount);
		    
		    Integer nCharmSum = 0;
		    userRecord.put("charm_sum", nCharmSum);
		    
		    Integer nCharmTotal = 0;
		    userRecord.put("charm_total", nCharmTotal);
			
			// The record save runs in the background; the success dialog below is shown without
			// waiting for it, and lounge_counter_id is written only when the save completes.
			userRecord.saveInBackground(new LoungeCounterSaveCallback(this, userRecord));
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(photoFields.secondCallback.firstCallback.owner.context);
			dialog.setPositiveButton("확인", new RetryLoginListener(
					this));
			// Not cancelable, so the only way out is the button that logs in again through
			// RetryLoginListener.
			dialog.setCancelable(false);
			dialog.setTitle("가입성공!!");
			dialog.setMessage("꽃보다소개팅에 정상적으로 가입되었습니다.");
			AppConfig.getInstance().showDialogSafely(photoFields.secondCallback.firstCallback.owner.activity, dialog);
			// Gender here is the activity's copy of pf_gender: 1 saves the typed school and smoke
			// answer, any other value saves placeholders, and the two stats calls differ only in
			// whether the fourth or the third flag is true.
			if(photoFields.secondCallback.firstCallback.owner.gender == 1) {
				photoFields.secondCallback.firstCallback.owner.saveProfileWithSchool();
				AppConfig.getInstance().updateDailyStatsDelayed(false, false, false, true, false, false, false, false, false, false, false, 0, photoFields.secondCallback.firstCallback.owner.activity);
			} else {
				photoFields.secondCallback.firstCallback.owner.saveProfileWithoutSchool();
				AppConfig.getInstance().updateDailyStatsDelayed(false, false, true, false, false, false, false, false, false, false, false, 0, photoFields.secondCallback.firstCallback.owner.activity);
			}
			
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(photoFields.secondCallback.firstCallback.owner.context);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int arg) {
					di.dismiss();
				}
			});
		    dialog.setTitle("에러");
		    dialog.setMessage("가입실패 (사진등록 실패_e04)");
		    AppConfig.getInstance().showDialogSafely(photoFields.secondCallback.firstCallback.owner.activity, dialog);
		    photoFields.secondCallback.firstCallback.owner.showProgress(false);
			System.out.println(e.getMessage());
		}
	}
}
