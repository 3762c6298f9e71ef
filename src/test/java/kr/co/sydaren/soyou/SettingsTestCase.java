package kr.co.sydaren.soyou;

import android.app.Activity;
import android.widget.TextView;

/** Helpers of the settings tests. */
public abstract class SettingsTestCase extends AppTestCase {
	protected static void waitForDialog(String part) throws Exception {
		waitFor(() -> dialogMessage() != null && dialogMessage().contains(part));
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}
}
