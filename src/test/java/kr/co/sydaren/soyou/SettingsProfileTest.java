/*
 * Tests the profile editor and its detail pages against Parse. The form is filled from the user
 * and its rows, edited through spinner picks and typing, then saved to the user, the pool row
 * (class dateKey) and the profile row (class avatarUrl). Photo tests play the result chain by
 * hand: the app starts a gallery or camera request and the test answers it. The app then starts
 * uCrop, and the test runs the crop screen and feeds its result back. Saves finish off the UI
 * thread, so results are polled. Native graphics mode makes bitmaps really encode and decode.
 */
package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;

/** Profile editing (form, photos, profile row) and detail pages. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsProfileTest extends AppTestCase {

	/**
	 * Saves one row in the class with the username and one extra key, blocking so the screen finds
	 * the row when it loads.
	 */
	private static ParseObject row(String className, ParseUser user, String key, Object value) throws Exception {
		ParseObject row = new ParseObject(className);
		row.put("username", user.getUsername());
		row.put(key, value);
		row.save();
		return row;
	}

	/**
	 * Grants are made on the shadow application, so the screen sees them as granted without a
	 * system prompt.
	 */
	private static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** Form filled from the user; each field changed and saved; status 4 -> 2 on user and pool row; school/smoke on the profile row. */
	@Test
	public void profileFormIsFilledAndSaved() throws Exception {
		// Status 4 is expected to drop to 2 after the save, on both the user and the pool row.
		ParseUser user = signUpUser(1, 4);
		user.put("pf_age", 30);
		user.put("pf_height", 175);
		user.put("pf_blood", "A형");
		user.put("pf_city", "서울특별시");
		user.put("pf_city_detail", "강남구");
		user.put("pf_min_age", 25);
		user.put("pf_max_age", 33);
		user.put("pf_job", "회사원");
		user.put("pf_myintro", "안녕하세요 반가워요");
		user.put("pf_wonder", "좋아하는 영화는요");
		user.save();
		AppConfig config = AppConfig.getInstance();
		ParseObject pool = row(config.dateKey, user, "member_status", 4);
		ParseObject profile = row(config.avatarUrl, user, "school", "서울대학교");
		profile.put("smoke", "비흡연");
		profile.save();

		View_Setting_UserProfileActivity a = Robolectric.buildActivity(View_Setting_UserProfileActivity.class).setup().get();
		// The profile row loads after the screen starts, so the test waits for its school before
		// reading any other field.
		waitFor(() -> text(a, R.id.ctrl_edit_School).equals("서울대학교"));
		assertEquals(user.getUsername(), text(a, R.id.ctrl_lb_nickname));
		assertEquals("비흡연", text(a, R.id.ctrl_spinner_btn_Smoke));
		assertEquals("30|175|A형|서울특별시|강남구|25|33|회사원|안녕하세요 반가워요|좋아하는 영화는요",
				String.join("|", text(a, R.id.ctrl_spinner_btn_Age), text(a, R.id.ctrl_spinner_btn_Height),
						text(a, R.id.ctrl_spinner_btn_Blood), text(a, R.id.ctrl_spinner_btn_City),
						text(a, R.id.ctrl_spinner_btn_CityDetail), text(a, R.id.ctrl_spinner_btn_LikeAge_min),
						text(a, R.id.ctrl_spinner_btn_LikeAge_max), text(a, R.id.ctrl_edit_Job),
						text(a, R.id.ctrl_edit_Profile_MyIntro), text(a, R.id.ctrl_edit_Profile_Wonder)));

		// Index 11 becomes age 31 on save, so the age list starts at 20; changing one's own age
		// also clears the preferred minimum.
		pick(a, R.id.ctrl_spinner_btn_Age, 11);
		assertEquals("", text(a, R.id.ctrl_spinner_btn_LikeAge_min));
		// Minimum index 6 saves 26 and maximum index 15 saves 35, so both lists also start at 20;
		// height index 40 saves 180, so that list starts at 140.
		pick(a, R.id.ctrl_spinner_btn_LikeAge_min, 6);
		pick(a, R.id.ctrl_spinner_btn_LikeAge_max, 15);
		pick(a, R.id.ctrl_spinner_btn_Height, 40);
		pick(a, R.id.ctrl_spinner_btn_Blood, 1);
		pick(a, R.id.ctrl_spinner_btn_Smoke, 2);
		// City index 1 saves the second city and clears the detail field, whose options then come
		// from array_city_detail_02; index 0 is the first entry of that array.
		pick(a, R.id.ctrl_spinner_btn_City, 1);
		assertEquals("", text(a, R.id.ctrl_spinner_btn_CityDetail));
		pick(a, R.id.ctrl_spinner_btn_CityDetail, 0);
		String busanFirst = a.getResources().getStringArray(R.array.array_city_detail_02)[0];
		type(a, R.id.ctrl_edit_Job, "디자이너");
		type(a, R.id.ctrl_edit_School, "부산대학교");
		type(a, R.id.ctrl_edit_Profile_MyIntro, "새로 쓴 자기소개");
		type(a, R.id.ctrl_edit_Profile_Wonder, "새로 쓴 질문이에요");

		a.findViewById(R.id.ctrl_btn_save).performClick();
		assertEquals("프로필을 수정하시겠 습니까?", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitForDialog("프로필을 수정하였습니다.");

		ParseUser saved = ParseUser.getQuery().get(user.getObjectId());
		assertEquals("31|26|35|180|B형|부산광역시|" + busanFirst + "|디자이너|새로 쓴 자기소개|새로 쓴 질문이에요|2",
				String.join("|", "" + saved.getInt("pf_age"), "" + saved.getInt("pf_min_age"), "" + saved.getInt("pf_max_age"),
						"" + saved.getInt("pf_height"), saved.getString("pf_blood"), saved.getString("pf_city"),
						saved.getString("pf_city_detail"), saved.getString("pf_job"), saved.getString("pf_myintro"),
						saved.getString("pf_wonder"), "" + saved.getInt("member_status")));
		// The save also stamps change4_time on the user.
		assertNotNull(saved.getDate("change4_time"));
		// join_member and member_status on the pool row both become 2; the poll waits on
		// join_member, then the status is read from the same fetch.
		waitFor(() -> pool.fetch().getInt("join_member") == 2);
		assertEquals(2, pool.getInt("member_status"));
		waitFor(() -> "부산대학교".equals(profile.fetch().getString("school")));
		// Smoke index 2 saved its value onto the profile row, not onto the user.
		assertEquals("흡연", profile.getString("smoke"));

		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	/** Save refuses a short field; preferred-age pickers refuse min > max and a min more than 10 under one's age. */
	@Test
	public void formChecksRefuseBadInput() throws Exception {
		ParseUser user = signUpUser(1, 1);
		user.put("pf_age", 35);
		user.put("pf_min_age", 30);
		user.put("pf_max_age", 40);
		user.save();
		View_Setting_UserProfileActivity a = Robolectric.buildActivity(View_Setting_UserProfileActivity.class).setup().get();
		// One character is too short for the job field, and the save stops at that check.
		type(a, R.id.ctrl_edit_Job, "x");
		a.findViewById(R.id.ctrl_btn_save).performClick();
		assertEquals("직업을 제대로 입력해 주세요.", dialogMessage());

		// Index 0 of the maximum list is 20, below the minimum of 30, so the pick is refused and
		// 40 stays.
		pick(a, R.id.ctrl_spinner_btn_LikeAge_max, 0);
		assertEquals("최대나이가 최소나이보다 같거나 커야 됩니다.", dialogMessage());
		assertEquals("40", text(a, R.id.ctrl_spinner_btn_LikeAge_max));
		// Index 0 of the minimum list is 20, which is 15 under one's age of 35 and so more than
		// the 10 allowed; 30 stays.
		pick(a, R.id.ctrl_spinner_btn_LikeAge_min, 0);
		assertEquals("선택하신 상대 이성의 최소나이가 너무 적습니다.", dialogMessage());
		assertEquals("30", text(a, R.id.ctrl_spinner_btn_LikeAge_min));
	}

	/** Runs the crop screen the app started and hands its result back, as the host would. */
	private static void cropAndReturn(View_Setting_UserProfileActivity a) throws Exception {
		// 69 is uCrop's request code for its crop screen.
		IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(69, crop.requestCode);
		// setup() runs the crop screen through its lifecycle; by then it is expected to have set
		// RESULT_OK with an output file.
		ActivityController<UCropActivity> cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper.get()).getResultCode());
		Intent result = shadowOf(cropper.get()).getResultIntent();
		Bitmap cropped;
		// Decodes the file at uCrop's output Uri to check its size.
		try (java.io.FileInputStream in = new java.io.FileInputStream(((Uri) result.getParcelableExtra("com.yalantis.ucrop.OutputUri")).getPath())) {
			cropped = BitmapFactory.decodeStream(in);
		}
		// A 400 by 300 input comes out 280 by 280, so the crop both squared and scaled it.
		assertEquals(280, cropped.getWidth());
		assertEquals(280, cropped.getHeight());
		// Hands the crop result to the profile screen as if it were returning from uCrop.
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, result);
	}

	private static void writePicture(File file) throws Exception {
		// The picture is non-square and a solid colour, written as JPEG at quality 90 for the
		// pickers to load.
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.MAGENTA);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Photo 1 from the gallery: guide, chooser, crop, upload as imgFile1; status 3 -> 2 on user and pool row. */
	@Test
	public void galleryPhotoIsCroppedAndUploaded() throws Exception {
		// All three permissions are granted up front so that no permission dialog interrupts the
		// flow.
		grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ParseUser user = signUpUser(1, 3);
		ParseObject pool = row(AppConfig.getInstance().dateKey, user, "member_status", 3);
		View_Setting_UserProfileActivity a = Robolectric.buildActivity(View_Setting_UserProfileActivity.class).setup().get();

		// Index 0 of the photo menu is the gallery; the first dialog is confirmed before the album
		// guide appears.
		pick(a, R.id.ctrl_btn_picture1, 0);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("왼쪽 상단 버튼을 누르면 모든 앨범이 나타납니다.", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(2222, gallery.requestCode);
		Intent get = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());

		File picked = new File(a.getCacheDir(), "picked.jpg");
		writePicture(picked);
		// Returns the picked file's Uri as a gallery would.
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue(dialogMessage().startsWith("이제 사진을 알맞게 잘라주시고"));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		cropAndReturn(a);
		waitForDialog("사진이 변경되었습니다.");

		// Status 3 drops to 2 once the photo upload finishes.
		waitFor(() -> ParseUser.getQuery().get(user.getObjectId()).getInt("member_status") == 2);
		ParseUser saved = ParseUser.getQuery().get(user.getObjectId());
		// For photo 1, the uploaded file name ends with the object id followed by _img1.jpg.
		assertTrue(((ParseFile) saved.get("imgFile1")).getName().endsWith(user.getObjectId() + "_img1.jpg"));
		assertNotNull(saved.getDate("change3_time"));
		waitFor(() -> pool.fetch().getInt("join_member") == 2);
		assertEquals(2, pool.getInt("member_status"));
	}

	/** Photo 3 from the camera: the shot written to the file the app named is cropped in place and uploaded as imgFile3. */
	@Test
	public void cameraPhotoIsCroppedAndUploaded() throws Exception {
		grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ParseUser user = signUpUser(2, 1);
		View_Setting_UserProfileActivity a = Robolectric.buildActivity(View_Setting_UserProfileActivity.class).setup().get();

		// Index 1 of the photo menu is the camera.
		pick(a, R.id.ctrl_btn_picture3, 1);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		// 1111 marks the camera request, and EXTRA_OUTPUT names the file the camera must write.
		assertEquals(1111, camera.requestCode);
		assertNotNull(camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
		// Writes the shot to the screen's cameraFileUri, because a camera given EXTRA_OUTPUT
		// returns no image data.
		writePicture(new File(Uri.parse(a.cameraFileUri).getPath()));
		// Null data is passed, as the camera returns; the screen must read the file it named.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		cropAndReturn(a);
		waitForDialog("사진이 변경되었습니다.");
		ParseUser saved = ParseUser.getQuery().get(user.getObjectId());
		assertTrue(((ParseFile) saved.get("imgFile3")).getName().endsWith(user.getObjectId() + "_img3.jpg"));
	}

	/** Missing storage permission: explained, requested, and a denial opens the settings guide. */
	@Test
	public void deniedStoragePermissionOpensSettingsGuide() throws Exception {
		// Only CAMERA is granted, so the storage check fails and the screen explains before
		// asking.
		grant(Manifest.permission.CAMERA);
		signUpUser(1, 1);
		View_Setting_UserProfileActivity a = Robolectric.buildActivity(View_Setting_UserProfileActivity.class).setup().get();
		pick(a, R.id.ctrl_btn_picture2, 0);
		assertEquals("프로필 사진을 업로드하기 위해서는 저장공간 접근 권한 허용이 필요합니다.", dialogMessage());
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
		int[] denied = new int[asked.length];
		java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// The answer is delivered with request code 101 and every entry set to PERMISSION_DENIED,
		// which must lead to the settings guide.
		a.onRequestPermissionsResult(101, asked, denied);
		assertTrue(dialogMessage().startsWith("사진을 불러오기 위해서는 저장공간 권한이 필요합니다."));
	}

	/** Detail 1: the first fill gives a heart and shows on the profile; a later edit loads the answers and gives none. */
	@Test
	public void detailPageSavesAndFirstFillGivesAHeart() throws Exception {
		ParseUser user = signUpUser(2, 1);
		user.put("store_heart", 3);
		user.save();
		// The controller is kept so the screen can later be paused and resumed to reload.
		ActivityController<View_Setting_UserProfileActivity> screen = Robolectric.buildActivity(View_Setting_UserProfileActivity.class).setup();
		View_Setting_UserProfileActivity a = screen.get();
		// No profile row was seeded here; the test waits until the screen holds one with an object
		// id.
		waitFor(() -> a.profileObject != null && a.profileObject.getObjectId() != null);
		assertEquals("미입력", text(a, R.id.ctrl_edit_School));
		// The heart label shows while detail 1 has never been filled.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ctrl_lb_detail_heart_01).getVisibility());

		a.findViewById(R.id.ctrl_edit_detail_01).performClick();
		Intent first = shadowOf(a).getNextStartedActivity();
		assertEquals(1, first.getIntExtra("iPopupType", 0));
		// m_is_give_heart set true marks a first fill that earns a heart.
		assertTrue(first.getBooleanExtra("m_is_give_heart", false));
		View_ProfileDetailActivity d = Robolectric.buildActivity(View_ProfileDetailActivity.class, first).setup().get();
		int[] inputs = {R.id.ctrl_edit_detail_01, R.id.ctrl_edit_detail_02, R.id.ctrl_edit_detail_03, R.id.ctrl_edit_detail_04, R.id.ctrl_edit_detail_05};
		for (int i = 0; i < 5; i++) {
			type(d, inputs[i], "답" + i);
		}
		d.findViewById(R.id.ctrl_btn_ok).performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		// Hearts go from 3 to 4, and store_heart_use is recorded as -1.
		assertEquals("하트 1개를 지급하였습니다.", dialogMessage());
		ParseUser saved = ParseUser.getQuery().get(user.getObjectId());
		assertEquals(4, saved.getInt("store_heart"));
		assertEquals(-1, saved.getInt("store_heart_use"));
		ParseObject row = ParseQuery.getQuery(AppConfig.getInstance().avatarUrl).get(a.profileObject.getObjectId());
		// The five answers are stored in detail_1 joined by "|*", with no separator after the
		// last.
		waitFor(() -> "답0|*답1|*답2|*답3|*답4".equals(row.fetch().getString("detail_1")));
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.isFinishing());

		// Pausing and resuming makes the screen reload; the answers then show joined by ", ", and
		// the heart label turns INVISIBLE.
		screen.pause().resume();
		waitFor(() -> text(a, R.id.ctrl_edit_detail_01).equals("답0, 답1, 답2, 답3, 답4"));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ctrl_lb_detail_heart_01).getVisibility());

		a.findViewById(R.id.ctrl_edit_detail_01).performClick();
		Intent again = shadowOf(a).getNextStartedActivity();
		// A second open no longer offers a heart, and the count stays at 4 after the edit.
		assertFalse(again.getBooleanExtra("m_is_give_heart", true));
		View_ProfileDetailActivity d2 = Robolectric.buildActivity(View_ProfileDetailActivity.class, again).setup().get();
		// The editor loads the earlier answers back into their fields.
		assertEquals("답4", text(d2, R.id.ctrl_edit_detail_05));
		type(d2, R.id.ctrl_edit_detail_05, "바꾼답");
		d2.findViewById(R.id.ctrl_btn_ok).performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("프로필 변경이 완료되었습니다.", dialogMessage());
		waitFor(() -> "답0|*답1|*답2|*답3|*바꾼답".equals(row.fetch().getString("detail_1")));
		assertEquals(4, ParseUser.getQuery().get(user.getObjectId()).getInt("store_heart"));
	}

	/** Detail answers saved with an empty one load back into their own fields. */
	@Test
	public void detailAnswersLoadIntoTheirOwnFields() throws Exception {
		signUpUser(2, 1);
		ActivityController<View_Setting_UserProfileActivity> screen = Robolectric.buildActivity(View_Setting_UserProfileActivity.class).setup();
		View_Setting_UserProfileActivity a = screen.get();
		waitFor(() -> a.profileObject != null && a.profileObject.getObjectId() != null);
		a.findViewById(R.id.ctrl_edit_detail_01).performClick();
		View_ProfileDetailActivity d = Robolectric.buildActivity(View_ProfileDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// The empty second answer leaves an empty piece between two separators in the stored
		// string.
		String[] answers = {"답0", "", "답2", "답3", "답4"};
		int[] inputs = {R.id.ctrl_edit_detail_01, R.id.ctrl_edit_detail_02, R.id.ctrl_edit_detail_03, R.id.ctrl_edit_detail_04, R.id.ctrl_edit_detail_05};
		for (int i = 0; i < 5; i++) {
			type(d, inputs[i], answers[i]);
		}
		d.findViewById(R.id.ctrl_btn_ok).performClick();
		pressDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> "답0|*|*답2|*답3|*답4".equals(a.profileObject.fetch().getString("detail_1")));
		screen.pause().resume();
		waitFor(() -> text(a, R.id.ctrl_edit_detail_01).startsWith("답0"));
		a.findViewById(R.id.ctrl_edit_detail_01).performClick();
		View_ProfileDetailActivity d2 = Robolectric.buildActivity(View_ProfileDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		// Each field, the empty one included, gets back its own answer, so splitting the stored
		// string keeps empty pieces in place.
		for (int i = 0; i < 5; i++) {
			assertEquals(answers[i], text(d2, inputs[i]));
		}
	}
}
