/*
 * Lets the signed-in user edit a dating-profile screen backed by Parse: onCreate binds the views
 * and pickers, then populateUserFields fills them from the cached ParseUser and calls loadProfile,
 * which finds or creates the matching row in the class named by AppConfig.avatarUrl and keeps it
 * in profileObject. A photo slot button records pictureSlot and opens a source dialog; the gallery
 * or camera result returns to onActivityResult, goes through UCrop, and ends in
 * uploadProfileImage, which stores a ParseFile on the user. Saving runs a field-by-field check in
 * onClick, asks for confirmation, then saveProfile writes the user and saveProfileObject writes
 * school and smoke to profileObject. Opening a detail screen sets awaitingDetailResult so that
 * onResume re-reads profileObject.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Handles the save button and the three picture buttons through onClick(View); every other control
 * gets its own anonymous listener in onCreate.
 */
public class View_Setting_UserProfileActivity extends Activity implements OnClickListener {

	/**
	 * Holds this same activity instance, set in onCreate; it is the target for the AppConfig
	 * dialog helpers and for requestPermissions.
	 */
	private Activity hostActivity;
	/**
	 * Also set to this in onCreate; some dialog builders use it instead of the activity reference.
	 */
	private Context context;
	/**
	 * The picker buttons show the chosen value as their own text, and both the save check and
	 * saveProfile read that text back, so the text is the only store for these choices.
	 */
	Button cityButton;
	Button cityDetailButton;
	Button bloodButton;
	Button heightButton;
	Button smokeButton;
	Button ageButton;
	Button likeAgeMinButton;
	Button likeAgeMaxButton;
	EditText schoolEdit;
	EditText jobEdit;
	EditText myIntroEdit;
	EditText wonderEdit;

	Button detail1Button;
	Button detail2Button;
	Button detail3Button;
	Button detail4Button;

	/**
	 * The user's age as an int, set from pf_age in populateUserFields and from the age picker; the
	 * minimum-age picker rejects any value below currentAge - 10, so an age of 30 allows a minimum
	 * of 20 or more.
	 */
	int currentAge = 0;

	TextView nicknameText;
	TextView emailText;
	ImageView profileImage;

	/**
	 * Each heart is hidden by updateDetailViews once the matching detail_N string exists on
	 * profileObject.
	 */
	ImageView heartIcon1, heartIcon2, heartIcon3, heartIcon4;

	private ProgressDialog progressDialog;

	TextView xpCatText;
	TextView xpDogText;
	TextView xpLoveText;
	TextView xpFriendText;
	TextView xpFlowerText;
	TextView xpLuckText;
	TextView xpSunText;
	TextView xpLakeText;

	/**
	 * All three permissions are checked before either photo source, so the camera path also needs
	 * storage access and the gallery path also needs the camera permission.
	 */
	private String[] requiredPermissions = {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	/**
	 * Rebuilt on each checkStoragePermissions call; onRequestPermissionsResult reads it to decide
	 * which denials should open the settings dialog.
	 */
	List<String> missingPermissions;

	ImageButton backButton;
	ImageButton saveButton;

	ImageButton picture1Button;
	ImageButton picture2Button;
	ImageButton picture3Button;

	ImageView phoneAuthButton;

	/**
	 * Selects the photo slot in uploadProfileImage: 1 and 2 choose the first two slots, and any
	 * other value, including the initial 0, goes down the third-slot branches.
	 */
	int pictureSlot = 0;
	/**
	 * Holds "file:" plus the absolute path of the most recently created temporary image; both
	 * file-creation helpers overwrite it, and the camera result parses it to find the captured
	 * photo.
	 */
	String cameraFileUri = "";

	/**
	 * Stays null until loadProfile's query returns; the detail buttons hand it on as it is, and
	 * saveProfileObject does nothing while it is null.
	 */
	ParseObject profileObject;

	/**
	 * Raw detail_N strings from profileObject; null means the detail is not filled in, which the
	 * detail buttons pass on as m_is_give_heart = true.
	 */
	String detail1 = null;
	String detail2 = null;
	String detail3 = null;
	String detail4 = null;

	/**
	 * Overwritten by every formatDetailText call, so they hold the parts of whichever detail
	 * string was formatted last.
	 */
	String detailPart1 = null;
	String detailPart2 = null;
	String detailPart3 = null;
	String detailPart4 = null;
	String detailPart5 = null;

	/**
	 * Set true when a detail screen is started; onResume then re-queries profileObject, and the
	 * query callback sets it back to false.
	 */
	boolean awaitingDetailResult = false;

	/**
	 * Shown after a denied permission request. It cannot be cancelled, so the user must pick
	 * either the button that opens this app's system settings page or the one that only shows a
	 * toast.
	 */
	private void showSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("알림");
		builder.setMessage("사진을 불러오기 위해서는 저장공간 권한이 필요합니다.\n\n설정화면에서 [권한->저장공간 및 카메라]를 허용해주세요.");
		builder.setNeutralButton("설정하기", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// The "package:" URI form tells the app-details settings action which app's page
				// to open.
				Uri uri = Uri.parse("package:" + getPackageName());
				intent.setData(uri);
				startActivity(intent);
			}
		});

		builder.setPositiveButton("취소", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(View_Setting_UserProfileActivity.this, "[설정->애플리케이션->권한]에서 [저장공간]을 허용해주세요.", Toast.LENGTH_SHORT).show();
			}
		});

		builder.setCancelable(false);

		AlertDialog dlg = builder.create();

		dlg.show();
	}

	/**
	 * Creates an empty .jpg in a NOSTest folder at the root of external storage, named "nostest_"
	 * + HHmmss + "_" with random digits added by createTempFile, so two calls in the same second
	 * still get different files. As a side effect cameraFileUri points to the new file.
	 */
	private File createNostImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("HHmmss").format(new Date());
		String fileName = "nostest_" + timeStamp + "_";
		File dir = new File(Environment.getExternalStorageDirectory()+"/NOSTest/");
		if(!dir.exists()) {
			// The result of mkdirs is not checked; if the folder still does not exist,
			// createTempFile throws IOException and callers fall back to createCameraImageFile.
			dir.mkdirs();
		}

		File image = File.createTempFile(fileName, ".jpg", dir);

		// set up cameraFileUri to have the full file name (used later)
		cameraFileUri = "file:" + image.getAbsolutePath();

		return image;
	}

	/**
	 * Fallback location for temporary images: DCIM/Camera in public external storage, with the
	 * current time in milliseconds in the name; it also overwrites cameraFileUri.
	 */
	private File createCameraImageFile() throws IOException {
		String timeStamp = System.currentTimeMillis() + "";
		String fileName = "JPEG_" + timeStamp + "_";

		File storageDir = new File(android.os.Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM), "Camera");

		if(!storageDir.exists()) {
			storageDir.mkdirs();
		}

		File image = File.createTempFile(fileName, ".jpg", storageDir);

		// set up cameraFileUri to have the full file name (used later)
		cameraFileUri = "file:" + image.getAbsolutePath();

		return image;
	}

	/**
	 * Opens a chooser for openable images; on API 19 and above EXTRA_MIME_TYPES narrows the pick
	 * to JPEG and PNG. The chosen item comes back to onActivityResult under request code 2222.
	 */
	private void openGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if (android.os.Build.VERSION.SDK_INT >= 19)
		{
			String[] mimeTypes = {"image/jpeg", "image/png"};
			intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		}
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), 2222);
	}


	/**
	 * Reserves an output file first (NOSTest, then DCIM/Camera) so the camera app writes the
	 * full-size photo there through EXTRA_OUTPUT; if neither file can be created, a toast is shown
	 * and no camera is launched.
	 */
	private void openCamera() {
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		File photoFile = null;
		File nostFile = null;
		File myFile = null;

		try { nostFile = createNostImageFile(); }
		catch (IOException ex) { ex.printStackTrace(); }

		if(nostFile == null) {
			try { myFile = createCameraImageFile(); }
			catch (IOException ex) { ex.printStackTrace(); }
		}

		if(nostFile != null)
		{
			photoFile = nostFile;
		}
		else if(myFile != null)
		{
			photoFile = myFile;
		}
		else
		{
			Toast.makeText(this, "이미지 처리 오류! 다시 시도해주세요. (e242533)", Toast.LENGTH_SHORT).show();

			return;
		}

		Uri photoPath = null;

		if(photoFile != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				photoPath = FileProvider.getUriForFile(this, "kr.co.sydaren.soyou.fileprovider", photoFile);
			}
			else
			{
				photoPath = Uri.fromFile(photoFile);
			}

			intent.putExtra(MediaStore.EXTRA_OUTPUT, photoPath);

			// start the image capture Intent
			startActivityForResult(intent, 1111);
		}
	}

	/**
	 * True only when the user's phone field holds at least 8 characters; a missing field or a
	 * 7-character value such as "0101234" gives false.
	 */
	private boolean hasPhoneNumber() {
		ParseUser user = ParseUser.getCurrentUser();

		String phone = user.getString("phone");

		if(phone != null)
		{
			if(phone.length() >= 8)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Starts UCrop with a square aspect ratio (5:5) and output capped at 280x280 pixels; UCrop
	 * reports back to onActivityResult under its request code 69, with the result written to
	 * uri_dest.
	 */
	private void startCrop(Uri uri, Uri uri_dest) {
		UCrop.of(uri, uri_dest)
			.withMaxResultSize(280, 280)
			.withAspectRatio(5f, 5f)
			.start(View_Setting_UserProfileActivity.this);
	}

	/**
	 * Shows the progress dialog, decodes the cropped image, shows it in the selected slot, then
	 * uploads it as a ParseFile and links it to the user. Every failure path shows its own dialog
	 * and hides the progress again. On success, a member_status of 3 or 6 is reset to 2 both on
	 * the user and on that user's row in the gender-dependent class.
	 */
	private void uploadProfileImage(Uri uri_dest) {

		setProgressVisible(true);

		final ParseUser currentUser = ParseUser.getCurrentUser();

		// This refreshes the user in the background before fields are changed, so the save starts
		// from server values. A failed fetch is only logged, and the cached user is used.
		currentUser.fetchInBackground(new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser fetchedUser, ParseException fetchError) {
		if (fetchError != null) {
			fetchError.printStackTrace();
		}

		Bitmap bitmap = null;

		try {
			// An exception while opening the cropped file goes to the 6372 dialog; a file that
			// opens but cannot be decoded gives a null bitmap and the 9631 dialog instead.
			InputStream inputStream = getContentResolver().openInputStream(uri_dest);
			try {
				bitmap = BitmapFactory.decodeStream(inputStream);
			} finally {
				// Closing in finally releases the stream even when decoding throws.
				if (inputStream != null) {
					try { inputStream.close(); } catch (IOException ignored) { }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

			AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setTitle("확인");
			builder.setMessage("사진 가져오기를 실패하였습니다.\n\n( 에러코드 = 6372 )\n\n[설정->애플리케이션->권한] 에서 [저장공간]을 허용해주세요.");
			AppConfig.getInstance().showDialogSafely(hostActivity, builder);
			setProgressVisible(false);

			return;
		}

		// The slot button shows the new picture before the upload begins, so it stays visible even
		// if a later save fails.
		if (bitmap != null) {
			if (pictureSlot == 1) {
				picture1Button.setScaleType(ScaleType.FIT_XY);
				picture1Button.setImageBitmap(bitmap);
			} else if (pictureSlot == 2) {
				picture2Button.setScaleType(ScaleType.FIT_XY);
				picture2Button.setImageBitmap(bitmap);
			} else {
				picture3Button.setScaleType(ScaleType.FIT_XY);
				picture3Button.setImageBitmap(bitmap);
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setTitle("확인");
			builder.setMessage("사진 가져오기를 실패하였습니다.\n\n( 에러코드 = 9631 )\n\n[설정->애플리케이션->권한] 에서 [저장공간]을 허용해주세요.");
			AppConfig.getInstance().showDialogSafely(hostActivity, builder);
			setProgressVisible(false);

			return;
		}

		// The name is built from the user's objectId and the slot, e.g. objectId "abc123" in slot
		// 2 gives "abc123_img2.jpg".
		String fileName = "";

		if (pictureSlot == 1) {
			fileName = String.format("%s_img1.jpg", currentUser.getObjectId());
		} else if (pictureSlot == 2) {
			fileName = String.format("%s_img2.jpg", currentUser.getObjectId());
		} else {
			fileName = String.format("%s_img3.jpg", currentUser.getObjectId());
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Re-encodes the decoded bitmap as JPEG at quality 95 whatever format it came in.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);
		final byte[] data = stream.toByteArray();

		final ParseFile imageFile = new ParseFile(fileName, data);

		// The file is saved first and only linked into imgFileN inside the callback, because the
		// user record can only point at a file that has been stored.
		imageFile.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					if (pictureSlot == 1) {
						currentUser.put("imgFile1", imageFile);

					} else if (pictureSlot == 2) {
						currentUser.put("imgFile2", imageFile);

					} else {
						currentUser.put("imgFile3", imageFile);

					}

					// change3_time is written only when AppConfig has a session start date;
					// otherwise the field keeps its previous value.
					Date date = AppConfig.getInstance().getSessionStart();

					if(date != null)
					{
						currentUser.put("change3_time", date);
					}

					currentUser.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException e) {
							if(e == null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
								builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.setTitle("확인");
								builder.setMessage("사진이 변경되었습니다.");
								AppConfig.getInstance().showDialogSafely(hostActivity, builder);

								// Read after the save succeeds; a status of 3 or 6 is set to 2 and
								// saved again with no callback, so a failure of that second save
								// goes unnoticed.
								final int memberStatus = currentUser.getInt("member_status");

								if(memberStatus == 3 || memberStatus == 6)
								{
									currentUser.put("member_status", 2);

									currentUser.saveInBackground();
								}

								int gender = currentUser.getInt("pf_gender");

								// The row class is taken from AppConfig: dateKey when pf_gender
								// is 1, nickname otherwise. saveProfile uses the same rule.
								String sql_class_name = AppConfig.getInstance().nickname;

								if(gender == 1)
								{
									sql_class_name = AppConfig.getInstance().dateKey;
								}

								ParseQuery<ParseObject> profileObjectQuery = new ParseQuery<ParseObject>(sql_class_name);

								profileObjectQuery.whereEqualTo("username", ParseUser.getCurrentUser().getUsername());

								profileObjectQuery.findInBackground (
										new FindCallback<ParseObject>() {
											public void done(List<ParseObject> results, ParseException e) {
												// Only the first matching row is updated, and only
												// when the user's status was 3 or 6 before the
												// reset.
												if (e == null && results.size() > 0) {
													if(memberStatus == 3 || memberStatus == 6)
													{
														ParseObject obj = results.get(0);

														obj.put("member_status", 2);
														obj.put("join_member", 2);

														obj.saveInBackground();
													}
												}
											}
										}
								);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
								builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								builder.setTitle("확인");
								builder.setMessage("사진변경 실패(e02)");
								AppConfig.getInstance().showDialogSafely(hostActivity, builder);
							}
							// Runs after both the success and the failure branches, so the
							// progress dialog is hidden whichever way the user save ends.
							setProgressVisible(false);
						}
					});
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setTitle("확인");
					builder.setMessage("사진변경 실패(e01)");
					AppConfig.getInstance().showDialogSafely(hostActivity, builder);
					setProgressVisible(false);
				}
			}
		});
			}
		});
	}

	/**
	 * Looks up the row for this username in the class named by AppConfig.avatarUrl. With no row it
	 * creates and saves one; with rows it takes the first, fills school, smoke and the detail
	 * buttons, and deletes the extras. A query error shows a dialog that cannot be cancelled and
	 * ends the process when confirmed.
	 */
	public void loadProfile() {
		final ParseUser currentUser = ParseUser.getCurrentUser();
		// With no signed-in user nothing is queried and the fields keep their layout values.
		if (currentUser == null)
			return;

		final ParseQuery profileObjectQuery = new ParseQuery( AppConfig.getInstance().avatarUrl);

		profileObjectQuery.whereEqualTo("username", currentUser.getUsername());

		profileObjectQuery.findInBackground (
			new FindCallback<ParseObject>() {
				public void done(List<ParseObject> results, ParseException e) {
					if (e == null) {

						int gender = currentUser.getInt("pf_gender");

						if(results.size() == 0) {
							// The new row is unsaved when assigned, and updateDetailViews is not
							// called for it, so the detail buttons keep their layout text.
							profileObject = new ParseObject(AppConfig.getInstance().avatarUrl);
							profileObject.put("username", currentUser.getUsername());
							profileObject.put("email", currentUser.getEmail());

							if(gender == 2)
							{
								// For pf_gender 2 the new row and the form start at "미입력", which
								// passes the two-character school and smoke checks in onClick
								// without further input.
								profileObject.put("school", "미입력");
								profileObject.put("smoke", "미입력");

								schoolEdit.setText("미입력");
								smokeButton.setText("미입력");
							}

							profileObject.saveInBackground();
						}
						else if(results.size() > 0) {
							profileObject = results.get(0);

							String school = profileObject.getString("school");
							String smoke = profileObject.getString("smoke");

							// When school is missing and pf_gender is not 2, the edit box keeps
							// whatever text it already had.
							if(school == null) {
								if(gender == 2)
								{
									schoolEdit.setText("미입력");
								}
							}
							else {
								schoolEdit.setText(school);
							}

							if(smoke == null) {
								if(gender == 2)
								{
									smokeButton.setText("미입력");
								}
							}
							else {
								smokeButton.setText(smoke);
							}

							updateDetailViews();

							// Keeps index 0 and deletes every later row in the background, e.g.
							// three matches leave only the first, so later lookups by username
							// find a single row.
							if (results.size() > 1) {
								for (int i = 0; i < results.size(); i++) {
									if (i > 0) {
										ParseObject obj = results.get(i);
										obj.deleteInBackground();
									}
								}
							}
						}
						else {
							AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
							builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();

									// Ends the app's own process once the user confirms, so after
									// a failed profile lookup the screen is never used without a
									// row.
									Process.killProcess(Process.myPid());
								}
							});
							builder.setCancelable(false);
							builder.setTitle("확인");
							builder.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_479)");
							AppConfig.getInstance().showDialogSafely(hostActivity, builder);
						}
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
						builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								Process.killProcess(Process.myPid());
							}
						});
						builder.setCancelable(false);
						builder.setTitle("확인");
						builder.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_478)");
						AppConfig.getInstance().showDialogSafely(hostActivity, builder);
					}
				}
			}
		);
	}

	/**
	 * Called from onResume; it does work only after a detail screen was opened. It repeats
	 * loadProfile's lookup without creating or deleting rows, and treats zero rows as an error
	 * that ends the process.
	 */
	public void refreshProfileIfReturned () {
		final ParseUser currentUser = ParseUser.getCurrentUser();

		if (currentUser == null)
			return;

		if(awaitingDetailResult) {
			final ParseQuery profileObjectQuery = new ParseQuery( AppConfig.getInstance().avatarUrl);

			profileObjectQuery.whereEqualTo("username", currentUser.getUsername());

			profileObjectQuery.findInBackground (
					new FindCallback<ParseObject>() {
						public void done(List<ParseObject> results, ParseException e) {
							if (e == null) {

								int gender = currentUser.getInt("pf_gender");

								if(results.size() > 0) {
									profileObject = results.get(0);

									String school = profileObject.getString("school");
									String smoke = profileObject.getString("smoke");

									if(school == null) {
										if(gender == 2)
										{
											schoolEdit.setText("미입력");
										}
									}
									else {
										schoolEdit.setText(school);
									}

									if(smoke == null) {
										if(gender == 2)
										{
											smokeButton.setText("미입력");
										}
									}
									else {
										smokeButton.setText(smoke);
									}

									updateDetailViews();

								}
								else {
									AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
									builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();

											Process.killProcess(Process.myPid());
										}
									});
									builder.setCancelable(false);
									builder.setTitle("확인");
									builder.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_1479)");
									AppConfig.getInstance().showDialogSafely(hostActivity, builder);
								}
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
								builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();

										Process.killProcess(Process.myPid());
									}
								});
								builder.setCancelable(false);
								builder.setTitle("확인");
								builder.setMessage("현재 서버가 혼잡합니다.\n조금만 기다리신 후 다시 로그인 해주세요.\n\n(어플 종료 후 재시작시 자동로그인 됨.)\n(code_1478)");
								AppConfig.getInstance().showDialogSafely(hostActivity, builder);
							}

							// Cleared only after the query answers, whether it succeeded or
							// failed; an onResume before that point starts another query.
							awaitingDetailResult = false;
						}
					}
			);
		}
	}

	/**
	 * Returns true only when all three permissions are granted. Otherwise it shows an explanation
	 * dialog whose confirm button requests just the missing ones with request code 101, and
	 * returns false right away, so the caller drops this attempt and the user must tap the photo
	 * button again after granting.
	 */
	public boolean checkStoragePermissions() {
        missingPermissions = new ArrayList<>();

        for(String permission : requiredPermissions) {
            if(ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        if (!missingPermissions.isEmpty()) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();

					ActivityCompat.requestPermissions(hostActivity, missingPermissions.toArray(new String[missingPermissions.size()]), 101);
				}
			});
			builder.setTitle("접근 권한 안내");
			builder.setMessage("프로필 사진을 업로드하기 위해서는 저장공간 접근 권한 허용이 필요합니다.");
			builder.setCancelable(false);
			AppConfig.getInstance().showDialogSafely(hostActivity, builder);

			return false;
		}

		return true;
	}

	/**
	 * For request 101, each denied permission that was in missingPermissions opens
	 * showSettingsDialog once, so two denials stack two dialogs; an empty result array, as when
	 * the request is interrupted, also opens it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 101:
				if (grantResults.length > 0) {
					for(int i=0;i<permissions.length;i++) {
						if(missingPermissions.contains(permissions[i])) {
							if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
								showSettingsDialog();
							}
						}
					}
				} else {
					showSettingsDialog();
				}
				break;
		}
	}

	/**
	 * Binds every view and listener first and calls populateUserFields last, because that method
	 * writes into the picker buttons, edit boxes and picture buttons found here.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_view_setting_user_profile_main);

		AppConfig.applyStatusBarColor(this, Color.rgb(255, 170, 170));

		hostActivity = this;
		context = this;

		backButton = (ImageButton)findViewById(R.id.ctrl_btn_back);

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		saveButton = (ImageButton)findViewById(R.id.ctrl_btn_save);
		saveButton.setOnClickListener(this);

		picture1Button = (ImageButton)findViewById(R.id.ctrl_btn_picture1);
		picture1Button.setOnClickListener(this);

		picture2Button = (ImageButton)findViewById(R.id.ctrl_btn_picture2);
		picture2Button.setOnClickListener(this);

		picture3Button = (ImageButton)findViewById(R.id.ctrl_btn_picture3);
		picture3Button.setOnClickListener(this);

		schoolEdit = (EditText)findViewById(R.id.ctrl_edit_School);
		jobEdit = (EditText)findViewById(R.id.ctrl_edit_Job);
		wonderEdit = (EditText)findViewById(R.id.ctrl_edit_Profile_Wonder);

		heartIcon1 = (ImageView)findViewById(R.id.ctrl_lb_detail_heart_01);
		heartIcon2 = (ImageView)findViewById(R.id.ctrl_lb_detail_heart_02);
		heartIcon3 = (ImageView)findViewById(R.id.ctrl_lb_detail_heart_03);
		heartIcon4 = (ImageView)findViewById(R.id.ctrl_lb_detail_heart_04);

		nicknameText = (TextView)findViewById(R.id.ctrl_lb_nickname);
		emailText = (TextView)findViewById(R.id.ctrl_lb_email);
		myIntroEdit = (EditText)findViewById(R.id.ctrl_edit_Profile_MyIntro);

		profileImage = (ImageView)findViewById(R.id.ctrl_pfImage);

		xpCatText = (TextView)findViewById(R.id.ctrl_lb_xp_cat);
		xpDogText = (TextView)findViewById(R.id.ctrl_lb_xp_dog);
		xpLoveText = (TextView)findViewById(R.id.ctrl_lb_xp_love);
		xpFriendText = (TextView)findViewById(R.id.ctrl_lb_xp_friend);
		xpFlowerText = (TextView)findViewById(R.id.ctrl_lb_xp_flower);
		xpLuckText = (TextView)findViewById(R.id.ctrl_lb_xp_luck);
		xpSunText = (TextView)findViewById(R.id.ctrl_lb_xp_sun);
		xpLakeText = (TextView)findViewById(R.id.ctrl_lb_xp_lake);

		ageButton = (Button) findViewById(R.id.ctrl_spinner_btn_Age);
		ageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// Items come from R.array.array_age, and the chosen text is parsed as an int in
				// the next steps.
				final String[] items = view.getResources().getStringArray(R.array.array_age);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(View_Setting_UserProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, items);
				AlertDialog.Builder dialog =
						new AlertDialog.Builder(View_Setting_UserProfileActivity.this)
								.setTitle("본인의 나이를 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								ageButton.setText(items[which]);

								currentAge = Integer.parseInt(ageButton.getText().toString());

								// A new age clears both liked-age buttons, so the range has to be
								// picked again against the new currentAge, and the save check then
								// blocks until both are set.
								likeAgeMinButton.setText("");
								likeAgeMaxButton.setText("");

								dialog.dismiss();
							}
						});

				dialog.create().show();
			}
		});

		heightButton = (Button) findViewById(R.id.ctrl_spinner_btn_Height);
		heightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				final String[] items = view.getResources().getStringArray(R.array.array_height);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(View_Setting_UserProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, items);
				AlertDialog.Builder dialog =
						new AlertDialog.Builder(View_Setting_UserProfileActivity.this)
								.setTitle("키를 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								heightButton.setText(items[which]);

								dialog.dismiss();
							}
						});

				dialog.create().show();
			}
		});

		bloodButton = (Button) findViewById(R.id.ctrl_spinner_btn_Blood);
		bloodButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				final String[] items = view.getResources().getStringArray(R.array.array_blood);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(View_Setting_UserProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, items);
				AlertDialog.Builder dialog =
						new AlertDialog.Builder(View_Setting_UserProfileActivity.this)
								.setTitle("혈액형을 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								bloodButton.setText(items[which]);

								dialog.dismiss();
							}
						});

				dialog.create().show();
			}
		});

		smokeButton = (Button) findViewById(R.id.ctrl_spinner_btn_Smoke);
		smokeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				final String[] items = view.getResources().getStringArray(R.array.array_smoke);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(View_Setting_UserProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, items);
				AlertDialog.Builder dialog =
						new AlertDialog.Builder(View_Setting_UserProfileActivity.this)
								.setTitle("흡연여부를 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								smokeButton.setText(items[which]);

								dialog.dismiss();
							}
						});

				dialog.create().show();
			}
		});

		cityButton = (Button) findViewById(R.id.ctrl_spinner_btn_City);
		cityButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				final String[] items = view.getResources().getStringArray(R.array.array_city);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(View_Setting_UserProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, items);
				AlertDialog.Builder dialog =
						new AlertDialog.Builder(View_Setting_UserProfileActivity.this)
								.setTitle("지역을 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								cityButton.setText(items[which]);

								dialog.dismiss();

								// Clearing the detail area stops a district of the previously
								// chosen region from staying selected.
								cityDetailButton.setText("");
							}
						});

				dialog.create().show();
			}
		});

		cityDetailButton = (Button) findViewById(R.id.ctrl_spinner_btn_CityDetail);
		cityDetailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// The detail list depends on the region text currently on cityButton; see
				// getCityDetailArrayRes for the fallback.
				int array_id = getCityDetailArrayRes(cityButton.getText().toString());

				final String[] items = view.getResources().getStringArray(array_id);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(View_Setting_UserProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, items);
				AlertDialog.Builder dialog =
						new AlertDialog.Builder(View_Setting_UserProfileActivity.this)
								.setTitle("상세지역을 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								cityDetailButton.setText(items[which]);

								dialog.dismiss();
							}
						});

				dialog.create().show();
			}
		});

		// The minimum picker checks the choice against the current maximum and against currentAge
		// - 10. With age 35 and maximum 40, picking 24 is refused as too young (24 < 25), 25 is
		// accepted, and 42 is refused as above the maximum; the list closes either way.
		likeAgeMinButton = (Button) findViewById(R.id.ctrl_spinner_btn_LikeAge_min);
		likeAgeMinButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				final String[] items = view.getResources().getStringArray(R.array.array_likeage_min);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(View_Setting_UserProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, items);
				AlertDialog.Builder dialog =
						new AlertDialog.Builder(View_Setting_UserProfileActivity.this)
								.setTitle("상대방의 최소나이를 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								int selectMin = Integer.parseInt(items[which]);

								int maxLen = likeAgeMaxButton.getText().length();
								// With no maximum chosen yet, 46 is used as the upper bound for
								// the comparison.
								int max = 46;

								if (maxLen >= 1)
									max = Integer.parseInt(likeAgeMaxButton.getText().toString());


								if(selectMin > max) {  // 최대나이는 최소나이보다 같거나 커야한다.
									AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
									builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.setMessage("최대나이가 최소나이보다 같거나 커야 됩니다.");
									AppConfig.getInstance().showDialogSafely(hostActivity, builder);
								}
								else if(selectMin < (currentAge-10)) {  // 너무 적은 나이
									AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
									builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.setMessage("선택하신 상대 이성의 최소나이가 너무 적습니다.");
									AppConfig.getInstance().showDialogSafely(hostActivity, builder);
								}
								else
								{
									likeAgeMinButton.setText(items[which]);
								}

								dialog.dismiss();
							}
						});

				dialog.create().show();
			}
		});

		likeAgeMaxButton = (Button) findViewById(R.id.ctrl_spinner_btn_LikeAge_max);
		likeAgeMaxButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				final String[] items = view.getResources().getStringArray(R.array.array_likeage_max);

				ArrayAdapter<String> adapter = new ArrayAdapter<String>(View_Setting_UserProfileActivity.this, android.R.layout.simple_spinner_dropdown_item, items);
				AlertDialog.Builder dialog =
						new AlertDialog.Builder(View_Setting_UserProfileActivity.this)
								.setTitle("상대방의 최대나이를 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								int minLen = likeAgeMinButton.getText().length();
								// With no minimum chosen yet, 19 is used as the lower bound; the
								// maximum picker makes no check against currentAge.
								int min = 19;

								if (minLen >= 1)
									min = Integer.parseInt(likeAgeMinButton.getText().toString());

								int selectMax = Integer.parseInt(items[which]);

								if(min > selectMax) {  // 최대나이는 최소나이보다 같거나 커야한다.
									AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
									builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									builder.setMessage("최대나이가 최소나이보다 같거나 커야 됩니다.");
									AppConfig.getInstance().showDialogSafely(hostActivity, builder);
								}
								else
								{
									likeAgeMaxButton.setText(items[which]);
								}

								dialog.dismiss();
							}
						});

				dialog.create().show();
			}
		});

		// Each detail button opens the detail screen with its popup type (1 to 4) and
		// m_is_give_heart true while that detail is still null, and sets awaitingDetailResult so
		// onResume reloads the row when this screen returns.
		detail1Button = (Button) findViewById(R.id.ctrl_edit_detail_01);
		detail1Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(View_Setting_UserProfileActivity.this, View_ProfileDetailActivity.class);

				// The detail screen gets the profile row through AppConfig, not through the
				// intent. profileObject is still null until loadProfile's query completes.
				AppConfig.getInstance().setMatchObject(profileObject);

				Bundle bundle = new Bundle();

				bundle.putInt("iPopupType", 1);
				bundle.putBoolean("m_is_give_heart", (detail1 == null));

				intent.putExtras(bundle);

				startActivity(intent);
				awaitingDetailResult = true;

				// Passing 0 for both animations switches off the transition animation.
				overridePendingTransition(0, 0);

			}
		});

		detail2Button = (Button) findViewById(R.id.ctrl_edit_detail_02);
		detail2Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(View_Setting_UserProfileActivity.this, View_ProfileDetailActivity.class);

				AppConfig.getInstance().setMatchObject(profileObject);

				Bundle bundle = new Bundle();

				bundle.putInt("iPopupType", 2);
				bundle.putBoolean("m_is_give_heart", (detail2 == null));

				intent.putExtras(bundle);

				startActivity(intent);
				awaitingDetailResult = true;

				overridePendingTransition(0, 0);

			}
		});

		detail3Button = (Button) findViewById(R.id.ctrl_edit_detail_03);
		detail3Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(View_Setting_UserProfileActivity.this, View_ProfileDetailActivity.class);

				AppConfig.getInstance().setMatchObject(profileObject);

				Bundle bundle = new Bundle();

				bundle.putInt("iPopupType", 3);
				bundle.putBoolean("m_is_give_heart", (detail3 == null));

				intent.putExtras(bundle);

				startActivity(intent);
				awaitingDetailResult = true;

				overridePendingTransition(0, 0);

			}
		});

		detail4Button = (Button) findViewById(R.id.ctrl_edit_detail_04);
		detail4Button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent = new Intent(View_Setting_UserProfileActivity.this, View_ProfileDetailActivity.class);

				AppConfig.getInstance().setMatchObject(profileObject);

				Bundle bundle = new Bundle();

				bundle.putInt("iPopupType", 4);
				bundle.putBoolean("m_is_give_heart", (detail4 == null));

				intent.putExtras(bundle);

				startActivity(intent);
				awaitingDetailResult = true;

				overridePendingTransition(0, 0);

			}
		});

		phoneAuthButton = (ImageButton) findViewById(R.id.ctrl_btn_phone_auth);
		phoneAuthButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 휴대폰 번호인증
				startPhoneAuth();
			}
		});

		// The phone authentication button is shown only while AppConfig.isLoading is true.
		if(!AppConfig.getInstance().isLoading) {
			phoneAuthButton.setVisibility(View.GONE);
		}

		populateUserFields();
	}

	/**
	 * Maps a region name to its detail-area array, 01 to 17 in the order of the checks; any text
	 * that matches none of the names, such as an empty button, falls back to array_city_detail_01.
	 */
	public final int getCityDetailArrayRes(String selectedCity) {
		int array_id = R.array.array_city_detail_01;

		if(selectedCity.equals("서울특별시")) {
			array_id = R.array.array_city_detail_01;
		}
		else if(selectedCity.equals("부산광역시")) {
			array_id = R.array.array_city_detail_02;
		}
		else if(selectedCity.equals("대구광역시")) {
			array_id = R.array.array_city_detail_03;
		}
		else if(selectedCity.equals("인천광역시")) {
			array_id = R.array.array_city_detail_04;
		}
		else if(selectedCity.equals("광주광역시")) {
			array_id = R.array.array_city_detail_05;
		}
		else if(selectedCity.equals("대전광역시")) {
			array_id = R.array.array_city_detail_06;
		}
		else if(selectedCity.equals("울산광역시")) {
			array_id = R.array.array_city_detail_07;
		}
		else if(selectedCity.equals("경기도")) {
			array_id = R.array.array_city_detail_08;
		}
		else if(selectedCity.equals("강원도")) {
			array_id = R.array.array_city_detail_09;
		}
		else if(selectedCity.equals("충청북도")) {
			array_id = R.array.array_city_detail_10;
		}
		else if(selectedCity.equals("충청남도")) {
			array_id = R.array.array_city_detail_11;
		}
		else if(selectedCity.equals("전라북도")) {
			array_id = R.array.array_city_detail_12;
		}
		else if(selectedCity.equals("전라남도")) {
			array_id = R.array.array_city_detail_13;
		}
		else if(selectedCity.equals("경상북도")) {
			array_id = R.array.array_city_detail_14;
		}
		else if(selectedCity.equals("경상남도")) {
			array_id = R.array.array_city_detail_15;
		}
		else if(selectedCity.equals("세종특별시")) {
			array_id = R.array.array_city_detail_16;
		}
		else if(selectedCity.equals("제주특별자치도")) {
			array_id = R.array.array_city_detail_17;
		}

		return array_id;
	}

	/**
	 * Must run only after profileObject is set. For each of the four details a non-null value
	 * hides its heart and puts the formatted text on its button; a null value leaves the heart and
	 * the text as they were, without resetting them.
	 */
	public void updateDetailViews() {
		detail1 = profileObject.getString("detail_1");

		if(detail1 != null) {
			heartIcon1.setVisibility(View.INVISIBLE);
			detail1Button.setText(formatDetailText(detail1));
		}

		detail2 = profileObject.getString("detail_2");

		if(detail2 != null) {
			heartIcon2.setVisibility(View.INVISIBLE);
			detail2Button.setText(formatDetailText(detail2));
		}

		detail3 = profileObject.getString("detail_3");

		if(detail3 != null) {
			heartIcon3.setVisibility(View.INVISIBLE);
			detail3Button.setText(formatDetailText(detail3));
		}

		detail4 = profileObject.getString("detail_4");

		if(detail4 != null) {
			heartIcon4.setVisibility(View.INVISIBLE);
			detail4Button.setText(formatDetailText(detail4));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// A cancelled camera, gallery pick or crop returns a result other than RESULT_OK and is
		// ignored, leaving the slot unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1111) { // camera
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// cameraFileUri still holds the file reserved in openCamera, as long as no
						// other temporary file was created in between; the photo is cropped onto
						// itself, with source and destination the same.
						Uri uri = Uri.parse(cameraFileUri);

						startCrop(uri, uri);
					}
				});
				builder.setCancelable(false);
				builder.setMessage("이제 사진을 알맞게 잘라주시고\n\n우측 상단의 완료 버튼을 눌러주세요.");
				AppConfig.getInstance().showDialogSafely(hostActivity, builder);
			} else if (requestCode == 69) {
				// UCrop.getOutput returns the destination URI that was passed to startCrop, which
				// is then decoded and uploaded.
				Uri resultUri = UCrop.getOutput(data);

				uploadProfileImage(resultUri);
			} else if (requestCode == 2222)  { // gallery chooser
				if(data == null)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.setCancelable(false);
					builder.setMessage("앨범에서 사진 가져오기를 실패하였습니다.\n\n( 에러코드 = 476321 )");
					AppConfig.getInstance().showDialogSafely(hostActivity, builder);

					return;
				}

				// A new temporary file is reserved as the crop destination, so the picked gallery
				// item itself is only read and never overwritten.
				final Uri selectedUri = data.getData();

				File nostFile = null;
				File myFile = null;

				try { nostFile = createNostImageFile(); }
				catch (IOException ex) { ex.printStackTrace(); }

				if(nostFile == null) {
					try { myFile = createCameraImageFile(); }
					catch (IOException ex) { ex.printStackTrace(); }
				}

				File imageFile = null;

				if(nostFile != null)
				{
					imageFile = nostFile;
				}
				else if(myFile != null)
				{
					imageFile = myFile;
				}
				else
				{
					Toast.makeText(this, "이미지 처리 오류! 다시 시도해주세요. (e35253)", Toast.LENGTH_SHORT).show();

					return;
				}

				if(imageFile != null)
				{
					final Uri destinationUri = Uri.fromFile(imageFile);

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							startCrop(selectedUri, destinationUri);
						}
					});
					builder.setCancelable(false);
					builder.setMessage("이제 사진을 알맞게 잘라주시고\n\n우측 상단의 완료 버튼을 눌러주세요.");
					AppConfig.getInstance().showDialogSafely(hostActivity, builder);
				}
			}
		}
	}

	@Override
	public void onClick (View button){
		// The checks run in a fixed order and stop at the first failure: job, school, smoke (which
		// also rejects the text "흡연 여부"), age, height, blood type, region, district, intro,
		// question, minimum and maximum age. For example, a job of "A" (1 character) shows the job
		// error whatever the other fields hold.
		if (button.getId() == R.id.ctrl_btn_save) {

			boolean isWrongForm = false;

			int len = jobEdit.length();

			String errMsg = "";
			String errTitle = "";

			if (len < 2) {
				errTitle = "직업 입력 오류";
				errMsg = "직업을 제대로 입력해 주세요.";

				isWrongForm = true;
			} else {
				len = schoolEdit.length();

				if (len < 2) {
					errTitle = "학교 입력 오류";
					errMsg = "학교를 제대로 입력해 주세요.";

					isWrongForm = true;
				} else {
					len = smokeButton.length();

					if (len < 2 || smokeButton.getText().toString().equals("흡연 여부")) {
						errTitle = "흡연여부 선택 오류";
						errMsg = "흡연여부를 제대로 선택해 주세요.";

						isWrongForm = true;
					} else {
						len = ageButton.length();

						if (len < 2) {
							errTitle = "나이 선택 오류";
							errMsg = "나이를 선택 해주세요.";

							isWrongForm = true;
						} else {
							len = heightButton.length();

							if (len < 2) {
								errTitle = "키 선택 오류";
								errMsg = "키를 선택 해주세요.";

								isWrongForm = true;
							} else {
								len = bloodButton.length();

								if (len < 2) {
									errTitle = "혈액형 선택 오류";
									errMsg = "혈액형을 선택 해주세요.";

									isWrongForm = true;
								} else {
									len = cityButton.length();
									if (len < 2) {
										errTitle = "지역 선택 오류";
										errMsg = "지역을 선택 해주세요.";

										isWrongForm = true;
									} else {
										len = cityDetailButton.length();

										if (len < 2) {
											errTitle = "상세지역 선택 오류";
											errMsg = "상세지역을 선택 해주세요.";

											isWrongForm = true;
										} else {
											len = myIntroEdit.length();

											// The intro and the question need at least 5
											// characters, while every other field needs 2.
											if (len < 5) {
												errTitle = "자기소개 입력 오류";
												errMsg = "자기소개를 5글자 이상 입력해주세요.";

												isWrongForm = true;
											} else {
												len = wonderEdit.length();

												if (len < 5) {
													errTitle = "상대이성 질문 입력 오류";
													errMsg = "상대이성 질문 입력 오류";

													isWrongForm = true;
												} else {
													len = likeAgeMinButton.length();

													if (len < 2) {
														errTitle = "이성 최소나이 선택 오류";
														errMsg = "원하시는 상대이성의 최소나이를 선택 해주세요.";

														isWrongForm = true;
													} else {
														len = likeAgeMaxButton.length();

														if (len < 2) {
															errTitle = "이성 최대나이 선택 오류";
															errMsg = "원하시는 상대이성의 최대나이를 선택 해주세요.";

															isWrongForm = true;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			if (isWrongForm) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setTitle(errTitle);
				builder.setMessage(errMsg);
				AppConfig.getInstance().showDialogSafely(hostActivity, builder);
			} else {
				// Nothing is written until the user confirms this dialog, which then calls
				// saveProfile.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setPositiveButton("수정하기", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						saveProfile();
					}
				}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setTitle("확인");
				builder.setMessage("프로필을 수정하시겠 습니까?");
				AppConfig.getInstance().showDialogSafely(hostActivity, builder);
			}
		} else if (button.getId() == R.id.ctrl_btn_picture1) {
			// The dialog is only shown here and answered later, so the slot is already set by the
			// time any pick or camera result arrives.
			showPhotoSourceDialog();
			pictureSlot = 1;
		} else if (button.getId() == R.id.ctrl_btn_picture2) {
			showPhotoSourceDialog();
			pictureSlot = 2;
		} else if (button.getId() == R.id.ctrl_btn_picture3) {
			showPhotoSourceDialog();
			pictureSlot = 3;
		}
	}

	@Override
	public void onResume() {
		super.onResume();  // Always call the superclass method first

		// On first launch this runs right after onCreate, but awaitingDetailResult is still false
		// then, so no second query is made.
		refreshProfileIfReturned();
	}

	/**
	 * Fills the form from the locally cached ParseUser without fetching it first. getInt gives 0
	 * for a missing number, so a missing pf_age shows "0", whose length of 1 fails the
	 * two-character age check in onClick until a real age is picked.
	 */
	public void populateUserFields() {
		nicknameText = (TextView)findViewById(R.id.ctrl_lb_nickname);
		emailText = (TextView)findViewById(R.id.ctrl_lb_email);
		myIntroEdit = (EditText)findViewById(R.id.ctrl_edit_Profile_MyIntro);

		profileImage = (ImageView)findViewById(R.id.ctrl_pfImage);

		final ParseUser currentUser = ParseUser.getCurrentUser();

		nicknameText.setText(currentUser.getUsername());
		emailText.setText(currentUser.getEmail());

		// A null from getString is passed straight to setText.
		myIntroEdit.setText(currentUser.getString("pf_myintro"));

		ageButton.setText(Integer.toString(currentUser.getInt("pf_age")));
		currentAge = currentUser.getInt("pf_age");
		heightButton.setText(Integer.toString(currentUser.getInt("pf_height")));
		bloodButton.setText(currentUser.getString("pf_blood"));
		cityButton.setText(currentUser.getString("pf_city"));
		cityDetailButton.setText(currentUser.getString("pf_city_detail"));
		likeAgeMinButton.setText(Integer.toString(currentUser.getInt("pf_min_age")));
		likeAgeMaxButton.setText(Integer.toString(currentUser.getInt("pf_max_age")));

		jobEdit.setText(currentUser.getString("pf_job"));
		wonderEdit.setText(currentUser.getString("pf_wonder"));

		xpCatText.setText(Integer.toString(currentUser.getInt("xp_cat")));
		xpDogText.setText(Integer.toString(currentUser.getInt("xp_dog")));
		xpLoveText.setText(Integer.toString(currentUser.getInt("xp_love")));
		xpFriendText.setText(Integer.toString(currentUser.getInt("xp_friend")));
		xpFlowerText.setText(Integer.toString(currentUser.getInt("xp_flower")));
		xpLuckText.setText(Integer.toString(currentUser.getInt("xp_luck")));
		xpSunText.setText(Integer.toString(currentUser.getInt("xp_sun")));
		xpLakeText.setText(Integer.toString(currentUser.getInt("xp_lake")));


		// Slot 1 also feeds the header image. A missing file shows a default drawable (slot 3 uses
		// a different one), and a failed download leaves whatever image was shown before.
		ParseFile file = (ParseFile) currentUser.get("imgFile1");
		if (file == null) {
			picture1Button.setImageResource(R.drawable.user_profile_setting_picture_r01);

			profileImage.setImageResource(R.drawable.join_view_img_picture);

		} else {
			file.getDataInBackground(new GetDataCallback() {

				@Override
				public void done(byte[] data, ParseException e) {
					if (e == null) {
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

						picture1Button.setImageBitmap(bitmap);
						picture1Button.setScaleType(ScaleType.FIT_XY);

						profileImage.setImageBitmap(bitmap);
						profileImage.setScaleType(ScaleType.FIT_XY);
					}
				}
			});
		}

		file = (ParseFile) currentUser.get("imgFile2");
		if (file == null) {
			picture2Button.setImageResource(R.drawable.user_profile_setting_picture_r01);
		} else {
			file.getDataInBackground(new GetDataCallback() {

				@Override
				public void done(byte[] data, ParseException e) {
					if (e == null) {
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

						picture2Button.setScaleType(ScaleType.FIT_XY);
						picture2Button.setImageBitmap(bitmap);
					}
				}
			});
		}

		file = (ParseFile) currentUser.get("imgFile3");
		if (file == null) {
			picture3Button.setImageResource(R.drawable.user_profile_setting_picture_r02);
		} else {
			file.getDataInBackground(new GetDataCallback() {

				@Override
				public void done(byte[] data, ParseException e) {
					if (e == null) {
						Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

						picture3Button.setScaleType(ScaleType.FIT_XY);
						picture3Button.setImageBitmap(bitmap);
					}
				}
			});
		}

		// Runs last, after the user fields are filled, so school and smoke come from the profile
		// row rather than from the user record.
		loadProfile();

	}

	/**
	 * Splits on each '|' and each '*' and joins the parts with ", ", keeping each part in
	 * detailPart1 to detailPart5 as a side effect; for example "a|b*c" gives "a, b, c", and an
	 * empty string gives "".
	 */
	public String formatDetailText(String str) {
		StringTokenizer st1 = new StringTokenizer(str, "|*");
		int cnt = 0;
		String out = "";

		while(st1.hasMoreTokens()) {
			if(cnt == 0) {
				detailPart1 = st1.nextToken();

				if(detailPart1 != null && detailPart1.length() > 0) {
					out = String.format("%s, ", detailPart1);
				}
			}
			else if(cnt == 1) {
				detailPart2 = st1.nextToken();

				if(detailPart2 != null && detailPart2.length() > 0) {
					out = String.format("%s%s, ", out, detailPart2);
				}
			}
			else if(cnt == 2) {
				detailPart3 = st1.nextToken();

				if(detailPart3 != null && detailPart3.length() > 0) {
					out = String.format("%s%s, ", out, detailPart3);
				}
			}
			else if(cnt == 3) {
				detailPart4 = st1.nextToken();

				if(detailPart4 != null && detailPart4.length() > 0) {
					out = String.format("%s%s, ", out, detailPart4);
				}
			}
			else if(cnt == 4) {
				detailPart5 = st1.nextToken();

				if(detailPart5 != null && detailPart5.length() > 0) {
					out = String.format("%s%s, ", out, detailPart5);
				}
			}

			cnt++;
		}

		// Every kept part adds a trailing ", ", so the last two characters are cut off; "a, b, "
		// becomes "a, b".
		if(out != null && out.length() > 0) {
			String lastTwoDigit = out.substring(out.length() - 2);

			if (lastTwoDigit.equals(", ")) {
				out = out.substring(0, out.length() - 2);
			}
		}

		return out;
	}

	/**
	 * The hint dialog cannot be cancelled, and its confirm button opens the gallery chooser.
	 */
	void showGalleryGuide()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				openGallery();
			}
		});
		builder.setCancelable(false);
		builder.setMessage("왼쪽 상단 버튼을 누르면 모든 앨범이 나타납니다.");
		AppConfig.getInstance().showDialogSafely(hostActivity, builder);
	}

	/**
	 * Index 0 is the gallery, 1 the camera and 2 cancel. Both sources need checkStoragePermissions
	 * to pass and then show a warning about real photos; the gallery path shows one more hint
	 * dialog before the chooser.
	 */
	void showPhotoSourceDialog() {
		final CharSequence[] selectionList = {"앨범에서 가져오기", "사진촬영", "취소"};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setItems(selectionList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case 0: {
						boolean hasPermission = checkStoragePermissions();

						if (!hasPermission) {
							// Leaves this choice behind when permissions are missing; the
							// permission dialog has already been shown, and nothing is retried
							// automatically.
							return;
						}

						AlertDialog.Builder builderGuide = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
						builderGuide.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								showGalleryGuide();
							}
						});

						TextView warnTitle = new TextView(View_Setting_UserProfileActivity.this);
						warnTitle.setText("중요");
						warnTitle.setPadding(10, 10, 10, 10);   // Set Padding
						warnTitle.setGravity(Gravity.CENTER);
						warnTitle.setTextSize(23);
						warnTitle.setTextColor(Color.parseColor("#ff0000"));
						warnTitle.setBackgroundColor(Color.parseColor("#ffffff"));
						builderGuide.setCustomTitle(warnTitle);

						TextView warnMsg = new TextView(View_Setting_UserProfileActivity.this);
						warnMsg.setText("사진은 반드시 얼굴 식별이 가능한 본인 사진으로 올려주세요.\n\n허위성 사진일 경우 어플 사용이 영구히 정지됩니다.");
						warnMsg.setPadding(10, 10, 10, 10);   // Set Padding
						warnMsg.setGravity(Gravity.CENTER);
						warnMsg.setTextSize(18);
						warnMsg.setTextColor(Color.parseColor("#000000"));
						warnMsg.setBackgroundColor(Color.parseColor("#ffffff"));
						builderGuide.setView(warnMsg);

						AppConfig.getInstance().showDialogSafely(hostActivity, builderGuide);

						break;
					}
					case 1: {
						boolean hasPermission = checkStoragePermissions();

						if (!hasPermission) {
							return;
						}

						AlertDialog.Builder builderCameraGuide = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
						builderCameraGuide.setPositiveButton("확인", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								openCamera();
							}
						});

						TextView warnTitle = new TextView(View_Setting_UserProfileActivity.this);
						warnTitle.setText("중요");
						warnTitle.setPadding(10, 10, 10, 10);   // Set Padding
						warnTitle.setGravity(Gravity.CENTER);
						warnTitle.setTextSize(23);
						warnTitle.setTextColor(Color.parseColor("#ff0000"));
						warnTitle.setBackgroundColor(Color.parseColor("#ffffff"));
						builderCameraGuide.setCustomTitle(warnTitle);

						TextView warnMsg = new TextView(View_Setting_UserProfileActivity.this);
						warnMsg.setText("사진은 반드시 얼굴 식별이 가능한 본인 사진으로 올려주세요.\n\n허위성 사진일 경우 어플 사용이 영구히 정지됩니다.");
						warnMsg.setPadding(10, 10, 10, 10);   // Set Padding
						warnMsg.setGravity(Gravity.CENTER);
						warnMsg.setTextSize(18);
						warnMsg.setTextColor(Color.parseColor("#000000"));
						warnMsg.setBackgroundColor(Color.parseColor("#ffffff"));
						builderCameraGuide.setView(warnMsg);

						AppConfig.getInstance().showDialogSafely(hostActivity, builderCameraGuide);

						break;
					}
					case 2: {
						break;
					}
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Showing is posted to the UI thread because Parse callbacks call this method, and it is
	 * skipped once the activity is finishing. Hiding passes the last dialog created to
	 * AppConfig.dismissDialogSafely; the field is not cleared, so later hide calls pass that same
	 * dialog again.
	 */
	public void setProgressVisible(final boolean visible)
	{
		if (visible)
		{
			if (!isFinishing()) {
				final Activity activity = this;

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog = ProgressDialog.show(activity, null, null);

						if (progressDialog != null) {
							progressDialog.setContentView(new ProgressBar(activity));
						}
					}
				});
			}
		}
		else
		{
			// Dismissal goes through AppConfig.dismissDialogSafely and is skipped when no
			// dialog was ever created.
			if (progressDialog != null)
			{
				AppConfig.dismissDialogSafely(hostActivity, progressDialog);
			}
		}
	}

	/**
	 * A phone field of 8 or more characters shows an information dialog; otherwise the phone
	 * activity is started with no transition animation.
	 */
	public void startPhoneAuth() {
		String msg = "";
		boolean isWrong = false;

		if(hasPhoneNumber()) {
			msg = String.format("회원님께서는 전화번호를 이미 등록 하셨습니다.");
			isWrong = true;
		}

		if (isWrong == true) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setTitle("알림");
			builder.setMessage(msg);
			AppConfig.getInstance().showDialogSafely(hostActivity, builder);
		} else {
			Intent intent = new Intent(this, View_Setting_UserProfile_PhoneActivity.class);
			startActivity(intent);

			overridePendingTransition(0, 0);
		}
	}

	/**
	 * After the fetch, the form values are written to the user, with age, height and the liked-age
	 * range parsed from their button texts. A status of 4 or 6 becomes 2, and change4_time is set
	 * when a session start exists. A successful save also updates the gender-dependent row and the
	 * profileObject row, and confirming the success dialog closes the screen.
	 */
	public void saveProfile() {

		setProgressVisible(true);

		final ParseUser currentUser = ParseUser.getCurrentUser();

		// This refreshes the user in the background before the form values are written, so
		// unrelated fields are not overwritten with stale cached data. A failure is only
		// logged.
		currentUser.fetchInBackground(new GetCallback<ParseUser>() {
			@Override
			public void done(ParseUser fetchedUser, ParseException fetchError) {
		if (fetchError != null) {
			fetchError.printStackTrace();
		}

		currentUser.put("pf_job", jobEdit.getText().toString());
		currentUser.put("pf_blood", bloodButton.getText().toString());
		currentUser.put("pf_city", cityButton.getText().toString());
		currentUser.put("pf_city_detail", cityDetailButton.getText().toString());
		currentUser.put("pf_myintro", myIntroEdit.getText().toString());
		currentUser.put("pf_wonder", wonderEdit.getText().toString());

		currentUser.put("pf_age", Integer.parseInt(ageButton.getText().toString()));
		currentUser.put("pf_height", Integer.parseInt(heightButton.getText().toString()));
		currentUser.put("pf_min_age", Integer.parseInt(likeAgeMinButton.getText().toString()));
		currentUser.put("pf_max_age", Integer.parseInt(likeAgeMaxButton.getText().toString()));

		// Read from the fetched user before the put below, so the value captured here is the old
		// status that the row update later tests.
		final int memberStatus = currentUser.getInt("member_status");

		if(memberStatus == 4 || memberStatus == 6)
		{
			currentUser.put("member_status", 2);
		}

		Date date = AppConfig.getInstance().getSessionStart();

		if(date != null)
		{
			currentUser.put("change4_time", date);
		}

		currentUser.saveInBackground(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if(e == null)
				{
					// The class is chosen by the same pf_gender rule as in uploadProfileImage.
					int gender = ParseUser.getCurrentUser().getInt("pf_gender");
					String sql_class_name = AppConfig.getInstance().nickname;

					if(gender == 1)
					{
						sql_class_name = AppConfig.getInstance().dateKey;
					}

					ParseQuery<ParseObject> profileObjectQuery = new ParseQuery<ParseObject>(sql_class_name);

					profileObjectQuery.whereEqualTo("username", ParseUser.getCurrentUser().getUsername());

					profileObjectQuery.findInBackground (
							new FindCallback<ParseObject>() {
								public void done(List<ParseObject> results, ParseException e) {
									if (e == null && results.size() > 0) {
										if(memberStatus == 4 || memberStatus == 6)
										{
											ParseUser.getCurrentUser().getInt("member_status");

											ParseObject obj = results.get(0);

											obj.put("member_status", 2);
											obj.put("join_member", 2);

											obj.saveInBackground();
										}
									}
								}
							}
					);

					AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							setProgressVisible(false);

							finish();
						}
					});
					builder.setTitle("성공");
					builder.setMessage("프로필을 수정하였습니다.");
					AppConfig.getInstance().showDialogSafely(hostActivity, builder);

					// Runs next to the success dialog, not after it; the progress is hidden here
					// and again when the dialog is confirmed just before finish().
					saveProfileObject();
					setProgressVisible(false);
				}
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(View_Setting_UserProfileActivity.this);
					builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							setProgressVisible(false);
						}
					});
					builder.setTitle("에러");
					builder.setMessage("프로필 수정에 실패하였습니다.");
					AppConfig.getInstance().showDialogSafely(hostActivity, builder);

					// The progress is hidden here already, before the error dialog is confirmed,
					// and the exception message is only printed.
					setProgressVisible(false);
					System.out.println(e.getMessage());
				}
			}
		});
			}
		});
	}

	/**
	 * Does nothing until loadProfile has set profileObject. School and smoke are taken from the
	 * form, and the save has no callback, so a failure here is not shown to the user.
	 */
	public void saveProfileObject() {
		if(profileObject != null) {
			final ParseUser currentUser = ParseUser.getCurrentUser();

			profileObject.put("username", currentUser.getUsername());
			profileObject.put("email", currentUser.getEmail());
			profileObject.put("school", schoolEdit.getText().toString());
			profileObject.put("smoke", smokeButton.getText().toString());

			profileObject.saveInBackground();
		}
	}

}
