/*
 * Collects the second sign-up step. The user picks height, blood type, smoking, a question and
 * city from list dialogs, types a job (and a school when pf_gender is 1), and sets two photos from
 * the gallery or the camera, each cropped square with UCrop. The photo path runs
 * showPhotoSourceDialog, then checkPermissions (and onRequestPermissionsResult when something is
 * missing), then the gallery or camera intent, then onActivityResult, the crop, and
 * setPhotoFromUri; pictureIndex, useGallery and photoUri carry state between these steps. The join
 * button validates every choice and, after confirmation, submitMemberJoin writes the fields to the
 * current ParseUser and starts the chain of save callbacks. Those callbacks reach back into this
 * activity for the photo bytes, the context, showProgress, getCityGroup, the profile saves and the
 * login.
 */
package kr.co.sydaren.soyou;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class View_MemberJoin2Activity extends Activity implements OnClickListener {

	/**
	 * Both are set to this in onCreate; the save callbacks use them to build and show dialogs.
	 */
	Activity activity;
	Context context;
	
	ImageButton backButton;
	ImageButton picture1Button;
	ImageButton picture2Button;
	ImageButton joinButton;
	
	TextView schoolLabel;
	
	Button heightButton;
	Button bloodButton;
	Button wonderButton;
	Button smokeButton;
	Button cityButton;
	Button cityDetailButton;
	
	EditText schoolEdit;
	EditText jobEdit;
	
	LinearLayout schoolLayout;
	
	
	/**
	 * Each flag turns true when its list dialog gets a pick; onClick checks them before allowing
	 * sign-up.
	 */
	boolean heightSelected = false;
	boolean bloodSelected = false;
	boolean wonderSelected = false;
	boolean smokeSelected = false;
	boolean citySelected = false;
	boolean cityDetailSelected = false;
	/**
	 * photo1Set and photo2Set are set by setPhotoFromUri once the cropped image's stream opens,
	 * before decoding.
	 */
	boolean photo1Set = false;
	boolean photo2Set = false;
	
	/**
	 * Remembers whether the user chose the gallery or the camera, so onRequestPermissionsResult
	 * can resume the same action after a permission request.
	 */
	boolean useGallery = true;
	
	/**
	 * Bitmaps shown on the two photo buttons; submitMemberJoin compresses them into photoBytes1
	 * and photoBytes2, which the upload callbacks read.
	 */
	Bitmap photo1;
	Bitmap photo2;
	
	byte[] photoBytes1;
	byte[] photoBytes2;
	
	/**
	 * 1 routes the next cropped image to the first photo; any other value routes it to the second.
	 */
	int pictureIndex = 0;
	/**
	 * Copy of the user's pf_gender; 1 shows the school field and smoke choice and makes the school
	 * required.
	 */
	int gender = 0;
	
	/**
	 * file: path of the last image file created for camera or crop output; it is saved in
	 * onSaveInstanceState because the activity can be destroyed and recreated while the camera app
	 * is in front.
	 */
	String photoUri = "";
	
	/**
	 * Position picked in array_city; getCityDetailArrayRes maps it to the matching detail list.
	 */
	int cityIndex = 0;
	
	/**
	 * All three are checked together, even when only the gallery is used.
	 */
	private String[] permissions = new String[] {
		    Manifest.permission.CAMERA
		   ,Manifest.permission.READ_EXTERNAL_STORAGE
		   ,Manifest.permission.WRITE_EXTERNAL_STORAGE
		};
	/**
	 * Filled by checkPermissions with the entries not granted; onRequestPermissionsResult judges
	 * results only for these.
	 */
	List<String> missingPermissions = null; //거부된 권한

	/**
	 * Set on the UI thread in showProgress; null until the first show.
	 */
	private ProgressDialog progressDialog;

	
	/**
	 * Creates a uniquely named empty JPEG under NOSTest on external storage and records its path
	 * in photoUri. The HHmmss stamp can repeat: two calls at 14:03:07 both use the prefix
	 * nostest_140307_, but createTempFile appends its own digits, so the names differ. Throws
	 * IOException when the file can't be created, and callers then try createCameraImageFile.
	 */
	private File createNostestImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("HHmmss").format(new Date());
        String imagFileName = "nostest_" + timeStamp + "_";
		final File root = new File(Environment.getExternalStorageDirectory() + "/NOSTest/");
		if(!root.exists()){
			root.mkdirs();
		}
		File image = File.createTempFile(imagFileName, ".jpg", root);
		photoUri = "file:" + image.getAbsolutePath();
		return image;
	}
	
	/**
	 * Fallback target in the public DCIM/Camera folder, created if absent; like
	 * createNostestImageFile, it sets photoUri as a side effect.
	 */
	private File createCameraImageFile() throws IOException {
        String imagFileName = "JPEG_" + System.currentTimeMillis() + "_";
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if(!storageDir.exists()) storageDir.mkdirs();
		File image = File.createTempFile(imagFileName, ".jpg", storageDir);
		photoUri = "file:" + image.getAbsolutePath();
		return image;
	}
	
	/**
	 * Opens a chooser for images; on KitKat and later the extra narrows it to JPEG and PNG. The
	 * result arrives in onActivityResult as request 2222.
	 */
	private void startGalleryPick() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String[] mimeTypes = {"image/jpeg", "image/png"};
	        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
		}
        startActivityForResult(Intent.createChooser(intent,"Select Picture"), 2222);
    }
	
	/**
	 * Asks the camera app to write the picture straight into a file prepared here, trying the
	 * NOSTest folder first and DCIM/Camera second; with neither file, only a toast is shown. The
	 * result comes back as request 1111.
	 */
	private void startCamera() {
		Intent galleryIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
        File photoFile = null;
    	try {
    		photoFile = createNostestImageFile();
        } catch (IOException e) {
        	e.printStackTrace();
        }
    	
    	if(photoFile == null) {
    		try {
    			photoFile = createCameraImageFile();
            } catch (IOException e) {
            	e.printStackTrace();
            }
    	}

    	if (photoFile != null) {
    		// This local Uri is what the camera writes to; the photoUri field keeps the file: path
    		// that onActivityResult crops later.
    		Uri photoUri;
    		// From Android N on, file URIs handed to another app are refused, so a content URI
    		// from this app's FileProvider authority is used instead.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
    	        photoUri = FileProvider.getUriForFile(this, "kr.co.sydaren.soyou.fileprovider", photoFile);
		    } else {
		        photoUri = Uri.fromFile(photoFile);
		    }
    		
        	galleryIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        	startActivityForResult(galleryIntent, 1111);
        }else{
        	Toast.makeText(this, "이미지 처리 오류! 다시 시도해주세요. (e94781)", Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * Starts UCrop with a square 5:5 frame and output of at most 280 by 280 pixels; the result
	 * returns as UCrop.REQUEST_CROP.
	 */
	private void startCrop(Uri source, Uri destination) {
        UCrop.of(source, destination)
                .withMaxResultSize(280, 280)
                .withAspectRatio(5f, 5f)
                .start(this);
    }
	
	/**
	 * Reads the cropped image and shows it on the button chosen by pictureIndex: 1 fills the first
	 * photo, any other value the second. Any exception, such as a null uri or a stream that can't
	 * be opened, shows a dialog asking for storage permission.
	 */
	private void setPhotoFromUri(Uri uri) {
		try {
            InputStream is = getContentResolver().openInputStream(uri);
        	
	        if(pictureIndex == 1) {
	        	photo1Set = true;
	        	
	        	photo1 = BitmapFactory.decodeStream(is);
	        	picture1Button.setScaleType(ScaleType.FIT_XY);
	        	picture1Button.setImageBitmap(photo1);
            } else {
	        	photo2Set = true;
	        	
	        	photo2 = BitmapFactory.decodeStream(is);
	        	picture2Button.setScaleType(ScaleType.FIT_XY);
	        	picture2Button.setImageBitmap(photo2);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int arg) {
					di.dismiss();
				}
			});
		    dialog.setTitle("확인");
			dialog.setMessage("사진 가져오기를 실패하였습니다.\n\n( 에러코드 = 58581 )\n\n[설정->애플리케이션->권한] 에서 [저장공간]을 허용해주세요.");
			AppConfig.getInstance().showDialogSafely(activity, dialog);
        }
	}
	
	/**
	 * Shown when a permission stays denied; the neutral button opens this app's system settings
	 * page, named by the package: URI, and the other button only shows a toast.
	 */
	private void showStoragePermissionSettingsDialog() {
        new AlertDialog.Builder(this)
            .setTitle("알림")
            .setMessage("사진을 불러오기 위해서는 저장공간 권한이 필요합니다.\n\n설정화면에서 [권한->저장공간 및 카메라]을 허용해주세요.")
            .setNeutralButton("설정하기", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }
            })
            .setPositiveButton("취소", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(context, "[설정->애플리케이션->권한]에서 [저장공간]을 허용해주세요.", Toast.LENGTH_SHORT).show();
                }
            })
            .setCancelable(false)
            .create()
            .show();
    }

	/**
	 * Hides the keyboard, then logs in again with the password hash stored in LoginInfo_Preferences.
	 * An empty string is passed when none was saved. Called once sign-up succeeds.
	 */
	public void loginWithSavedPassword() {
		// Keyboard hiding sits inside try so that a failure there doesn't stop the login below.
		try {
		    if(activity.getCurrentFocus()!=null) {
				InputMethodManager inputMethodManager =(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
		String strPassword1;
		SharedPreferences autoLogin_preferences1 = getSharedPreferences("LoginInfo_Preferences", Activity.MODE_PRIVATE);
		strPassword1 = autoLogin_preferences1.getString("user_password", "");
		ParseUser.getCurrentUser();
		LoungeSessionController loungeSession = new LoungeSessionController();
		loungeSession.redirectDisabled = true;
		loungeSession.attach(this, context);
		loungeSession.verifyStoreAndLogin(strPassword1);
	}
	
	/**
	 * Called from the confirm dialog after onClick's checks, which require both photos, the height
	 * and the other choices to be set. Shows progress, compresses both bitmaps to JPEG at quality
	 * 95, writes the chosen fields to the current user with member_status 0, and starts the save
	 * chain in FirstPhotoUploadCallback.
	 */
	public void submitMemberJoin() {
		showProgress(true);
		
		ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
		photo1.compress(Bitmap.CompressFormat.JPEG, 95, stream1);
	    photoBytes1 = stream1.toByteArray();
	    if (photoBytes1 == null) {
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int arg) {
					di.dismiss();
				}
			});
		    dialog.setTitle("에러");
		    dialog.setMessage("첫번째 사진등록 실패 (51234)");
		    AppConfig.getInstance().showDialogSafely(activity, dialog);
			showProgress(false);
			return;
	    }
	    
	    ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
		photo2.compress(Bitmap.CompressFormat.JPEG, 95, stream2);
	    photoBytes2 = stream2.toByteArray();
	    if (photoBytes2 == null) {
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int arg) {
					di.dismiss();
				}
			});
		    dialog.setTitle("에러");
		    dialog.setMessage("두번째 사진등록 실패 (54336)");
		    AppConfig.getInstance().showDialogSafely(activity, dialog);
			showProgress(false);
			return;
	    }
	    
	    ParseUser currentUser = ParseUser.getCurrentUser();
	    
	    Integer nMemberStatus = 0;
	    currentUser.put("member_status", nMemberStatus);
	    currentUser.put("pf_job", jobEdit.getText().toString());
	    currentUser.put("pf_blood", bloodButton.getText().toString());
	    currentUser.put("pf_city", cityButton.getText().toString());
	    currentUser.put("pf_city_detail", cityDetailButton.getText().toString());
	    currentUser.put("pf_wonder", wonderButton.getText().toString());
	    // The chosen array_height item must be a plain number; a non-numeric button text would
	    // throw NumberFormatException here.
	    currentUser.put("pf_height", Integer.parseInt(heightButton.getText().toString()));
	    
	    // Photo uploads start only after this user save succeeds; photoBytes1 and photoBytes2 must
	    // stay set, since the callbacks read them later.
	    currentUser.saveInBackground(new FirstPhotoUploadCallback(this));
	}
	
	/**
	 * Writes a profile object with the typed school and the chosen smoking answer. The class name
	 * comes from AppConfig. Used when gender is 1.
	 */
	public void saveProfileWithSchool() {
		ParseUser currentUser = ParseUser.getCurrentUser();
		ParseObject avatarObject = new ParseObject(AppConfig.getInstance().avatarUrl);
		avatarObject.put("username", currentUser.getUsername());
		avatarObject.put("email", currentUser.getEmail());
		avatarObject.put("school", schoolEdit.getText().toString());
		avatarObject.put("smoke", smokeButton.getText().toString());
		
		if(AppConfig.getInstance().isLoading) {
			String strUid = currentUser.getString("uid");
			String strPhone = currentUser.getString("phone");
			
			// uid is copied only while AppConfig's isLoading is true and only when longer than 20
			// characters: a 20-character uid is skipped, a 21-character one is stored.
			if(strUid != null && strUid.length() > 20) {
				avatarObject.put("uid", strUid);
			}
			if(strPhone != null) {
				strPhone.length();
			}
		}
	    
		// Saved in the background with no callback, so its outcome doesn't change the sign-up
		// result.
		avatarObject.saveInBackground();
	}
	
	/**
	 * Same object as saveProfileWithSchool, but with a fixed placeholder for school and smoke;
	 * used when gender is not 1.
	 */
	public void saveProfileWithoutSchool() {
		ParseUser currentUser = ParseUser.getCurrentUser();
		ParseObject avatarObject = new ParseObject(AppConfig.getInstance().avatarUrl);
		avatarObject.put("username", currentUser.getUsername());
		avatarObject.put("email", currentUser.getEmail());
		avatarObject.put("school", "미입력");
		avatarObject.put("smoke", "미입력");
		
		if(AppConfig.getInstance().isLoading) {
			String strUid = currentUser.getString("uid");
			String strPhone = currentUser.getString("phone");
			
			if(strUid != null && strUid.length() > 20) {
				avatarObject.put("uid", strUid);
			}
			if(strPhone != null) {
				strPhone.length();
			}
		}
	    
		avatarObject.saveInBackground();
	}
	
	/**
	 * Collects each listed permission not yet granted into missingPermissions. When some are
	 * missing, it shows a non-cancelable explanation whose button requests them with code 101 and
	 * returns false, so the caller stops and onRequestPermissionsResult resumes the flow;
	 * otherwise it returns true.
	 */
	public boolean checkPermissions(){
		missingPermissions = new ArrayList<>();
		//모든 권한 승인 체크
		for(String permission : permissions) {
			int permissionResult = ContextCompat.checkSelfPermission(this, permission);
		    if(permissionResult != PackageManager.PERMISSION_GRANTED){
		    	missingPermissions.add(permission);
		    }
		}
        
		//권한 허용
		if(!missingPermissions.isEmpty()){
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int arg) {
					di.dismiss();
					ActivityCompat.requestPermissions(activity, missingPermissions.toArray(new String[missingPermissions.size()]), 101);
				}
			});
		    dialog.setTitle("접근 권한 안내");
		    dialog.setMessage("프로필 사진을 업로드하기 위해서는 저장공간 접근 권한 허용이 필요합니다.");
		    dialog.setCancelable(false);
		    AppConfig.getInstance().showDialogSafely(activity, dialog);
		    
			return false;
		}
		
		return true;
	}
	
	/**
	 * For code 101, the result counts as granted only when every permission that was missing came
	 * back granted; entries not in missingPermissions are ignored. An empty grantResults, which
	 * happens when the request is interrupted, counts as denied. A denial opens the settings
	 * dialog once; full success continues with the gallery or the camera, as stored in useGallery.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if(requestCode == 101) {
			int permissionResult = PackageManager.PERMISSION_GRANTED;
			if (grantResults.length > 0) {
			    for(int i = 0; i < permissions.length; i++) {
			    	if (missingPermissions.contains(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
			    		permissionResult = PackageManager.PERMISSION_DENIED;
			    		showStoragePermissionSettingsDialog();
			    		break;
			        }
			    }
			}else{
				permissionResult = PackageManager.PERMISSION_DENIED;
				showStoragePermissionSettingsDialog();
			}
		    if(permissionResult == PackageManager.PERMISSION_GRANTED){
		    	if(useGallery) {
		    		showGalleryRationale();
		    	} else {
		    		startCamera();
		    	}
		    }
		}
	}
	
	/**
	 * Continues the photo flow for the three request codes; any result other than RESULT_OK, such
	 * as a cancel, is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if (resultCode != RESULT_OK) {
            return;
        }
		
		// Used only for the missing-data error; the other branches build their own builder.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		switch (requestCode) {
	        // Gallery pick: the chosen image is cropped into a new file, so the source stays
	        // untouched, and the crop starts only after the user taps through an instruction
	        // dialog.
	        case 2222:
	        	if (data == null) {
	        		dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface di, int arg) {
        					di.dismiss();
        				}
        			});
	    	    	dialog.setCancelable(false);
	    	    	dialog.setMessage("앨범에서 사진 가져오기를 실패하였습니다.\n\n( 에러코드 = 067321 )");
        			AppConfig.getInstance().showDialogSafely(activity, dialog);
        			break;
        		}
	        	final Uri sourceUri = data.getData();
	        	
	        	File destFile = null;
	        	try {
	        		destFile = createNostestImageFile();
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
	        	
	        	if(destFile == null) {
	        		try {
	        			destFile = createCameraImageFile();
		            } catch (IOException e) {
		            	e.printStackTrace();
		            }
	        	}
	        	
	        	if(destFile != null) {
	        		final Uri destUri = Uri.fromFile(destFile);
	        		
	        		dialog = new AlertDialog.Builder(context);
		        	dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int arg) {
							di.dismiss();
							
							startCrop(sourceUri, destUri);
						}
					});
			    	dialog.setCancelable(false);
			    	dialog.setMessage("이제 사진을 알맞게 잘라주시고\n\n우측 상단의 완료 버튼을 눌러주세요.");
		        	AppConfig.getInstance().showDialogSafely(activity, dialog);
	        	} else {
	            	Toast.makeText(this, "이미지 처리 오류! 다시 시도해주세요. (e635412)", Toast.LENGTH_SHORT).show();
	            }
	        	break;
	        // Camera result: the photo is already in the file at photoUri, so the crop reads and
	        // overwrites that same file.
	        case 1111:
	        	dialog = new AlertDialog.Builder(context);
	        	dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface di, int arg) {
    					di.dismiss();
    					
    					// photoUri is read at tap time, after onCreate may have restored it
    					// following recreation.
    					Uri uri = Uri.parse(photoUri);
    					startCrop(uri, uri);
    				}
    			});
		    	dialog.setCancelable(false);
		    	dialog.setMessage("이제 사진을 알맞게 잘라주시고\n\n우측 상단의 완료 버튼을 눌러주세요.");
		    	AppConfig.getInstance().showDialogSafely(activity, dialog);
	        	break;
	        // Cropped output; setPhotoFromUri picks the slot from pictureIndex.
	        case UCrop.REQUEST_CROP:
	        	setPhotoFromUri(UCrop.getOutput(data));
	        	break;
	    }
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoUri", photoUri);
	}
	
	/**
	 * Back asks for confirmation and then ends the whole process, not just this activity.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setPositiveButton("종료하기", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Process.killProcess(Process.myPid());
				}
			})
			.setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		dialog.setTitle("어플종료");
		dialog.setMessage("꽃보다소개팅을 종료 하시겠습니까?");
		AppConfig.getInstance().showDialogSafely(this, dialog);
	}

	/**
	 * Handles the two photo buttons and the join button; the list buttons get their own listeners
	 * in onCreate.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.ctrl_btn_picture1) {
			showPhotoSourceDialog();
			// Setting pictureIndex after showing the dialog is enough, since a picked image
			// arrives only later in onActivityResult.
			pictureIndex = 1;
		} else if (view.getId() == R.id.ctrl_btn_picture2) {
			showPhotoSourceDialog();
			pictureIndex = 2;
		} else if(view.getId() == R.id.ctrl_MemberJoinBtn) {
		    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			String strTitle = "";
		    String strContents = "";
			boolean isFailed = false;
			
			// The smoke choice is optional for gender 1: when unset, the button gets placeholder
			// text, which saveProfileWithSchool later stores.
			if(gender == 1 && !smokeSelected) {
				smokeButton.setText("미입력");
			}
			// Checks run in a fixed order and only the first failure is reported: a one-character
			// job shows the job error even when photos are missing too. length() counts typed
			// characters, so at least 2 are needed.
			if(jobEdit.length() < 2) {
				strTitle = "직업 입력 오류";
			    strContents = "직업을 제대로 입력해주세요.";
			    isFailed = true;
			} else if(gender == 1 && schoolEdit.length() < 2) {
				strTitle = "학교 입력 오류";
			    strContents = "학교를 제대로 입력해주세요.";
			    isFailed = true;
			} else if(!heightSelected) {
				strTitle = "키 선택 오류";
			    strContents = "키를 선택해주세요.";
			    isFailed = true;
			} else if(!bloodSelected) {
				strTitle = "혈액형 선택 오류";
			    strContents = "혈액형을 선택해주세요.";
			    isFailed = true;
			} else if(!citySelected) {
				strTitle = "지역 선택 오류";
			    strContents = "지역을 선택해주세요.";
			    isFailed = true;
			} else if(!cityDetailSelected) {
				strTitle = "상세지역 선택 오류";
			    strContents = "상세지역을 선택해주세요.";
			    isFailed = true;
			} else if(!wonderSelected) {
				strTitle = "상대이성 질문 입력 오류";
			    strContents = "상대 이성에 대한 질문을 선택해주세요.";
			    isFailed = true;
			} else if(!photo1Set) {
				strTitle = "첫번째 사진 오류";
			    strContents = "첫번째 사진을 등록해주세요.";
			    isFailed = true;
			} else if(!photo2Set) {
				strTitle = "두번째 사진 오류";
			    strContents = "두번째 사진을 등록해주세요.";
			    isFailed = true;
			} 
			
			if(isFailed == true) {
				dialog = new AlertDialog.Builder(context);
		        dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int arg) {
						di.dismiss();
					}
				});
			    dialog.setTitle(strTitle);
			    dialog.setMessage(strContents);
			    AppConfig.getInstance().showDialogSafely(activity, dialog);
			    return;
			}
			
			// All checks passed; submitMemberJoin runs only when the user confirms.
			dialog = new AlertDialog.Builder(context);
            dialog.setPositiveButton("가입하기", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int arg) {
					di.dismiss();
					submitMemberJoin();
				}
			}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int arg) {
					di.dismiss();
				}
			});
		    dialog.setTitle("가입확인");
		    dialog.setMessage("꽃보다소개팅에 가입하시겠습니까?");
		    AppConfig.getInstance().showDialogSafely(activity, dialog);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			photoUri = savedInstanceState.getString("photoUri", "");
		}
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view_member_join_main2);
		
		AppConfig.getInstance().applyStatusBarColor(this, Color.rgb(255, 170, 170));

		activity = this;
		context = this;
		
		backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		picture1Button = (ImageButton) findViewById(R.id.ctrl_btn_picture1);
		picture1Button.setOnClickListener(this);
		picture2Button = (ImageButton) findViewById(R.id.ctrl_btn_picture2);
		picture2Button.setOnClickListener(this);
		joinButton = (ImageButton) findViewById(R.id.ctrl_MemberJoinBtn);
		joinButton.setOnClickListener(this);
		
		wonderButton = (Button) findViewById(R.id.ctrl_spinner_btn_Profile_Wonder);
		smokeButton = (Button) findViewById(R.id.ctrl_spinner_btn_Smoke);
		
		schoolEdit = (EditText) findViewById(R.id.ctrl_edit_School);
		schoolLabel = (TextView) findViewById(R.id.ctrl_lb_School);
		jobEdit = (EditText) findViewById(R.id.ctrl_edit_Job);
		
		schoolLayout = (LinearLayout) findViewById(R.id.ctrl_layout_School);

		// Reads pf_gender of the current user, so a logged-in ParseUser must exist when this
		// screen opens; the school and smoke controls are shown only for 1.
		gender = ParseUser.getCurrentUser().getInt("pf_gender");
		
		int nVisibility = View.GONE;
		if (gender == 1) {
			nVisibility = View.VISIBLE;
		}
		
		smokeButton.setVisibility(nVisibility);
		
		schoolEdit.setVisibility(nVisibility);
		schoolLabel.setVisibility(nVisibility);
		
		schoolLayout.setVisibility(nVisibility);
		
		// Each list button below follows one pattern: show items from an array resource, put the
		// pick on the button, set its flag, and hide the soft keyboard after opening the list.
		heightButton = (Button) findViewById(R.id.ctrl_spinner_btn_Height);
		heightButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				Resources resObj = view.getResources();
				final String[] items = resObj.getStringArray(R.array.array_height);
				ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
						items);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("키를 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						heightButton.setText(items[which]);
						dialog.dismiss();
						heightSelected = true;
					}
				});
				
				builder.create().show();
				
				if(activity.getCurrentFocus()!=null) {
					InputMethodManager inputMethodManager =(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    }
			}
		});

		bloodButton = (Button) findViewById(R.id.ctrl_spinner_btn_Blood);
		bloodButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				Resources resObj = view.getResources();
				final String[] items = resObj.getStringArray(R.array.array_blood);
				ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
						items);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("혈액형을 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bloodButton.setText(items[which]);
						dialog.dismiss();
						bloodSelected = true;
					}
				});
				
				builder.create().show();
				
				if(activity.getCurrentFocus()!=null) {
					InputMethodManager inputMethodManager =(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    }
			}
		});
		
		smokeButton = (Button) findViewById(R.id.ctrl_spinner_btn_Smoke);
		smokeButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				Resources resObj = view.getResources();
				final String[] items = resObj.getStringArray(R.array.array_smoke);
				ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
						items);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("흡연여부를 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						smokeButton.setText(items[which]);
						dialog.dismiss();
						smokeSelected = true;
					}
				});
				
				builder.create().show();
				
				if(activity.getCurrentFocus()!=null) {
					InputMethodManager inputMethodManager =(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    }
			}
		});
		
		wonderButton = (Button) findViewById(R.id.ctrl_spinner_btn_Profile_Wonder);
		wonderButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				Resources resObj = view.getResources();
				final String[] items = resObj.getStringArray(R.array.array_pf_wonder);
				ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
						items);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("상대이성에 대한 질문을 선택해주세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						wonderButton.setText(items[which]);
						dialog.dismiss();
						wonderSelected = true;
					}
				});
				
				builder.create().show();
				
				if(activity.getCurrentFocus()!=null) {
					InputMethodManager inputMethodManager =(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    }
			}
		});
		
		cityButton = (Button) findViewById(R.id.ctrl_spinner_btn_City);
		cityButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				Resources resObj = view.getResources();
				final String[] items = resObj.getStringArray(R.array.array_city);
				ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
						items);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("지역을 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cityButton.setText(items[which]);
						// Choosing a city records its position and clears the detail choice, since
						// the detail list depends on the city; changing the city after picking a
						// detail means picking the detail again.
						cityIndex = which;
						dialog.dismiss();
						citySelected = true;
						cityDetailSelected = false;
						cityDetailButton.setText("상세지역 선택");
					}
				});
				
				builder.create().show();
				
				if(activity.getCurrentFocus()!=null) {
					InputMethodManager inputMethodManager =(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    }
			}
		});
		
		cityDetailButton = (Button) findViewById(R.id.ctrl_spinner_btn_CityDetail);
		cityDetailButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Without a city there is no detail list to show, so only a hint dialog appears.
				if(citySelected == false) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(context);
					dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface di, int arg) {
							di.dismiss();
						}
					});
				    dialog.setMessage("먼저 왼쪽의 도시를 선택하세요.");
				    AppConfig.getInstance().showDialogSafely(activity, dialog);
			
					return;
				}
				
				int nCityArray = getCityDetailArrayRes(view);
				
				Resources resObj = view.getResources();
				final String[] items = resObj.getStringArray(nCityArray);
				ArrayAdapter<String> adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
						items);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("상세지역을 선택하세요.").setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cityDetailButton.setText(items[which]);
						dialog.dismiss();
						cityDetailSelected = true;
					}
				});
				
				builder.create().show();
				
				if(activity.getCurrentFocus()!=null) {
					InputMethodManager inputMethodManager =(InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			    }
			}
		});
		
	}
	
	/**
	 * Maps cityIndex 0 to 16 to detail arrays 01 to 17; for example, 3 gives array_city_detail_04,
	 * and any other index falls back to array 01.
	 */
	public final int getCityDetailArrayRes(View view) {
	      int arrayInt =  R.array.array_city_detail_01;
	      if(cityIndex == 0) {
	          arrayInt =  R.array.array_city_detail_01;
	      } else if(cityIndex == 1) {
	          arrayInt =  R.array.array_city_detail_02;
	      } else if(cityIndex == 2) {
	          arrayInt =  R.array.array_city_detail_03;
	      } else if(cityIndex == 3) {
	          arrayInt =  R.array.array_city_detail_04;
	      } else if(cityIndex == 4) {
	          arrayInt =  R.array.array_city_detail_05;
	      } else if(cityIndex == 5) {
	          arrayInt =  R.array.array_city_detail_06;
	      } else if(cityIndex == 6) {
	          arrayInt =  R.array.array_city_detail_07;
	      } else if(cityIndex == 7) {
	          arrayInt =  R.array.array_city_detail_08;
	      } else if(cityIndex == 8) {
	          arrayInt =  R.array.array_city_detail_09;
	      } else if(cityIndex == 9) {
	          arrayInt =  R.array.array_city_detail_10;
	      } else if(cityIndex == 10) {
	          arrayInt =  R.array.array_city_detail_11;
	      } else if(cityIndex == 11) {
	          arrayInt =  R.array.array_city_detail_12;
	      } else if(cityIndex == 12) {
	          arrayInt =  R.array.array_city_detail_13;
	      } else if(cityIndex == 13) {
	          arrayInt =  R.array.array_city_detail_14;
	      } else if(cityIndex == 14) {
	          arrayInt =  R.array.array_city_detail_15;
	      } else if(cityIndex == 15) {
	          arrayInt =  R.array.array_city_detail_16;
	      } else if(cityIndex == 16) {
	          arrayInt =  R.array.array_city_detail_17;
	      }
	      
	      return arrayInt;
	}

	
	/**
	 * Groups a city name by exact string match: 1, 2 or 3 for the names listed below, and 0 for
	 * anything else, including names with extra spaces. For example, 경기도 gives 1 and 부산광역시 gives
	 * 2. strCity must not be null.
	 */
	public int getCityGroup(String strCity) {
		
		if(strCity.equals("경기도") || strCity.equals("인천광역시") || strCity.equals("강원도")) {
			return 1;
		} else if(strCity.equals("부산광역시") || strCity.equals("대구광역시") || strCity.equals("울산광역시") 
				|| strCity.equals("경상북도") || strCity.equals("경상남도") || strCity.equals("제주특별자치도")) {
			
			return 2;
		} else if(strCity.equals("대전광역시") || strCity.equals("충청북도") || strCity.equals("충청남도") 
				|| strCity.equals("광주광역시") || strCity.equals("전라북도") || strCity.equals("전라남도") || strCity.equals("세종특별시")) {
			
			return 3;
		}
		
		return 0;
	}
	
	/*------------------- gallery-----------*/
	
	void showGalleryRationale() {
		// Shows a hint first; the gallery opens only after the button is tapped, since the dialog
		// can't be cancelled.
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    	dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int arg) {
				di.dismiss();
				startGalleryPick();
			}
		});
    	dialog.setCancelable(false);
		dialog.setMessage("왼쪽 상단 버튼을 누르면 모든 앨범이 나타납니다.");
		AppConfig.getInstance().showDialogSafely(activity, dialog);
	}
	

	/**
	 * Offers gallery, camera or cancel; the first two store the choice in useGallery before
	 * checking permissions, so a permission request can resume that same choice. Cancel only
	 * closes the list.
	 */
	void showPhotoSourceDialog() {

		CharSequence dialogList[] = {"앨범에서 가져오기", "사진촬영", "취소"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setItems(dialogList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					useGallery = true;
					if(!checkPermissions()) return;
					showGalleryRationale();
				} else if (item == 1) {
					useGallery = false;
					if(!checkPermissions()) return;
					startCamera();
				}
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	
	/**
	 * Shows a bare ProgressBar dialog or hides the current one. Showing is posted to the UI
	 * thread, so background callbacks can call it, and is skipped while the activity is finishing;
	 * hiding happens only once a dialog has been created.
	 */
	public void showProgress(final boolean show) {
		if (show) {
			if (!isFinishing()) {
				final Context host = this;
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog = (ProgressDialog) ProgressDialog.show(host, null, null);
						if (progressDialog != null)
							progressDialog.setContentView(new ProgressBar(host));
					}
				});
			}
		} else if (progressDialog != null) {
			AppConfig.getInstance().dismissDialogSafely(activity, progressDialog);
		}
	}
}
