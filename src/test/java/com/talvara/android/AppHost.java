package com.talvara.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The app's host: launches it as the launcher does, lets the main looper run, opens every activity the app asks
 * for and hands results back as Android would. Its test, {@link #start()}, is the README's start command; the other
 * tests drive the app through it too, as a rule that ends each test with the app settled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost extends ExternalResource {
	private static class Screen {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
		boolean shot;
	}

	private final List<Screen> mStack = new ArrayList<Screen>();
	/** Intents for other apps (mail, share, store), which this host records and does not open. */
	public final List<Intent> outsideIntents = new ArrayList<Intent>();
	private final File mShotDir = new File("target/screens");
	private long mTopSince;
	public boolean takeScreenshots = false;

	@Test
	public void start() throws Exception {
		takeScreenshots = true;
		launch();
		long last = 0;
		Activity top = null;
		// Runs until the same screen has waited for the user for 10 s (at most 3 minutes).
		for (long t = 0; t < 180000 && (top == null || t - last < 10000); t += 100) {
			run(100);
			if (top != top()) {
				top = top();
				last = t;
			}
		}
	}

	/**
	 * Ends the test once the app has settled: no request of its screens on its way, and every answer handed to
	 * them, so that none lands in the next test of the class.
	 */
	@Override
	protected void after() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		try {
			runUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle(), 60000);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Launches the app on a fresh device: its own ANDROID_ID, so the backend sees a new device. */
	public Activity launch() throws Exception {
		newDevice();
		return relaunch();
	}

	/**
	 * Launches the app on a device whose user has registered before: the backend knows the user (made with
	 * OpenSession and CreateNewuser as CreateProfile sends them) and the app has passed the tutorial and
	 * registration, so Splash goes on to Main.
	 */
	public Activity launchAsUser(String userAttributes, String categoriesRating) throws Exception {
		Context ctx = newDevice();
		String base = Main.GetServerURL(ctx);
		JSONObject session = new JSONObject(HttpHelper.httpGet(base + "/sessions/OpenSession?responseType=json&UDID="
				+ Utils.GetDeviceUDID(ctx) + "&DeviceType=Android&DeviceOS=15&IsFirstRunOnDevice=1&HoursDiffFromUTC=0"
				+ "&ApiVersion=1&Key=" + Utils.CalcOpenSessionKey(), "OpenSession"));
		HttpHelper.httpGet(base + "/Users/CreateNewuser?responseType=json&CurrentSessionId="
				+ session.getJSONObject("Data").getString("SessionId") + "&NickName=&UserAttributes="
				+ Utils.urlEncodeParam(userAttributes) + "&CategoriesRating=" + Utils.urlEncodeParam(categoriesRating)
				+ "&UserSettings=" + Utils.urlEncodeParam("Notify_PostsMessages = On || Notify_Invitations = On"),
				"CreateNewuser");
		Prefs.setBooleanPref(ctx, "kPref_NotFirstTimeOnDevice", true);
		Prefs.setBooleanPref(ctx, "kPref_AlreadyShowedTutorial", true);
		Prefs.setBooleanPref(ctx, "kPref_AlreadyCreatedUser", true);
		return relaunch();
	}

	/** Launches the app as the launcher does, on the current device. */
	public Activity relaunch() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return open(launcher, -1);
	}

	/**
	 * Opens an activity with the given intent, as when the app starts it (requestCode -1: no result), and draws its
	 * first frames. Frames come only as the host's clock moves, a frame's time apart (see {@link #frames()}).
	 */
	@SuppressWarnings("unchecked")
	public Activity open(Intent intent, int requestCode) throws Exception {
		ShadowChoreographer.setPaused(true);
		if (!mStack.isEmpty())
			mStack.get(mStack.size() - 1).controller.pause();
		Screen s = new Screen();
		s.intent = intent;
		s.requestCode = requestCode;
		s.controller = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		mStack.add(s);
		mTopSince = System.currentTimeMillis();
		s.controller.setup();
		frames();
		return s.controller.get();
	}

	private Context newDevice() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-" + UUID.randomUUID());
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", 443)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		return ctx;
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	/** Lets the app run for about ms milliseconds of real and looper time. */
	public void run(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			frames();
			Thread.sleep(20);
			step();
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Draws the frames the app asks for, each a frame's time after the last, up to 3 s of them: an animation ends
	 * within the step that starts it, and a scroll or animation that asks for frames without end cannot hold the step.
	 */
	private static void frames() {
		for (int i = 0; i < 200 && ShadowChoreographer.getNextVsyncTime() != 0; i++)
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
	}

	/** Runs the app until the condition holds; fails after timeoutMs. */
	public void runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out on " + top());
			run(50);
		}
	}

	/** Runs the app until it starts an intent for another app (mail, share, store, browser), and takes it. */
	public Intent runUntilOutsideIntent(long timeoutMs) throws Exception {
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !outsideIntents.isEmpty();
			}
		}, timeoutMs);
		return outsideIntents.remove(0);
	}

	/** Runs the app until the top screen is of the given class, and returns it. */
	public <T extends Activity> T runUntilTop(final Class<T> cls, long timeoutMs) throws Exception {
		runUntil(new Callable<Boolean>() {
			public Boolean call() {
				return cls.isInstance(top());
			}
		}, timeoutMs);
		return cls.cast(top());
	}

	/** Taps the slider where the value lies, as a finger does. */
	public static void tapSlider(SeekBar sb, int value) {
		float x = sb.getPaddingLeft() + (sb.getWidth() - sb.getPaddingLeft() - sb.getPaddingRight()) * value / (float) sb.getMax();
		long t0 = SystemClock.uptimeMillis();
		sb.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, sb.getHeight() / 2f, 0));
		sb.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 80, MotionEvent.ACTION_UP, x, sb.getHeight() / 2f, 0));
	}

	private void step() throws Exception {
		if (mStack.isEmpty())
			return;
		Screen top = mStack.get(mStack.size() - 1);
		if (takeScreenshots && !top.shot && System.currentTimeMillis() - mTopSince > 1500)
			shoot(top);
		ShadowActivity.IntentForResult next = shadowOf(top.controller.get()).getNextStartedActivityForResult();
		if (next != null && next.intent.getComponent() == null)
			outsideIntents.add(next.intent);
		else if (next != null) {
			if (takeScreenshots && !top.shot)
				shoot(top);
			open(next.intent, next.requestCode);
		}
		for (int i = mStack.size() - 1; i >= 0; i--) {
			Screen s = mStack.get(i);
			if (!s.controller.get().isFinishing())
				continue;
			boolean wasTop = i == mStack.size() - 1;
			if (wasTop && takeScreenshots && !s.shot)
				shoot(s);
			mStack.remove(i);
			ShadowActivity shadow = shadowOf(s.controller.get());
			if (wasTop)
				s.controller.pause();
			s.controller.stop().destroy();
			if (s.requestCode >= 0 && i > 0)
				shadowOf(mStack.get(i - 1).controller.get()).callOnActivityResult(s.requestCode,
						shadow.getResultCode(), shadow.getResultIntent());
			if (wasTop && !mStack.isEmpty()) {
				mStack.get(mStack.size() - 1).controller.resume();
				mTopSince = System.currentTimeMillis();
			}
		}
	}

	public void shootTop() throws Exception {
		shoot(mStack.get(mStack.size() - 1));
	}

	private void shoot(Screen s) throws Exception {
		s.shot = true;
		View root = s.controller.get().getWindow().getDecorView();
		if (root.getWidth() == 0)
			return;
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		mShotDir.mkdirs();
		String name = String.format("%02d-%s.png", mShotDir.list().length + 1, s.controller.get().getClass().getSimpleName());
		try (FileOutputStream out = new FileOutputStream(new File(mShotDir, name))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
