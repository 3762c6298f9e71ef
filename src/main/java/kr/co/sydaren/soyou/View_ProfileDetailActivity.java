/*
 * Lets the user edit one of four detail-profile sections, each with five text answers, on the
 * object returned by AppConfig.getInstance().getMatchObject(). The section is chosen by the
 * "iPopupType" extra. onCreate binds the views and sets the section's title and example text.
 * Unless reward mode is on, it then fills the inputs through loadDetails. Tapping OK opens a
 * confirmation dialog, and its positive button calls saveProfile, which joins the inputs, stores
 * them and shows a dialog whose button closes the activity; in reward mode it first updates the
 * current user's heart counters.
 */
package kr.co.sydaren.soyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.StringTokenizer;

public class View_ProfileDetailActivity extends Activity implements View.OnClickListener {
    /**
     * Set to this in onCreate and passed as the host to every showDialogSafely call.
     */
    private Activity    hostActivity;
    ImageButton 		backButton;
    TextView            navigationTitle, titleLabel;
    TextView            descLabel;
    /**
     * Values 1 to 4 map to fields detail_1 to detail_4 and their labels. Any other value,
     * including 0 when the extra is absent, only shows the "오류" title.
     */
    int                 popupType;
    EditText            detailInput1, detailInput2, detailInput3, detailInput4, detailInput5;
    /**
     * Filled only by loadDetails from the split parts; saveProfile reads the EditTexts instead.
     */
    String              detailValue1 = null, detailValue2 = null, detailValue3 = null, detailValue4 = null, detailValue5 = null;
    /**
     * Read from "m_is_give_heart". When true, loading is skipped and saving grants a heart.
     */
    boolean             giveHeart;
    ParseObject         profileObject;
    ImageButton         okButton;

    public void loadDetails()
    {
        String detailInfo = "";
        if( popupType == 1 ) detailInfo = profileObject.getString( "detail_1" );
        else if( popupType == 2 ) detailInfo = profileObject.getString( "detail_2" );
        else if( popupType == 3 ) detailInfo = profileObject.getString( "detail_3" );
        else if( popupType == 4 ) detailInfo = profileObject.getString( "detail_4" );

        // The five answers are stored as one string joined with "|*"
        String[] st = detailInfo.split( "\\|\\*", -1 );
        // split with limit -1 keeps trailing empty parts, and the regex escapes both '|' and '*'.
        // For example, "a|*|*c" gives ["a", "", "c"].
        int cc;
        // Only the first five parts are used. With fewer parts, the remaining inputs keep their
        // layout text. An empty part never overwrites an input, so "a|*|*c" fills inputs 1 and 3
        // and leaves input 2 as it was.
        for( cc = 0; cc < 5 && cc < st.length; cc++ )
        {
            if( cc == 0 )
            {
                detailValue1 = st[cc];
                if( detailValue1!= null && detailValue1.length() > 0 )
                    detailInput1.setText(detailValue1);
            }
            else if( cc == 1 )
            {
                detailValue2 = st[cc];
                if( detailValue2 != null && detailValue2.length() > 0 )
                    detailInput2.setText(detailValue2);
            }
            else if( cc == 2 )
            {
                detailValue3 = st[cc];
                if( detailValue3 != null && detailValue3.length() > 0 )
                    detailInput3.setText(detailValue3);
            }
            else if( cc == 3 )
            {
                detailValue4 = st[cc];
                if( detailValue4 != null && detailValue4.length() > 0 )
                    detailInput4.setText(detailValue4);
            }
            else if( cc == 4 )
            {
                detailValue5 = st[cc];
                if( detailValue5 != null && detailValue5.length() > 0 )
                    detailInput5.setText(detailValue5);
            }
        }
    }

    public void saveProfile()
    {
        // Blocks repeated taps from saving again while this save and its dialog are pending.
        okButton.setEnabled( false );

        String st1 = detailInput1.getText().toString();
        String st2 = detailInput2.getText().toString();
        String st3 = detailInput3.getText().toString();
        String st4 = detailInput4.getText().toString();
        String st5 = detailInput5.getText().toString();

        // Always produces five parts joined by "|*", the format loadDetails splits. For example,
        // inputs "a", "", "c", "", "" become "a|*|*c|*|*".
        String detailInfo = String.format( "%s|*%s|*%s|*%s|*%s", st1, st2, st3, st4, st5 );

        if( popupType == 1 ) profileObject.put( "detail_1", detailInfo );
        else if( popupType == 2 ) profileObject.put( "detail_2", detailInfo );
        else if( popupType == 3 ) profileObject.put( "detail_3", detailInfo );
        else if( popupType == 4 ) profileObject.put( "detail_4", detailInfo );
        // The save runs asynchronously. The dialogs below are shown without waiting for its
        // result.
        profileObject.saveInBackground();

        if( giveHeart == false )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton )
                {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.setCancelable( false );
            builder.setTitle( "변경완료." );
            builder.setMessage("프로필 변경이 완료되었습니다." );
            AppConfig.getInstance().showDialogSafely(hostActivity, builder);
        }
        else
        {
            // The same count is used for the increment and the confirmation message, which reads
            // "하트 1개를 지급하였습니다.".
            int giveHeartValue = 1;
            try {
                // The current user's store_heart goes up by 1 and store_heart_use goes down by 1
                // in one save.
                ParseObject storeInfo = ParseUser.getCurrentUser();
                storeInfo.increment( "store_heart", giveHeartValue );
                storeInfo.increment( "store_heart_use", -1 );
                // save() is synchronous and throws ParseException on failure. In that case the
                // purchase log and the dialog below are skipped.
                storeInfo.save();
                // The product name is the section number plus a suffix; for example, type 3 gives
                // "3번".
                String prodName = String.format( "%d번", popupType );
                AppConfig.getInstance().logPurchaseDelayed( "프로필작성", prodName, -1, 1 );
                String confirmString = String.format( "하트 %d개를 지급하였습니다.", giveHeartValue );

                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton )
                    {
                        dialog.dismiss();
                        finish();
                    }
                });

                builder.setCancelable( false );
                builder.setTitle( "확인" );
                builder.setMessage( confirmString );
                AppConfig.getInstance().showDialogSafely(hostActivity, builder);
            } catch (ParseException e) {
                // On failure only a toast appears. No dialog is shown, so the activity stays open.
                e.printStackTrace();
                Toast.makeText( this, "서버연결 실패", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if( id == R.id.ctrl_btn_ok )
        {
            // Without a profile object there is nothing to save, so no confirmation is shown.
            if( profileObject == null ) return;
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setPositiveButton("변경하기", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton )
                {
                    dialog.dismiss();
                    // saveProfile runs only from the positive button. Cancel just closes the
                    // dialog and leaves the inputs as typed.
                    saveProfile();
                }
            }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton )
                {
                    dialog.dismiss();
                }
            } );

            builder.setTitle("상세 프로필 입력" );
            builder.setMessage(String.format( "상세 프로필을 변경 하시겠습니까?" ) );
            AppConfig.getInstance().showDialogSafely(hostActivity, builder);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or the window feature request fails.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView(R.layout.activity_view_profile_detail);
        AppConfig.applyStatusBarColor(this, Color.rgb(255, 170, 170));

        hostActivity = this;

		backButton = (ImageButton)findViewById(R.id.ctrl_btn_back);
		backButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Read from the AppConfig singleton. The onClick null guard depends on this value.
        profileObject = AppConfig.getInstance().getMatchObject();
        Bundle extra = getIntent().getExtras();
        // A missing "iPopupType" extra yields 0, which falls through to the error title below.
        popupType = extra.getInt("iPopupType");
        giveHeart = extra.getBoolean("m_is_give_heart");
        titleLabel = (TextView)findViewById( R.id.ctrl_lb_title );
        descLabel = (TextView)findViewById( R.id.ctrl_lb_desc );
        detailInput1 = (EditText)findViewById( R.id.ctrl_edit_detail_01 );
        detailInput2 = (EditText)findViewById( R.id.ctrl_edit_detail_02 );
        detailInput3 = (EditText)findViewById( R.id.ctrl_edit_detail_03 );
        detailInput4 = (EditText)findViewById( R.id.ctrl_edit_detail_04 );
        detailInput5 = (EditText)findViewById( R.id.ctrl_edit_detail_05 );

        okButton = (ImageButton)findViewById( R.id.ctrl_btn_ok );
        okButton.setOnClickListener( this );

        navigationTitle = (TextView)findViewById( R.id.ctrl_text_navigation_title );
        if( popupType == 1 ) {
            navigationTitle.setText("성격");
            titleLabel.setText("나는 어떤 성격인가요?");
            String descValue = "예시)\n" +
                    "활발한, 조용한, 수줍은, 엉뚱한, 상냥한, 시크남, 내성적, 신중함, 낮을 많이가려요, 내사람한테 따뜻함, 생기발랄, 예의바름, 잘웃어요, 정직함, 애교있는, 재미있음, 착해서 손해봄";
            descLabel.setText( descValue );
        } else if( popupType == 2 ) {
            navigationTitle.setText("취미");
            titleLabel.setText("나의 취미는 무엇인가요?");
            String descValue = "예시)\n" +
                    "수영, 일식요리, 인스타그램, 여행, 미드보기, 스노우보드, 온라인게임, 사진찍기, 수다떨기, 영화보기, 맛집탐방, 피아노, 음악감상, 댄스 따라하기, 산책하기";
            descLabel.setText( descValue );
        } else if( popupType == 3 ) {
            navigationTitle.setText("이상형");
            titleLabel.setText("내가 좋아하는 이상형은?");
            String descValue = "예시)\n" +
                    "적극적인 사람, 착한 사람, 분위기있는 사람, 자상하신 분, 털털한 사람, 정직한 사람, 배려심 깊은 사랑, 대화가 많은 사람, 첫눈에 반하는 사람, 센스있는사람, 유머있는분, 피부가 좋은사람, 취미가 비슷한 사람, 귀여운 분";
            descLabel.setText( descValue );
        } else if( popupType == 4 ) {
            navigationTitle.setText("매력 포인트");
            titleLabel.setText("나의 매력 포인트는 무엇인가요?");
            String descValue = "예시)\n" +
                    "운동 감각, 솔직해요, 다정해요, 웃음이 많아요, 큰눈, 손이 예뻐요, 섬세행, 다리 미인, 애교가 많아요, 책임감 많은, 경쟁력 있는 경제력, 이야기를 잘들어줌, 무쌍커플, 뇌섹녀, 계획을 잘 세움, 일할때 멋진 남자";
            descLabel.setText( descValue );
        } else {
            navigationTitle.setText( "오류" );
        }

        // In reward mode the inputs start empty instead of showing the stored answers, though
        // saving still overwrites the stored field.
        if( giveHeart == false )
            loadDetails();
	}
}
