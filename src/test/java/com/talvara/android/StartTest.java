package com.talvara.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startOpensSplash() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		assertTrue(host.top() instanceof Splash);
		host.run(3000);
	}
}
