/*
 * First step after submitMemberJoin's user save. On success it wraps the activity's first photo
 * bytes in a ParseFile named from the user's object id, such as abc_img1.jpg for id abc, and
 * uploads it, handing the user and file on to SecondPhotoUploadCallback. On failure it shows an
 * error dialog, hides the progress dialog and prints the message.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

class FirstPhotoUploadCallback implements SaveCallback {

	/**
	 * Activity that started the sign-up; every later callback reaches it through this field.
	 */
	final View_MemberJoin2Activity owner;

	FirstPhotoUploadCallback(View_MemberJoin2Activity activityParam) {
		owner = activityParam;
	}

	public void done(ParseException e) {
		if (e == null) {
			//save Image file
		    ParseUser currentUser = ParseUser.getCurrentUser();
		    
		    ParseFile image1 = new ParseFile(String.format("%s_img1.jpg", currentUser.getObjectId()), owner.photoBytes1);
		    image1.saveInBackground(new SecondPhotoUploadCallback(this, currentUser, image1));
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(owner.context);
		    dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int arg) {
					di.dismiss();
				}
			});
		    dialog.setTitle("에러");
		    dialog.setMessage("가입실패 (유저등록 실패_e1849)");
		    AppConfig.getInstance().showDialogSafely(owner.activity, dialog);
		    owner.showProgress(false);
			System.out.println(e.getMessage());
		}
	}
}
