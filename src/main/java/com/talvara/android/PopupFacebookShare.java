/*
 * Runs a popup that takes the user through a Facebook login and share so they can compare their
 * happiness rating with their friends. A screen-state field decides which of two frames is
 * visible. Before login, the Facebook button starts a login whose callbacks fetch the profile,
 * then the friend count, then load stored friend scores from preferences, and then switch to the
 * post-login frame. After login, the same button opens a share dialog; a successful share either
 * ends the popup through an alert or switches to the results frame. A horizontal pager shows one
 * page per stored crowd-rating record, and the popup ends with result code 0 or 1.
 */
package com.talvara.android;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupFacebookShare extends MyActivity
{
	/**
	 * Friend count below which no comparison is shown: with 59 friends both friend fields are set
	 * to 0, and with 60 the stored values are loaded.
	 */
	public static final int MIN_FB_FRIENDS = 60;

	/**
	 * Used both as the result code returned to the caller and as the request code of alerts from
	 * Utils.ShowAlert1, which onActivityResult tells apart from Facebook SDK results.
	 */
	private static final int APP_REQUEST_DO_NOTHING  = 0;
	private static final int APP_REQUEST_GET_OUT	 = 1;

	/**
	 * Values of _mScreenState; UpdateScreenState renders each one, and btnFacebookPressed acts
	 * only in the first two.
	 */
	private static final int SCREEN_STATE_START	 		= 0;
	private static final int SCREEN_STATE_AFTER_FB_LOGIN = 1;
	private static final int SCREEN_STATE_AFTER_FB_SHARE = 2;

	/**
	 * A new one is created on each login attempt and shared by the login callback, the share
	 * callback and onActivityResult; it stays null until the first login starts, which is why
	 * onActivityResult checks it.
	 */
	private CallbackManager mCallbackManager;

	private HorizontalPager g_pagesContainer; 

	private FontableTextView _lblTitle, _lblMyScore, _lblWorldScore, _lblAboveLine, _lblAboveButtons, _lblBelowButtons, _lblWorldTitle;
	private FontableButton _btnNoThanksOrange, _btnNoThanksWhite, _btnFacebook;
	private iOSCircleProgressBar _myProgressBar, _worldProgressBar;
	private RelativeLayout _relPager; 

	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Friend score and percent of friends happier than the user, set by the friends request; a
	 * percent of 0 selects the invite texts and, after sharing, the alert exit.
	 */
	private float _mFacebookHapiness = 0;
	private int _mFacebookPercent = 0;;

	private int _mScreenState = SCREEN_STATE_START;

	/**
	 * Read permissions asked for on each login attempt.
	 */
	List<String> permissionNeeds = Arrays.asList("public_profile", "email", "user_friends", "user_birthday");

	/**
	 * Shows the frame for _mScreenState and fills its texts from _mFacebookPercent and
	 * _mFacebookHapiness, so those fields must be set before the state changes. The start state
	 * shows only frame 1; the two later states share frame 2 and differ in whether the text block
	 * or the pager is visible.
	 */
	private void UpdateScreenState()
	{
		switch (this._mScreenState)
		{
			case SCREEN_STATE_START:
				{
					findViewById(R.id.relFrame2).setVisibility(View.GONE);
					findViewById(R.id.relFrame1).setVisibility(View.VISIBLE);

				}
				break;
			case SCREEN_STATE_AFTER_FB_LOGIN:
				{
					findViewById(R.id.relFrame1).setVisibility(View.GONE);	
					findViewById(R.id.relFrame2).setVisibility(View.VISIBLE);

					findViewById(R.id.sep2).setVisibility(View.GONE);
					findViewById(R.id.linTexts).setVisibility(View.VISIBLE);

					_lblTitle.setText(R.string.compare_index_title2);
					_lblWorldScore.setText(getString(R.string.qq));

					_relPager.setVisibility(View.GONE);

					_lblAboveLine.setVisibility(View.VISIBLE);

					// In this state the left gauge shows the user's own rating, and the right
					// gauge shows the world rating while its label shows the qq string.
					_lblMyScore.setText(NumToText(MyApplication.mMyHappinessRating));
					_myProgressBar.SetCircleWithValue(MyApplication.mMyHappinessRating);

					_worldProgressBar.SetCircleWithValueAndBarColorAndFillColor(MyApplication.mWorldHappinessRating, -13480293, -13480293);

					// A percent of 0 means the friends step found too few friends or no stored
					// percent, so the texts ask for invites; otherwise 35 gives "35% of them are
					// happier than you".
					if (_mFacebookPercent == 0)
					{
						_lblAboveLine.setText("You don't have enough friends to compare to. Please invite more friends to Talvara\u2122");
						_lblAboveButtons.setText("Share to invite more friends:");
					}
					else
					{
						String tt = String.format("%d%% of them are happier than you", _mFacebookPercent);
						_lblAboveLine.setText(tt);

						_lblAboveButtons.setText("To unlock more stats and see the\nhappiness of close friends and family:");
					}

					_lblBelowButtons.setText(R.string.compare_index_below_buttons_title2);

					// The typeface is loaded from assets each time this state is rendered.
					final String FONT_FILE = "fonts/ubuntu-r.ttf";
					Typeface myTypeface = Typeface.createFromAsset(getAssets(), FONT_FILE);

					_lblAboveButtons.setTypeface(myTypeface);
					_lblAboveButtons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
					_lblAboveButtons.setTextColor(Utils.ColorWithRGB(128, 128, 128));

					_btnFacebook.setVisibility(View.VISIBLE);
					_btnFacebook.setText("     Invite more friends");

					_btnNoThanksOrange.setVisibility(View.GONE);
					_btnNoThanksWhite.setVisibility(View.VISIBLE);
					_btnNoThanksWhite.setText(getString(R.string.btn_no_thanks));
				}
				break;
			case SCREEN_STATE_AFTER_FB_SHARE:
				{
					findViewById(R.id.relFrame1).setVisibility(View.GONE);	
					findViewById(R.id.relFrame2).setVisibility(View.VISIBLE);

					findViewById(R.id.linTexts).setVisibility(View.GONE);
					findViewById(R.id.sep2).setVisibility(View.VISIBLE);

					_relPager.setVisibility(View.VISIBLE);
					_lblBelowButtons.setVisibility(View.GONE);

					_lblTitle.setText(R.string.compare_index_title2);

					// After sharing, the right gauge and its label switch from the world rating to
					// the friend score.
					_worldProgressBar.SetCircleWithValueAndBarColorAndFillColor(this._mFacebookHapiness, -13480293, -13480293);
					_lblWorldScore.setText(NumToText(this._mFacebookHapiness));

					_btnFacebook.setVisibility(View.GONE);
					_btnNoThanksWhite.setVisibility(View.GONE);

					_btnNoThanksOrange.setVisibility(View.VISIBLE);
					_btnNoThanksOrange.setText("Talk with them");
				}
				break;
		}
	}

	/**
	 * Formats a rating with one decimal: 7.34 gives "7.3", any value from 10 up gives "10", and
	 * zero or a negative value gives an empty string, so an unset rating shows as a blank label.
	 */
	private String NumToText(float val)
	{
		if (val >= 10)
		{
			return "10";
		}
		if (val <= 0)
		{
			return "";
		}
		
		return String.format("%.01f", val);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Sessions
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When the caller sets autoStartLogin, the first tap is skipped: the login starts as soon
		// as the views are wired.
		boolean autoStartLogin = false;
		Bundle data = getIntent().getExtras();
		if (data != null)
		{
			autoStartLogin = data.getBoolean("autoStartLogin");
		}

		setContentView(R.layout.popup_facebook_share);

		// Frame 1 has its own no-thanks and Facebook buttons; the frame 2 buttons are wired
		// further down and kept in fields because UpdateScreenState toggles them.
		final FontableButton fbtn = (FontableButton)findViewById(R.id.btnNoThanksWhite1);
		fbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Main.PlayButtonClick(PopupFacebookShare.this);
				btnNoThanksPressed();
			}
		});

		final FontableButton fbtn1 = (FontableButton)findViewById(R.id.btnFacebook1);
		fbtn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Main.PlayButtonClick(PopupFacebookShare.this);
				btnFacebookPressed();
			}
		});

		PowerManager pm = (PowerManager) getApplicationContext().getSystemService( Context.POWER_SERVICE );
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the popup is launched. Together with the
		// disabled keyguard below, this lets it show over the lock screen. Both are held while in
		// the foreground: undone in onPause, redone in onResume.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		mWakeLock.acquire();

		KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
		mKeyguardLock.disableKeyguard();

		_lblTitle  				= (FontableTextView)findViewById(R.id.lblTitle);

		_lblAboveLine  			= (FontableTextView)findViewById(R.id.lblAboveLine);

		_relPager  				= (RelativeLayout)findViewById(R.id.relPager);

		_lblAboveButtons  		= (FontableTextView)findViewById(R.id.lblAboveButtons);

		_lblBelowButtons  		= (FontableTextView)findViewById(R.id.lblBelowButtons);

		_lblMyScore  			= (FontableTextView)findViewById(R.id.lblMyScore);
		_lblWorldScore  		= (FontableTextView)findViewById(R.id.lblWorldScore2);

		_myProgressBar  		= (iOSCircleProgressBar)findViewById(R.id.myProgressBar);
		_worldProgressBar  		= (iOSCircleProgressBar)findViewById(R.id.worldProgressBar2);
		_lblWorldTitle			= (FontableTextView)findViewById(R.id.lblWorldTitle2);

		// Save to MyApplication.mMyHappinessRating
		float HappinessRate = Utils.GetFloatFromDict(MyApplication.mUserDict, "HappinessRate");
		// A lookup result of -1 leaves the rating already held in MyApplication unchanged.
		if (HappinessRate != -1)
		{
			MyApplication.mMyHappinessRating = HappinessRate;
		}

		// Load mArrMoleculeCrowdRatings
		Utils.ReadArray(this, MyApplication.mArrMoleculeCrowdRatings, "mArrMoleculeCrowdRatings");

		// Create pages view
		InitPages(true);

		{
			ImageButton btn = (ImageButton)findViewById(R.id.btnPrev);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Main.PlayButtonClick(PopupFacebookShare.this);
					btnPrevPressed();
				}
			});
		}

		{
			ImageButton btn = (ImageButton)findViewById(R.id.btnNext);
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Main.PlayButtonClick(PopupFacebookShare.this);
					btnNextPressed();
				}
			});
		}

		{
			_btnNoThanksOrange = (FontableButton)findViewById(R.id.btnNoThanksOrange);
			_btnNoThanksOrange.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Main.PlayButtonClick(PopupFacebookShare.this);
					btnNoThanksPressed();
				}
			});
		}

		{
			_btnNoThanksWhite = (FontableButton)findViewById(R.id.btnNoThanksWhite);
			_btnNoThanksWhite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Main.PlayButtonClick(PopupFacebookShare.this);
					btnNoThanksPressed();
				}
			});
		}

		{
			_btnFacebook = (FontableButton)findViewById(R.id.btnFacebook);
			_btnFacebook.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Main.PlayButtonClick(PopupFacebookShare.this);
					btnFacebookPressed();
				}
			});
		}

		// Renders the start state, hiding frame 2, before any login can change it.
		UpdateScreenState();

		if (autoStartLogin)
		{
			btnFacebookPressed();	
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		// Undoes what onCreate took. The wake lock is released only if it is still held, because
		// releasing a wake lock that is not held throws.
		if (mKeyguardLock != null)
		{
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
		if (mWakeLock != null)
		{
			if (mWakeLock.isHeld())
				mWakeLock.release();
			mWakeLock = null;
		}
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
	}

	/**
	 * Moves back one page and does nothing on page 0. UpdateButtons is called here as well as from
	 * the scroll listener so the arrows match the target page at once.
	 */
	private void btnPrevPressed()
	{
		int page = g_pagesContainer.getCurrentPage();

		if (page > 0)
		{
			page--;
			g_pagesContainer.setCurrentPageAnimated(page);

			UpdateButtons(page);
		}
	}

	private void btnNextPressed()
	{
		int page = g_pagesContainer.getCurrentPage();

		// With 5 records the last page is 4, so a tap on page 4 does nothing.
		if (page < MyApplication.mArrMoleculeCrowdRatings.size()-1)
		{
			page++;
			g_pagesContainer.setCurrentPageAnimated(page);

			UpdateButtons(page);
		}
	}

	/**
	 * Maps a category code to a colored icon by the position of the first item whose code matches:
	 * position 0 gives icon 01 and position 9 gives icon 10. A match at position 10 or later, or
	 * no match at all, gives 0.
	 */
	private int GetMoleculeItemResIdFromCode(int code)
	{
		int tot = MyApplication.mArrMoleculeItems.size();
		for (int itemIndex = 0; itemIndex < tot; itemIndex++)
		{
			JSONObject rec = MyApplication.mArrMoleculeItems.get(itemIndex);
			if (rec != null)
			{
				int Code = Utils.GetIntFromDict(rec, "code");
				if (Code == code)
				{
					switch (itemIndex)
					{
						case 0:
							return R.drawable.compindex_icon_01_color;
						case 1:
							return R.drawable.compindex_icon_02_color;
						case 2:
							return R.drawable.compindex_icon_03_color;
						case 3:
							return R.drawable.compindex_icon_04_color;
						case 4:
							return R.drawable.compindex_icon_05_color;
						case 5:
							return R.drawable.compindex_icon_06_color;
						case 6:
							return R.drawable.compindex_icon_07_color;
						case 7:
							return R.drawable.compindex_icon_08_color;
						case 8:
							return R.drawable.compindex_icon_09_color;
						case 9:
							return R.drawable.compindex_icon_10_color;
						default:
							return 0;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the position of the first item with the given code, or 0 when none matches, so a
	 * missing code and the first item share index 0.
	 */
	private int GetMoleculeItemIndexFromCode(int code)
	{
		int tot = MyApplication.mArrMoleculeItems.size();
		for (int i = 0; i < tot; i++)
		{
			JSONObject rec = MyApplication.mArrMoleculeItems.get(i);
			if (rec != null)
			{
				int Code = Utils.GetIntFromDict(rec, "code");
				if (Code == code)
				{
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Maps positions 0 to 17 to the eighteen icon views of a page layout; any other position gives
	 * 0.
	 */
	private int GetImgViewIdFromIndex(int index)
	{
		switch (index)
		{
			case 0:
				return R.id.img1;
			case 1:
				return R.id.img2;
			case 2:
				return R.id.img3;
			case 3:
				return R.id.img4;
			case 4:
				return R.id.img5;

			case 5:
				return R.id.img6;
			case 6:
				return R.id.img7;
			case 7:
				return R.id.img8;
			case 8:
				return R.id.img9;
			case 9:
				return R.id.img10;

			case 10:
				return R.id.img11;
			case 11:
				return R.id.img12;
			case 12:
				return R.id.img13;
			case 13:
				return R.id.img14;
			case 14:
				return R.id.img15;

			case 15:
				return R.id.img16;
			case 16:
				return R.id.img17;
			case 17:
				return R.id.img18;

		}
		return 0;
	}

	/**
	 * Rebuilds the pager from scratch with one inflated page per crowd-rating record. Each page
	 * shows the percent of happier users, a teaser with the category name, and eighteen icons.
	 * When bForFacbook is true, the record's percent is replaced by the value stored under
	 * kPref_Facebook_Rating_ plus the item index, which defaults to 0.
	 */
	@SuppressLint("NewApi")
	private void InitPages(boolean bForFacbook)
	{
		g_pagesContainer = (HorizontalPager)findViewById(R.id.pagesContainer);
		g_pagesContainer.removeAllViews();

		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		int tot = MyApplication.mArrMoleculeCrowdRatings.size();
		for (int i = 0; i < tot; i++)
		{
			JSONObject rec = MyApplication.mArrMoleculeCrowdRatings.get(i);

			int PercentOfHappierUsers = Utils.GetIntFromDict(rec, "PercentOfHappierUsers");
			String teaserCategory = Utils.GetStringFromDict(rec, "CategoryName");

			int CategoryCode = Utils.GetIntFromDict(rec, "CategoryCode");
			int resId = GetMoleculeItemResIdFromCode(CategoryCode);

			int index = GetMoleculeItemIndexFromCode(CategoryCode);

			if (bForFacbook)
			{
				String prefKey = String.format("kPref_Facebook_Rating_%d", index);

				PercentOfHappierUsers = Prefs.getIntPref(this, Prefs.GetPrefKey(this, prefKey), 0);
			}

			View myView;

			myView = inflater.inflate(R.layout.compare_index_page, null);

			FontableTextView ftv = (FontableTextView)myView.findViewById(R.id.lblPercent);
			ftv.setText(String.format("%d%%", PercentOfHappierUsers));

			ftv = (FontableTextView)myView.findViewById(R.id.lblTeaserText);
			ftv.setText(String.format(getString(R.string.are_happier_fmt), teaserCategory));

			// We have 18 imgView
			int numColored = (int)(PercentOfHappierUsers * 18.0 / 100.0);
			// numColored is truncated: 45% gives 45 * 18 / 100 = 8.1, so icons 0 to 7 stay opaque
			// and the other ten are dimmed to 0.2, while 100% colors all 18.
			for (int j = 0; j < 18; j++)
			{
				int imgViewId = GetImgViewIdFromIndex(j);

				ImageView iv = (ImageView)myView.findViewById(imgViewId);
				iv.setBackgroundResource(resId);

				float alpha = 1.0f;
				if (j >= numColored)
				{
					alpha = 0.2f;   
				}
				iv.setAlpha(alpha);
			}

			g_pagesContainer.addView(myView);	
		}

		// Swipes do not go through btnPrevPressed or btnNextPressed, so this listener keeps the
		// arrows in step after a swipe.
		g_pagesContainer.addOnScrollListener(new HorizontalPager.OnScrollListener() {

			@Override
			public void onScroll(int scrollX) {
			}

			@Override
			public void onViewScrollFinished(int currentPage) {

				UpdateButtons(currentPage);
			}
		});

		// The pager starts on the first page without animation.
		int page = 0;
		g_pagesContainer.setCurrentPage(page);

		UpdateButtons(page);
	}

	/**
	 * Hides prev on page 0 and next on the last page; with an empty list size()-1 is -1, so both
	 * arrows are hidden on page 0.
	 */
	private void UpdateButtons(int page)
	{
		{
			ImageButton ib = (ImageButton)findViewById(R.id.btnPrev);
			ib.setVisibility(page > 0 ? View.VISIBLE : View.GONE);
		}
		{
			ImageButton ib = (ImageButton)findViewById(R.id.btnNext);
			ib.setVisibility(page >= MyApplication.mArrMoleculeCrowdRatings.size()-1 ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * Ends the popup with result 0, which the caller receives.
	 */
	private void btnNoThanksPressed()
	{
		setResult(APP_REQUEST_DO_NOTHING);
		finish();
	}

	/**
	 * One button drives the whole flow: before login it logs in, and after login it shares. In the
	 * after-share state the button is hidden and a tap would do nothing.
	 */
	private void btnFacebookPressed()
	{
		switch (this._mScreenState)
		{
			case SCREEN_STATE_START:
				TryToLoginToFacebook();	
				break;
			case SCREEN_STATE_AFTER_FB_LOGIN:
				TryToShareOnfacebook();
				break;
		}
	}

	/**
	 * Does nothing when the share dialog cannot show link content. The callback goes on
	 * mCallbackManager, which exists here because this state is reached only from a login attempt
	 * that created it.
	 */
	private void TryToShareOnfacebook()
	{
		// Try to share...
		if (ShareDialog.canShow(ShareLinkContent.class))
		{
			String ur = "http://api.sharehost.example/content/store.aspx";
			String ur2 = "http://api.sharehost.example/content/images/presentation.jpg";

			ShareLinkContent linkContent = new ShareLinkContent.Builder()
			.setContentTitle("Download Talvara\u2122")
			.setContentDescription("Compare yourself to other friends")
			.setContentUrl(Uri.parse(ur))
			.setImageUrl(Uri.parse(ur2))
			.build();

			ShareDialog dlg = new ShareDialog(this);
			dlg.registerCallback(
				mCallbackManager,
				new FacebookCallback<Sharer.Result>()
				{
					@Override
					public void onSuccess(Sharer.Result result)
					{
						Main.MyLog('e', "dbg: ### FACEBOOK Share onSuccess... ###");
						MyApplication.getInstance().SendAnalyticsEvent(PopupFacebookShare.this, "userSharedOnfacebook", false, false, true, true);

						Prefs.setBooleanPref(PopupFacebookShare.this, "kPref_User_Shared_On_FacebookA", true);

						// With no friend comparison, the alert uses request code
						// APP_REQUEST_GET_OUT, so closing it reaches onActivityResult and finishes
						// the popup with result 1; otherwise the results frame is shown.
						if (_mFacebookPercent == 0)
						{
							String msg = PopupFacebookShare.this.getString(R.string.facebook_shared_ok);

							Utils.ShowAlert1(PopupFacebookShare.this, PopupFacebookShare.this.getString(R.string.app_name),  msg, PopupFacebookShare.this.getString(R.string.done), APP_REQUEST_GET_OUT);
						}
						else
						{
							_mScreenState = SCREEN_STATE_AFTER_FB_SHARE;
							UpdateScreenState();
						}
					}

					@Override
					public void onCancel()
					{
						Main.MyLog('e', "dbg: ### FACEBOOK Share onCancel... ###");
					}

					@Override
					public void onError(FacebookException error)
					{
						Main.MyLog('e', "dbg: ### FACEBOOK Share onError... ###");

						// A share error shows the generic error alert, and the popup stays in the
						// post-login state so the user can tap share again.
						ShowFacebookError("Share", error.getMessage());
					}
				}
			);

			dlg.show(linkContent);
		}
	}

	/**
	 * Logging out first clears any current session, so each attempt starts a new login. A new
	 * CallbackManager replaces any earlier one, and the callback is registered before
	 * logInWithReadPermissions starts the flow. On success, two chained requests run: the profile
	 * first, then the friend list.
	 */
	private void TryToLoginToFacebook()
	{
		Main.MyLog('e', "dbg: ### FACEBOOK Login start... ###");

		LoginManager.getInstance().logOut();  
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(
				mCallbackManager,
				new FacebookCallback<LoginResult>()
				{
					@Override
					public void onSuccess(LoginResult loginResults)
					{
						Main.MyLog('e', "dbg: ### FACEBOOK Logged in... ###");

						final AccessToken token = loginResults.getAccessToken();

						GraphRequest request = GraphRequest.newMeRequest(
								token,
								new GraphRequest.GraphJSONObjectCallback()
								{
									@Override
									public void onCompleted(JSONObject json, GraphResponse response)
									{
										if (response.getError() != null) {
											Main.MyLog('e', "dbg: ### FACEBOOK Me error ###");
										} else {
											Main.MyLog('e', "dbg: ### FACEBOOK Me ok ###");
											try {
												String jsonresult = String.valueOf(json);
												Main.MyLog('e', "dbg: ### JSON Result" + jsonresult);

												// Throws JSONException if a required field is missing
												json.getString("email");
												json.getString("id");
												json.getString("first_name");
												json.getString("last_name");

												GraphRequest requestGraph;

												// The friends request runs only after the profile
												// has all four fields; a missing field jumps to the
												// catch below, and the screen stays in its start
												// state.
												requestGraph = GraphRequest.newGraphPathRequest(token, "/me/friends", new GraphRequest.Callback() {

													public void onCompleted(GraphResponse response) {

														if (response.getError() != null) {
															Main.MyLog('e', "dbg: ### FACEBOOK Friends error ###");
														} else {
															Main.MyLog('e', "dbg: ### requestGraph got " + response);

															JSONObject dict;

															try
															{
																dict = response.getJSONObject();
																Main.MyLog('e', "dbg: ### dict got " + dict);

																if (dict != null)
																{
																	// getJSONObject and getInt throw when summary or
																	// total_count is missing, and the empty catch then
																	// leaves the screen state unchanged.
																	JSONObject summary = dict.getJSONObject("summary");
																	if (summary != null)
																	{
																		int total_count = summary.getInt("total_count");
																		Main.MyLog('e', "dbg: ### FACEBOOK Friends got " + total_count + " friends");		

																		// At 60 friends or more the stored values are read.
																		// If the percent is still 0, InitFacebookParams runs
																		// and the values are read again, so a second 0 still
																		// leads to the invite texts.
																		if (total_count < MIN_FB_FRIENDS)
																		{
																			_mFacebookHapiness = 0;
																			_mFacebookPercent = 0;
																		}
																		else
																		{
																			_mFacebookHapiness = Prefs.getFloatPref(PopupFacebookShare.this, Prefs.GetPrefKey(PopupFacebookShare.this, "kPref_Facebook_Happiness"), 0);
																			_mFacebookPercent = Prefs.getIntPref(PopupFacebookShare.this, Prefs.GetPrefKey(PopupFacebookShare.this, "kPref_Facebook_Percent"), 0);
																			if (_mFacebookPercent == 0)
																			{
																				MyApplication.InitFacebookParams(PopupFacebookShare.this);
																				_mFacebookHapiness = Prefs.getFloatPref(PopupFacebookShare.this, Prefs.GetPrefKey(PopupFacebookShare.this, "kPref_Facebook_Happiness"), 0);
																				_mFacebookPercent = Prefs.getIntPref(PopupFacebookShare.this, Prefs.GetPrefKey(PopupFacebookShare.this, "kPref_Facebook_Percent"), 0);
																			}
																		}

																		// The state changes only after both friend fields
																		// are set, because UpdateScreenState reads them.
																		_mScreenState = SCREEN_STATE_AFTER_FB_LOGIN;
																		UpdateScreenState();
																	}
																}
															} catch (JSONException e) {
															}
														}
													}
												});
												requestGraph.executeAsync();

											}
											catch (JSONException e)
											{
												e.printStackTrace();

												Main.MyLog('e', "dbg: ### FACEBOOK Me error " + e.getMessage());
											}
										}
									}
								}
								);
						// The profile request asks for just these four fields, which its callback
						// then requires.
						Bundle parameters = new Bundle();
						parameters.putString("fields", "id,first_name,last_name,email");
						request.setParameters(parameters);
						request.executeAsync();					
					}

					@Override
					public void onCancel()
					{
						Main.MyLog('e', "dbg: ### FACEBOOK Login canceled ###");
					}

					@Override
					public void onError(FacebookException e)
					{
						Main.MyLog('e', "dbg: ### FACEBOOK onError ###");

						ShowFacebookError("Login", e.getMessage());
					}
				}
		);
		LoginManager.getInstance().logInWithReadPermissions(this, permissionNeeds);
	}

	/**
	 * Logs the SDK message but shows the user only the generic error string. The alert uses
	 * request code 0, so closing it leaves the popup open.
	 */
	private void ShowFacebookError(String forFunction, String msg)
	{
		Main.MyLog('e', "dbg: ### FACEBOOK func " + forFunction + " error: " + msg);

		msg = this.getString(R.string.error_occurred);

		Utils.ShowAlert1(this, this.getString(R.string.app_name),  msg, this.getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case APP_REQUEST_DO_NOTHING:
				break;

			// Reached when the alert shown after a share without comparison is closed; the popup
			// passes code 1 on to its caller and finishes.
			case APP_REQUEST_GET_OUT:
				setResult(APP_REQUEST_GET_OUT);
				finish();
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				if (mCallbackManager != null)
				{
					// Request codes 0 and 1 belong to the alerts from Utils.ShowAlert1. Any other
					// code is treated as a Facebook SDK result and passed on, so a cancel or an
					// error also reaches the login or share callbacks.
					mCallbackManager.onActivityResult(requestCode, resultCode, data);
				}
				break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the popup with result 0, the same as the no-thanks buttons; the menu key is
		// consumed here.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			Main.PlayButtonClick(this);
			setResult(APP_REQUEST_DO_NOTHING);
			finish();
		}
		else if( keyCode == KeyEvent.KEYCODE_MENU )
			return true;

		return super.onKeyDown(keyCode, event);
	}
}
