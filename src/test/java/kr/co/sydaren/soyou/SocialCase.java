package kr.co.sydaren.soyou;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.util.List;

/** Helpers of the profile, charm and stop-screen tests. */
public abstract class SocialCase extends AppTestCase {
	/** Signs up a user with the given extra fields (key, value pairs) and saves them. */
	static ParseUser user(int gender, int status, Object... fields) throws ParseException {
		ParseUser u = signUpUser(gender, status);
		for (int i = 0; i < fields.length; i += 2) u.put((String) fields[i], fields[i + 1]);
		u.save();
		return u;
	}

	static List<ParseObject> rows(String cls, String key, Object value) throws ParseException {
		return ParseQuery.getQuery(cls).whereEqualTo(key, value).find();
	}

	/** A small PNG on the server, as the join screens upload into imgFile1..3. */
	static ParseFile photo() throws ParseException {
		Bitmap bm = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		ParseFile f = new ParseFile("p.png", out.toByteArray());
		f.save();
		return f;
	}

	static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
