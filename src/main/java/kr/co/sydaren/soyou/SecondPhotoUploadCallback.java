/*
 * Runs after the first photo file upload. On success it uploads the second photo bytes as
 * objectId_img2.jpg and passes itself and the new file to PhotoFieldsSaveCallback. On failure it
 * shows an error dialog, hides progress and prints the message.
 */
package kr.co.sydaren.soyou;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;

class SecondPhotoUploadCallback implements SaveCallback {

	final FirstPhotoUploadCallback firstCallback;

	/**
	 * Current user captured when the chain started; every later step writes to this same instance.
	 */
	final ParseUser user;
	final ParseFile photo1File;
	
	SecondPhotoUploadCallback(FirstPhotoUploadCallback firstPhotoUploadCallback, ParseUser currentUser, ParseFile image1) {
		firstCallback = firstPhotoUploadCallback;
		user = currentUser;
		photo1File = image1;
	}

	public void done(ParseException e) {
		if (e == null) {
			ParseFile image2 = new ParseFile(String.format("%s_img2.jpg", user.getObjectId()), firstCallback.owner.photoBytes2);
			image2.saveInBackground(new PhotoFieldsSaveCallback(this, image2));
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(firstCallback.owner.context);
		    dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int arg) {
					di.dismiss();
				}
			});
		    dialog.setTitle("에러");
		    dialog.setMessage("가입실패 (사진등록 실패_e02)");
		    AppConfig.getInstance().showDialogSafely(firstCallback.owner.activity, dialog);
		    firstCallback.owner.showProgress(false);
			System.out.println(e.getMessage());
		}
	}
}
