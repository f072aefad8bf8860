/*
 * Screen that shows a web page whose address and title arrive as intent extras. onCreate sets up
 * the title, the back button and the WebView, then schedules the load for 200 ms later and shows a
 * rotating indicator until the page-finished callback hides it. The static g_szURL carries the
 * address from onCreate to the delayed task. The inner client routes links clicked in the page:
 * mail links go to the app's email helper, known share links go to an external viewer, and all
 * others load in place. Back steps through the web history before closing the screen.
 */
package com.talvara.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.flurry.android.FlurryAgent;

public class webScreen extends MyActivity 
{
	private ImageView mLoginScreenActInd				= null;
	private WebView   mWebView							= null;

	/**
	 * Set from the "url" extra in onCreate and read by the delayed load task; because it is
	 * static, every instance shares one value.
	 */
	public  static String g_szURL;


	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	private void TurnRotatingIndicatorOnOff(boolean bOn)
	{		
		if (bOn)
		{
			// The same rotation resource is set as the image and started as an animation; turning
			// the indicator off clears both so nothing stays visible.
			mLoginScreenActInd.setImageResource( R.anim.xml_rotate_white );
			mLoginScreenActInd.startAnimation(AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white));
		}
		else
		{
			mLoginScreenActInd.clearAnimation();
			mLoginScreenActInd.setImageResource(0);
		}
	}

	private Handler mOpenWebTimerHandler = new Handler();
	/**
	 * Nonzero while a load is pending; it stops StartOpenWebTimer from scheduling twice and is
	 * reset when the task runs.
	 */
	private long    mOpenWebTimerStartTime = 0;
	private Runnable mOpenWebTimerTask = new Runnable() 
	{
		public void run() 
		{		
			if (mOpenWebTimerStartTime != 0) 
			{
				// Dropping any queued copy and clearing the flag before loading lets a later
				// StartOpenWebTimer call schedule a fresh load.
				mOpenWebTimerHandler.removeCallbacks(mOpenWebTimerTask);
				mOpenWebTimerStartTime = 0;
				mWebView.loadUrl(g_szURL);
			}
		}
	};

	private void StartOpenWebTimer()
	{
		// Only one load can be pending at a time, so a second call made before the task runs does
		// nothing.
		if (mOpenWebTimerStartTime==0) {
			mOpenWebTimerStartTime = System.currentTimeMillis();

			// remove pending instances
			mOpenWebTimerHandler.removeCallbacks(mOpenWebTimerTask);

			// put the timer back in the task queue
			mOpenWebTimerHandler.postDelayed(mOpenWebTimerTask, 200);
			TurnRotatingIndicatorOnOff(true);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 from a launched activity closes this screen as well; any other code
		// keeps it open.
		if(resultCode == 1) {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_screen);

		// Cleared first so that an address from an earlier instance is not reused when the intent
		// carries no extras.
		g_szURL = "";
		String szTT = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			g_szURL = extras.getString("url");
			szTT = extras.getString("title");
		}



		FontableTextView textView = (FontableTextView)findViewById(R.id.lblTitle);
		textView.setText(szTT);

		final ImageButton ib = (ImageButton)findViewById(R.id.btnBack);
		ib.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { Main.PlayButtonClick(webScreen.this); btnBackPressed(); }});



		mWebView = (WebView)findViewById(R.id.wv);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new HellomWebViewClient());
		mWebView.setInitialScale(100);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setVerticalScrollBarEnabled(false);

		ScrollView sv = (ScrollView)findViewById(R.id.sv);
		sv.setVerticalScrollBarEnabled(false);

		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setSupportMultipleWindows(false);

		// Touches on the page give the WebView focus if it lacks it; returning false lets the
		// WebView still handle the event as usual.
		mWebView.setOnTouchListener(new View.OnTouchListener() 
		{
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) 
					{
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient() 
		{
			// Page alerts become native dialogs. Returning true marks the alert as handled, and
			// because the dialog cannot be cancelled, the page waits until OK calls
			// result.confirm().
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
			{
				new AlertDialog.Builder(webScreen.this)
				.setTitle("javaScript dialog")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						result.confirm();
					}
				})
				.setCancelable(false)
				.create()
				.show();
				return true;
			};
		});

		mLoginScreenActInd = (ImageView)findViewById(R.id.actInd);

		// Called last, after mLoginScreenActInd has been found, because starting the timer turns
		// the indicator on.
		StartOpenWebTimer();
	}

	private void btnBackPressed()
	{
		// Back first walks the WebView's history; only when no history is left does the screen
		// close as cancelled.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		}
		else
		{
			this.setResult(android.app.Activity.RESULT_CANCELED);
			this.finish();
		}
	}



	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}



	private class HellomWebViewClient extends WebViewClient 
	{
		/**
		 * Returning true at the end means the WebView never loads a link by itself, and each
		 * branch decides where the link goes.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			Main.MyLog('e', String.format("dbg: loading %s", url));
			TurnRotatingIndicatorOnOff(true);

			if (url.startsWith("mailto:"))
			{
				// Dropping the 7 characters of "mailto:" leaves only the address, so "mailto:x"
				// becomes "x".
				String email = url.substring(7);
				Main.StartEmail(webScreen.this, email, null, null);
			}
			else if (url.startsWith("https://www.facebook.com/sharer.php") ||
					url.startsWith("https://plus.google.com/share") ||
					url.startsWith("whatsapp://send") ||
					url.startsWith("https://www.linkedin.com/cws/share") ||
					url.startsWith("https://twitter.com/intent/tweet")
					)
			{
				// Share links open outside the app through an ACTION_VIEW intent instead of
				// loading in this page.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(browserIntent);
			}
			else
			{
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Hides the indicator that StartOpenWebTimer or a followed link turned on.
			TurnRotatingIndicatorOnOff(false);
			mWebView.requestFocusFromTouch();
			Main.MyLog('i', String.format("dbg: loaded %s", url));
		}
	}	
}
