package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The start when the backend cannot be reached or refuses the session. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartErrorsTest {
	/**
	 * The network between the app and the backend, as the JVM's proxy selector sees every connection:
	 * it records the URLs the app asks for, cuts them while down, and holds back those containing
	 * hold until the condition holds (30 s at most).
	 */
	static class Net extends ProxySelector {
		final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		volatile boolean down;
		volatile String hold;
		volatile Callable<Boolean> until;

		static Net install() {
			Net n = new Net();
			ProxySelector.setDefault(n);
			return n;
		}

		@Override
		public List<Proxy> select(URI uri) {
			if (!"https".equals(uri.getScheme()))
				return Collections.singletonList(Proxy.NO_PROXY);
			String u = uri.toString();
			sent.add(u);
			try {
				for (int i = 0; hold != null && u.contains(hold) && !until.call() && i < 1500; i++)
					Thread.sleep(20);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return Collections.singletonList(down
					? new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("unreachable.invalid", 1))
					: Proxy.NO_PROXY);
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException e) {
		}

		void hold(String part, Callable<Boolean> condition) {
			until = condition;
			hold = part;
		}

		int count(String part) {
			int n = 0;
			synchronized (sent) {
				for (String u : sent)
					n += u.contains(part) ? 1 : 0;
			}
			return n;
		}
	}

	@Rule
	public final AppHost host = new AppHost();
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final ProxySelector systemNet = ProxySelector.getDefault();

	@After
	public void restoreNet() {
		ProxySelector.setDefault(systemNet);
	}

	@Test
	public void unreachableBackendSwapsServersThenAlertRetries() throws Exception {
		Net net = Net.install();
		net.down = true;
		host.launch();
		// A failed request: the screen shows the general error, after one try on each of the three servers.
		TextView retry = alert(R.string.error_internet_general, R.string.retry);
		assertEquals(3, net.count("/sessions/OpenSession"));
		net.down = false;
		retry.performClick();
		host.runUntilTop(Tutorial.class, 30000);
		assertTrue(MyApplication.mSessionId.length() > 0);
	}

	/** Splash's alert with the given text; returns its button, checked to read buttonText. */
	private TextView alert(int text, int buttonText) throws Exception {
		PopupMessage alert = host.runUntilTop(PopupMessage.class, 30000);
		assertEquals(ctx.getString(R.string.app_name), ((TextView) alert.findViewById(R.id.lblTitle)).getText().toString());
		assertEquals(ctx.getString(text), ((TextView) alert.findViewById(R.id.lblText)).getText().toString());
		TextView button = (TextView) alert.findViewById(R.id.btnOk);
		assertEquals(ctx.getString(buttonText), button.getText().toString());
		return button;
	}
}
