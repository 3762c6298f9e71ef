/*
 * Shows one of the partner user's three profile photos at full resolution in a zoomable PhotoView.
 * onCreate takes the partner from AppConfig and the "iPhoto_select" extra, maps it to a file key,
 * and fetches that file in the background into the view.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.github.chrisbanes.photoview.PhotoView;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

public class View_ImagePictureActivity extends Activity {

    PhotoView photoView;
    ParseUser user;
    ImageButton backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_view_image_picture);

        AppConfig.applyStatusBarColor(this, Color.rgb(255, 170, 170));

        backButton = (ImageButton) findViewById(R.id.ctrl_btn_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View_ImagePictureActivity.this.onBackPressed();
            }
        });

        // Any exception here, such as an intent with no extras, is swallowed and leaves the
        // picture view empty.
        try {
            user = AppConfig.getInstance().getPartnerUser();

            // 이전 화면에서 어떤 이미지를 보여야 하는 정보를 전달 받음.
            Intent iPopupType = this.getIntent();
            Bundle bPopupType = iPopupType.getExtras();
            int photos = bPopupType.getInt("iPhoto_select");

            photoView = (PhotoView) findViewById(R.id.ctrl_img_picture);

            String imageKey;

            // 1 selects imgFile1 and 2 selects imgFile2. Any other value, including 0 from a
            // missing extra, selects imgFile3.
            if (photos == 1) {
                imageKey = "imgFile1";
            }
            else if (photos == 2) {
                imageKey = "imgFile2";
            }
            else {
                imageKey = "imgFile3";
            }


            if (user != null) {
                ParseFile imageFile;

                imageFile = (ParseFile) user.get(imageKey);

                if (imageFile != null) {

                    imageFile.getDataInBackground(new GetDataCallback() {
                        @Override
                        public void done(byte[] bytes, ParseException e) {
                            if (e == null) {
                                // Decodes at full size rather than sampled, since PhotoView lets
                                // the user zoom into the picture.
                                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                                photoView.setImageBitmap(bmp);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
        }

    }


}
