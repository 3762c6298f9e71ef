package kr.co.sydaren.soyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartupTest extends AppTestCase {
	@Test
	public void firstRunWithoutSavedLoginReachesLoginStart() throws Exception {
		assertNotNull(AppConfig.getInstance().chatTable);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = waitForStarted(main);
		assertEquals(View_LoginStartActivity.class.getName(), next.getComponent().getClassName());
	}
}
