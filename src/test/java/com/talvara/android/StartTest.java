package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void job01_freshDeviceGetsSessionAndCatalogueThenTutorial() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		host.runUntilTop(Tutorial.class, 30000);
		assertTrue(MyApplication.mSessionId.length() > 0);
		assertEquals(10, MyApplication.mArrCategories.size());
	}

	@Test
	public void job01_knownUserGoesToMain() throws Exception {
		AppHost host = new AppHost();
		host.launchAsUser("Gender = Male || Age = 30 || Country = UNITED STATES",
				"1 = 7 || 2 = 6 || 3 = 5 || 4 = 8 || 5 = 7 || 6 = 6 || 7 = 5 || 8 = 4 || 9 = 6 || 10 = 7");
		host.runUntilTop(Main.class, 30000);
		assertNotNull(MyApplication.mUserDict);
	}
}
