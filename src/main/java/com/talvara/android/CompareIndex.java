/*
 * Runs the screen that compares the user with others, using swipeable pages of per-category
 * "percent happier" figures next to two happiness circles, one for the user and one for the crowd
 * or Facebook. A small state machine is held in _mScreenState and driven by two buttons. Each
 * handler sets the state first and then calls UpdateScreenState, which repaints every shared
 * label, circle and button for that state and rebuilds the pages when needed. The Facebook path
 * runs login, then a /me request, then a /me/friends request, and the friend count sets the stored
 * happiness values before the screen moves on to sharing. mCallbackManager is created at login and
 * shared by the login callback, the share dialog and onActivityResult.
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
import com.facebook.FacebookSdk;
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

public class CompareIndex extends MyActivity{
	
	/**
	 * Pager holding one inflated page per record of MyApplication.mArrMoleculeCrowdRatings.
	 * InitPages rebuilds it, so page indexes always match list indexes.
	 */
	private HorizontalPager g_pagesContainer;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;

	private FontableTextView _lblTitle;
	private FontableTextView _lblAboveLine;
	private RelativeLayout _relPager;
	private FontableTextView _lblAboveButtons;
	private FontableTextView _lblBelowButtons;
	private FontableTextView _lblWorldScore;
	private FontableTextView _lblMyScore;
	private iOSCircleProgressBar _worldProgressBar;
	private iOSCircleProgressBar _myProgressBar;
	private FontableButton _btnNoThanksOrange;
	private FontableButton _btnNoThanksWhite;
	private FontableButton _btnFacebook;
	private FontableTextView _lblWorldTitle;
	
	/**
	 * Facebook happiness score, read from preferences in onCreate and again after a successful
	 * friends lookup. AFTER_FB_SHARE shows it on the world circle.
	 */
	private float _mFacebookHapiness = 0.0f;
	/**
	 * A value of 0 means there is no Facebook comparison. It picks the texts shown after login and
	 * decides whether a successful share goes to AFTER_FB_SHARE or straight to END.
	 */
	private int _mFacebookPercent = 0;
	
	/**
	 * Friend-count threshold checked after login. Below it, both Facebook values are set to zero.
	 */
	public static final int MIN_FB_FRIENDS = 60;
	
	/**
	 * Current step of the screen. It holds one of the SCREEN_STATE_* values below and is read by
	 * both button handlers and UpdateScreenState.
	 */
	private int _mScreenState = 0;
	
	private static final int SCREEN_STATE_START = 0;
	private static final int SCREEN_STATE_AFTER_FB_LOGIN = 1;
	private static final int SCREEN_STATE_AFTER_FB_SHARE = 2;
	private static final int SCREEN_STATE_END = 3;
	/**
	 * Request code given to Utils.ShowAlert. onActivityResult drops results carrying this code and
	 * does not pass them to the Facebook callback manager.
	 */
	private static final int APP_REQUEST_DO_NOTHING = 0;
	/**
	 * Stays null until TryToLoginToFacebook creates it. Sharing is only offered in AFTER_FB_LOGIN,
	 * which login reaches first, so the share callback registers with a manager that already
	 * exists.
	 */
	private CallbackManager  mCallbackManager ;
	
	
	/**
	 * Read permissions asked for at login. The friends request relies on the granted token to
	 * return a summary with total_count.
	 */
	List<String> permissionNeeds = Arrays.asList(
			"public_profile", "email", "user_friends", "user_birthday");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FacebookSdk.sdkInitialize(this);
		setContentView(R.layout.activity_compare_index);
		MyApplication.getInstance().SetNowInScreen(this,"CompareIndex");
		
		// The screen opens in the END state: crowd pages, the crowd circle and the orange
		// create-profile button.
		_mScreenState = SCREEN_STATE_END;
		
		// Keys go through Prefs.GetPrefKey before being read. Missing values default to 0.0f and
		// 0.
		_mFacebookHapiness = Prefs.getFloatPref(this,Prefs.GetPrefKey(this, "kPref_Facebook_Happiness"),0.0f);
		_mFacebookPercent = Prefs.getIntPref(this,Prefs.GetPrefKey(this, "kPref_Facebook_Percent"),0);
		// When no percent is stored, MyApplication.InitFacebookParams is called. The two fields
		// keep the values already read here.
		if(_mFacebookPercent==0){
			MyApplication.InitFacebookParams(this);

		}
		
		// Builds the pager with crowd percentages. InitPages also resets the pager to page 0 and
		// sets the arrow buttons.
		InitPages(false);
		
		ImageButton btn = (ImageButton)findViewById(R.id.btnBack);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Main.PlayButtonClick(CompareIndex.this);
				btnBackPressed();
			}
		});
		btn = (ImageButton)findViewById(R.id.btnPrev);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Main.PlayButtonClick(CompareIndex.this);
				btnPrevPressed();
			}
		});
		btn = (ImageButton)findViewById(R.id.btnNext);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Main.PlayButtonClick(CompareIndex.this);
				btnNextPressed();
			}
		});
		
		this._btnNoThanksOrange =(FontableButton)findViewById(R.id.btnNoThanksOrange);
		this._btnNoThanksOrange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Main.PlayButtonClick(CompareIndex.this);
				btnNoThanksPressed();
			}
		});
		
		this._btnNoThanksWhite =(FontableButton)findViewById(R.id.btnNoThanksWhite);
		this._btnNoThanksWhite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Main.PlayButtonClick(CompareIndex.this);
				btnNoThanksPressed();
			}
		});
		
		
		this._btnFacebook =(FontableButton)findViewById(R.id.btnFacebook);
		this._btnFacebook.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Main.PlayButtonClick(CompareIndex.this);
				btnFacebookPressed();
			}
		});

		
		// Acquired here and again in onResume. onDestroy releases it, with a held check.
		PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// The wake lock turns the screen on and keeps it on, and the keyguard stays disabled, while
		// this activity is in the foreground; both are undone in onPause and redone in onResume.
		mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		mWakeLock.acquire();
		KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
		mKeyguardLock.disableKeyguard();
		
		
		_lblTitle =(FontableTextView)findViewById(R.id.lblTitle);
		_lblAboveLine =(FontableTextView)findViewById(R.id.lblAboveLine);
		_relPager =  (RelativeLayout)findViewById(R.id.relPager);
		_lblAboveButtons = (FontableTextView)findViewById(R.id.lblAboveButtons);
		_lblBelowButtons = (FontableTextView)findViewById(R.id.lblBelowButtons);
		_lblMyScore =(FontableTextView)findViewById(R.id.lblMyScore);
		_lblWorldScore =(FontableTextView)findViewById(R.id.lblWorldScore);
		_myProgressBar =(iOSCircleProgressBar)findViewById(R.id.myProgressBar);
		_worldProgressBar =(iOSCircleProgressBar)findViewById(R.id.worldProgressBar);
		_lblWorldTitle =(FontableTextView)findViewById(R.id.lblWorldTitle);
		
		
		
		// NumToText caps the label at "10" and blanks it for zero or less, while the circle gets
		// the raw rating.
		_lblMyScore.setText(NumToText(MyApplication.mMyHappinessRating));
		_lblWorldScore.setText(NumToText(MyApplication.mWorldHappinessRating));
		_myProgressBar.SetCircleWithValue(MyApplication.mMyHappinessRating);
		// Both circles are drawn here, and UpdateScreenState redraws the world circle for each
		// state.
		_worldProgressBar.SetCircleWithValueAndBarColorAndFillColor(MyApplication.mWorldHappinessRating, 0xff1d6f7b, 0xffeeeeee);
		
		// Paints the END layout chosen above. This rebuilds the pages once more through
		// InitPages(false).
		UpdateScreenState();
	}
	
	
	@Override
	protected void onDestroy() {
		// The keyguard lock is re-enabled and dropped so the lock screen works again after this
		// activity is gone.
		if(mKeyguardLock!=null){
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
		if(mWakeLock!=null){
			// Releasing a reference-counted wake lock that is not held throws, so release only
			// runs while it is held.
			if(mWakeLock.isHeld()){
				mWakeLock.release();
			}
			mWakeLock = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
	}
	
	@Override
	protected void onPause() {
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
		super.onPause();
	}
	
	private void btnPrevPressed(){
		// Does nothing on the first page. Otherwise it animates one page back and refreshes the
		// arrows for the new index.
		int page = g_pagesContainer.getCurrentPage();
		if(page>0){
			page--;
			g_pagesContainer.setCurrentPageAnimated(page);
			UpdateButtons(page);
		}
	}
	
	private void btnNextPressed(){
		int page = g_pagesContainer.getCurrentPage();
		int tot = MyApplication.mArrMoleculeCrowdRatings.size();
		// tot - 1 is the last page index. With an empty ratings list this is -1, so nothing moves.
		if(page<tot-1){
			page++;
			g_pagesContainer.setCurrentPageAnimated(page);
			UpdateButtons(page);
		}
	}
	
	private void btnBackPressed(){
		Main.MyLog('e',"dbg: ############################");
		Main.MyLog('e',"dbg: ### GOTO CREATE MOLECULE ###");
		Main.MyLog('e',"dbg: ############################");
		// Back always leads to CreateMolecule. finish() takes this activity off the stack, so back
		// cannot return here.
		Intent myIntent = new Intent(CompareIndex.this, CreateMolecule.class);
		CompareIndex.this.startActivity(myIntent);
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key takes the same path as the on-screen back button. The event is
		// then still passed to super.onKeyDown.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			Main.PlayButtonClick(this);
			btnBackPressed();
		}
		// The menu key is consumed by returning true.
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		}
	    return super.onKeyDown(keyCode, event);
	}
	
	
	private void btnNoThanksPressed(){
		// From START, AFTER_FB_LOGIN or AFTER_FB_SHARE the button only jumps to END. In END it
		// opens CreateProfile and finishes. UpdateScreenState runs after every case, even after
		// finish().
		switch(_mScreenState){
		case SCREEN_STATE_START:
			_mScreenState = SCREEN_STATE_END;
			break;
		case SCREEN_STATE_AFTER_FB_LOGIN:
			_mScreenState = SCREEN_STATE_END;
			break;
		case SCREEN_STATE_AFTER_FB_SHARE:
			_mScreenState = SCREEN_STATE_END;
			break;
		case SCREEN_STATE_END:
			// goto create profile
			Main.MyLog('e',"dbg: ############################");
			Main.MyLog('e',"dbg: ### GOTO CREATE PROFILE  ###");
			Main.MyLog('e',"dbg: ############################");
			Intent myIntent = new Intent(CompareIndex.this, CreateProfile.class);
			CompareIndex.this.startActivity(myIntent);
			finish();
			break;
		}
		UpdateScreenState();
	}
	
	private void btnFacebookPressed(){
		// Only START (log in) and AFTER_FB_LOGIN (share) do anything. UpdateScreenState hides the
		// Facebook button in the other two states.
		switch(_mScreenState){
		case SCREEN_STATE_START:
			TryToLoginToFacebook();
			break;
		case SCREEN_STATE_AFTER_FB_LOGIN:
			TryToShareOnfacebook();
			break;
		case SCREEN_STATE_AFTER_FB_SHARE:
			break;
		case SCREEN_STATE_END:
			break;
		}
	}
	
	
	private void TryToShareOnfacebook(){
		// If the share dialog cannot show link content, the method returns without any message or
		// state change.
		if (ShareDialog.canShow(ShareLinkContent.class))
		{
	    		    ShareLinkContent shareLinkContent = new ShareLinkContent.Builder()
	    		            .setContentTitle(("Download Talvara™"))
	    		            .setContentDescription(
	    		                    ("Compare yourself to other friends"))
	    		            .setContentUrl(Uri.parse("http://api.app.example/content/store.aspx"))
	    		            .setImageUrl(Uri.parse("http://api.app.example/content/images/app_presentation.jpg"))
	    		            .build();
	    		
	    		    ShareDialog dlg = new ShareDialog(this);
	    		    // Registering on mCallbackManager lets the share result, delivered through
	    		    // onActivityResult, reach these callbacks.
	    		    dlg.registerCallback(
	    		            mCallbackManager,
	    		            new FacebookCallback<Sharer.Result>() {
								
								@Override
								public void onSuccess(Sharer.Result result) {
									Main.MyLog('e',"dbg: ### FACEBOOK Share onSuccess... ###");
									MyApplication.getInstance().SendAnalyticsEvent(CompareIndex.this, "userSharedOnfacebook", false, false,true, true);
									// This flag is written under its raw key, without
									// Prefs.GetPrefKey, unlike the Facebook keys read elsewhere in
									// this class.
									Prefs.setBooleanPref(
											CompareIndex.this, "kPref_User_Shared_On_FacebookA",
											true);
									// With no Facebook percent there is nothing to compare, so the
									// screen goes to END and shows a "shared" alert. Otherwise it
									// moves to AFTER_FB_SHARE, which shows the Facebook score and
									// ratings.
									if(_mFacebookPercent==0){
										_mScreenState = SCREEN_STATE_END;
										UpdateScreenState();
										Utils.ShowAlert(CompareIndex.this,getString(R.string.app_name), getString(R.string.facebook_shared_ok), getString(R.string.done), APP_REQUEST_DO_NOTHING); 
									}else{
									
										_mScreenState = SCREEN_STATE_AFTER_FB_SHARE;
										UpdateScreenState();
									}
								}
								
								@Override
								public void onCancel() {
									// Cancelling the share leaves the state unchanged, so the
									// Facebook button can be pressed again.
									Main.MyLog('e',"dbg: ### FACEBOOK Share onCancel... ###");
								}
								
								
								@Override
								public void onError(FacebookException error) {
									Main.MyLog('e',"dbg: ### FACEBOOK Share onError... ###");
									ShowFacebookError("Share",error.getMessage());
								}
							});
	    		    dlg.show(shareLinkContent);
	    		} 

		
	}
	
	private void TryToLoginToFacebook(){
		
		Main.MyLog('e',"dbg: ### FACEBOOK Login start... ###");
		// Logging out first ensures logInWithReadPermissions below starts a new login rather than
		// reusing a session.
		LoginManager.getInstance().logOut();
		// A new manager is made on each attempt, replacing any earlier one. onActivityResult and
		// the share dialog then use this instance.
		mCallbackManager = CallbackManager.Factory.create();
		
		LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
				    @Override
				    public void onSuccess(LoginResult loginResults) {
						Main.MyLog('e',"dbg: ### FACEBOOK Logged in... ###");
				        // Code to run when the user has successfully logged in
						
						final AccessToken token = loginResults.getAccessToken();
						
						// Step one of the chain: a /me request with the new token. Only when it
						// succeeds is the friends request made.
						GraphRequest request = GraphRequest.newMeRequest(
								token, new GraphRequest.GraphJSONObjectCallback() {
								    @Override
								    public void onCompleted(JSONObject json, GraphResponse response) {
								    	if (response.getError() != null) {
											Main.MyLog('e',"dbg: ### FACEBOOK Me error ###");
								        } else {
								        	Main.MyLog('e',"dbg: ### FACEBOOK Me ok ###");
								        	try{
								             String jsonresult = String.valueOf(json);
								             Main.MyLog('e',"dbg: ### JSON Result"+jsonresult);
								               // org.json getString throws JSONException when a
								               // field is absent. The catch below then logs it, and
								               // the friends request is never made, so the state
								               // stays START.
								               json.getString("email");
								               json.getString("id");
								               json.getString("first_name");
								               json.getString("last_name");
								        	
								        		/* make the API call */
												GraphRequest requestGraph = GraphRequest.newGraphPathRequest(
													    token,
													    "/me/friends",
													    new GraphRequest.Callback() {
													        @Override
													        public void onCompleted(GraphResponse response) {
													        	if(response.getError()!=null){
													        		Main.MyLog('e',"dbg: ### FACEBOOK Friends error ###");
													        	}else{
													        	Main.MyLog('e',"dbg: ### requestGraph got "+response);
													        	try{
																	// The body can be null. In that case nothing happens
																	// and the screen stays in START.
																	JSONObject dict = response.getJSONObject();
																	
																	Main.MyLog('e',"dbg: ### dict got "+dict);
																	if(dict!=null){
																		// A missing summary or total_count throws
																		// JSONException. That is caught below and also
																		// leaves the state unchanged.
																		JSONObject summary = dict.getJSONObject("summary");
																		if(summary!=null){
																			int total_count = summary.getInt("total_count");
																			Main.MyLog('e',"dbg: ### FACEBOOK Friends got "+ total_count +
																					" friends");
																			/** process the response here: **/
																			if(total_count<MIN_FB_FRIENDS){
																				_mFacebookHapiness = 0.0f;
																				_mFacebookPercent = 0;
																			}else{					
																				_mFacebookHapiness=Prefs.getFloatPref(CompareIndex.this,Prefs.GetPrefKey(CompareIndex.this, "kPref_Facebook_Happiness"),0.0f);
																				_mFacebookPercent=Prefs.getIntPref(CompareIndex.this,Prefs.GetPrefKey(CompareIndex.this, "kPref_Facebook_Percent"),0);
																				if(_mFacebookPercent==0){
																					MyApplication.InitFacebookParams(CompareIndex.this);
																					_mFacebookHapiness=Prefs.getFloatPref(CompareIndex.this,Prefs.GetPrefKey(CompareIndex.this, "kPref_Facebook_Happiness"),0.0f);
																					_mFacebookPercent=Prefs.getIntPref(CompareIndex.this,Prefs.GetPrefKey(CompareIndex.this, "kPref_Facebook_Percent"),0);
																				}
																			}
																			// Both friend-count branches end in AFTER_FB_LOGIN.
																			// Only the stored values differ between them.
																			_mScreenState = SCREEN_STATE_AFTER_FB_LOGIN;
																			UpdateScreenState();
																	
																		}
																  }
																}catch(JSONException e){
													        	}
											        		}
											        	
											        	
													        }
													    });
												// Runs asynchronously, so the state change above
												// happens in this callback, after the /me callback
												// has already returned.
												requestGraph.executeAsync();
								        	}catch(JSONException e){
												e.printStackTrace();
												Main.MyLog('e',"dbg: ### FACEBOOK Me error "+e.getMessage());
											}
								        	
								        }	
									}
								});
				        Bundle parameters = new Bundle();
				        // Limits the /me response to the four fields read in the callback.
				        parameters.putString("fields", "id,first_name,last_name,email");
				        request.setParameters(parameters);
				        request.executeAsync();
				    }
				    @Override
				    public void onCancel() {
						Main.MyLog('e',"dbg: ### FACEBOOK Login canceled ###");
				        // Code to run when the user cancels the login workflow
				    }
				    @Override
				    public void onError(FacebookException e) {
						Main.MyLog('e',"dbg: ### FACEBOOK onError ###");
				        // Code to run when a login occurs error
				    	ShowFacebookError("Login",e.getMessage());
				    }
				});
		// Opens the Facebook login UI. The result comes back through onActivityResult into
		// mCallbackManager, which calls the callback registered above.
		LoginManager.getInstance().logInWithReadPermissions(
				this, 
				permissionNeeds);
		
	}
	
	/**
	 * The user sees only the generic error_occurred text. forFunction and the SDK message go to
	 * the log.
	 */
	private void ShowFacebookError(String forFunction,String msg){
		Main.MyLog('e',"dbg: ### FACEBOOK func "+ forFunction+" error: "+msg);
		Utils.ShowAlert(CompareIndex.this, 
				getString(R.string.app_name), 
				getString(R.string.error_occurred),
				getString(R.string.done), APP_REQUEST_DO_NOTHING);

	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
	    // Results with any other request code go to super and, once login has created it, to the
	    // Facebook callback manager.
	    switch (requestCode) {

	        case APP_REQUEST_DO_NOTHING:
	            // Do nothing
	            break;

	        default:
	        	super.onActivityResult(requestCode, resultCode, data);
	        	if(mCallbackManager != null) {
	        	mCallbackManager.onActivityResult(requestCode, resultCode, data);
	        	}
	            break;
	    }
	}
	
	
	/**
	 * Maps a category code to a colored icon by the position of the matching record in
	 * MyApplication.mArrMoleculeItems. Example: a match at index 2 gives compindex_icon_03_color.
	 * A match at index 10 or later, or no match, gives 0.
	 */
	private int GetMoleculeItemResIdFromCode(int code){
		int res=0;
		int tot = MyApplication.mArrMoleculeItems.size();
		for(int index=0;index<tot;index++){
			JSONObject rec = MyApplication.mArrMoleculeItems.get(index);
			if(rec!=null){
				int Code = Utils.GetIntFromDict(rec, "code");
				if(Code==code){
					switch(index){
					case 0:return R.drawable.compindex_icon_01_color;
					case 1:return R.drawable.compindex_icon_02_color;
					case 2:return R.drawable.compindex_icon_03_color;
					case 3:return R.drawable.compindex_icon_04_color;
					case 4:return R.drawable.compindex_icon_05_color;
					case 5:return R.drawable.compindex_icon_06_color;
					case 6:return R.drawable.compindex_icon_07_color;
					case 7:return R.drawable.compindex_icon_08_color;
					case 8:return R.drawable.compindex_icon_09_color;
					case 9:return R.drawable.compindex_icon_10_color;
					default:return res;
					}
				}
			}
		}
		return res;
	}
	
	
	/**
	 * Returns the position of the first record whose "code" equals the argument. It gives 0 both
	 * for the first record and when nothing matches.
	 */
	private int GetMoleculeItemIndexFromCode(int code){
		int res=0;
		int tot = MyApplication.mArrMoleculeItems.size();
		for(int i=0;i<tot;i++){
			JSONObject rec = MyApplication.mArrMoleculeItems.get(i);
			if(rec!=null){
				int Code = Utils.GetIntFromDict(rec, "code");
				if(Code==code){
					return i;
				}
			}
		}
		return res;
	}
	
	/**
	 * Maps 0..17 to the 18 icon views of the compare_index_page layout. Any other index gives 0.
	 */
	private int GetImgViewIdFromIndex(int index){
		int res = 0;
		switch(index){
		case 0:res = R.id.img1;break;
		case 1:res = R.id.img2;break;
		case 2:res = R.id.img3;break;
		case 3:res = R.id.img4;break;
		case 4:res = R.id.img5;break;
		case 5:res = R.id.img6;break;
		case 6:res = R.id.img7;break;
		case 7:res = R.id.img8;break;
		case 8:res = R.id.img9;break;
		case 9:res = R.id.img10;break;
		case 10:res = R.id.img11;break;
		case 11:res = R.id.img12;break;
		case 12:res = R.id.img13;break;
		case 13:res = R.id.img14;break;
		case 14:res = R.id.img15;break;
		case 15:res = R.id.img16;break;
		case 16:res = R.id.img17;break;
		case 17:res = R.id.img18;break;
		
		}
		return res;
	}
	
	@SuppressLint("NewApi")
	private void InitPages(boolean bForFacbook){
		g_pagesContainer = (HorizontalPager)findViewById(R.id.pagesContainer);
		// Old pages are removed first because UpdateScreenState calls this again when the state
		// changes.
		g_pagesContainer.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		int tot = MyApplication.mArrMoleculeCrowdRatings.size();
		for(int i=0;i<tot;i++){
			JSONObject rec = MyApplication.mArrMoleculeCrowdRatings.get(i);
			
			int PercentOfHappierUsers = Utils.GetIntFromDict(rec, "PercentOfHappierUsers");
			String teaserCategory = Utils.GetStringFromDict(rec, "CategoryName");
			int CategoryCode = Utils.GetIntFromDict(rec, "CategoryCode");
			int resId = GetMoleculeItemResIdFromCode(CategoryCode);
			// The index is the category's position in mArrMoleculeItems, not the page index. It
			// names the Facebook rating key below.
			int index = GetMoleculeItemIndexFromCode(CategoryCode);
			
			if(bForFacbook){
				// Example: a category at item index 3 reads "kPref_Facebook_Rating_3" through
				// GetPrefKey. A missing value shows 0%.
				String prefKey = String.format("kPref_Facebook_Rating_%d", index);
				PercentOfHappierUsers = Prefs.getIntPref(CompareIndex.this,Prefs.GetPrefKey(CompareIndex.this, prefKey),0);
			}	
			
			
			 View myView = inflater.inflate(R.layout.compare_index_page, null);
			 
			 FontableTextView ftv = (FontableTextView)myView.findViewById(R.id.lblPercent);
			 ftv.setText(String.format("%d%%", PercentOfHappierUsers));
			 
			 ftv = (FontableTextView)myView.findViewById(R.id.lblTeaserText);
			 ftv.setText(String.format(getString(R.string.are_happier_fmt),teaserCategory));
			 
			 // Share of the 18 icons drawn at full opacity. Example: 45% gives 18*45/100.0 = 8.1,
			 // so 8 icons. 100% gives all 18 and 0% gives none. The rest are drawn at 0.2 alpha.
			 int numColored = (int)(18*PercentOfHappierUsers/100.0);
			 for(int j=0;j<18;j++){
				 int iv_id = GetImgViewIdFromIndex(j);
				 ImageView iv = (ImageView)myView.findViewById(iv_id);
				 
				 // When the category has no icon, resId is 0, and setBackgroundResource(0) removes
				 // the background.
				 iv.setBackgroundResource(resId);
				 float alpha = j<numColored?1.0f:0.20f;
				 
				 iv.setAlpha(alpha);
			 }
			  
			 
			 
			 g_pagesContainer.addView(myView);
			
			
		}
		
		// When a swipe ends, the arrows are synced to the page the user landed on, just as the
		// Prev/Next buttons do.
		g_pagesContainer.addOnScrollListener(new HorizontalPager.OnScrollListener(){
		    @Override
		    public void onScroll(int scrollX) {
		    
		    }
		    @Override
		    public void onViewScrollFinished(int currentPage) {
		    	UpdateButtons(currentPage);
		    }
		});
		g_pagesContainer.setCurrentPage(0);
		this.UpdateButtons(0);
	}
	
	private void UpdateButtons(int page){
		ImageButton ib = (ImageButton)findViewById(R.id.btnPrev);
		// The arrows hide at the ends. Example: with 3 pages, page 0 hides Prev and page 2 hides
		// Next.
		ib.setVisibility(page>0?View.VISIBLE:View.GONE);
		
		ib = (ImageButton)findViewById(R.id.btnNext);
		ib.setVisibility(page<MyApplication.mArrMoleculeCrowdRatings.size()-1?View.VISIBLE:View.GONE);
	}
	
	private void UpdateScreenState(){
		// Each case sets the title, the world circle and labels, pager or above-line visibility,
		// the two texts around the buttons, and which buttons show. A state change therefore
		// leaves no widget from the previous state behind.
		switch(_mScreenState){
		case SCREEN_STATE_START:
			this._lblTitle.setText(R.string.compare_index_title);
			// Crowd colors: teal bar on a light fill. The same values are used in onCreate and
			// END.
			_worldProgressBar.SetCircleWithValueAndBarColorAndFillColor(MyApplication.mWorldHappinessRating, 0xff1d6f7b, 0xffeeeeee);
			this._lblWorldTitle.setText(getString(R.string.crowd_happiness));
			this._lblWorldScore.setText(NumToText(MyApplication.mWorldHappinessRating));
			_lblWorldTitle.setTextColor(0xff1d6f7b);
			_lblWorldScore.setTextColor(0xff1d6f7b);
			
			this._lblAboveLine.setVisibility(View.GONE);
			this._relPager.setVisibility(View.VISIBLE);
			
			
			this._lblAboveButtons.setText(R.string.compare_index_above_buttons_title);
			this._lblBelowButtons.setText(R.string.compare_index_below_buttons_title);
			
			Typeface myTypeface = Typeface.createFromAsset(getAssets(),
					"fonts/ubuntu-r.ttf");
			this._lblAboveButtons.setTypeface(myTypeface);
			this._lblAboveButtons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			this._lblAboveButtons.setTextColor(Utils.ColorWithRGB(88, 88, 88));
			
			this._btnFacebook.setVisibility(View.VISIBLE);
			this._btnFacebook.setText(getString(R.string.btn_facebook_text1));
			
			this._btnNoThanksOrange.setVisibility(View.GONE);
			this._btnNoThanksWhite.setVisibility(View.VISIBLE);
			this._btnNoThanksWhite.setText(getString(R.string.btn_no_thanks));
			
			break;
		case SCREEN_STATE_AFTER_FB_LOGIN:
			this._lblTitle.setText(R.string.compare_index_title2);
			// The world circle keeps the crowd rating but is drawn solid blue with the score
			// hidden as "??". The Facebook value appears only after a share.
			_worldProgressBar.SetCircleWithValueAndBarColorAndFillColor(MyApplication.mWorldHappinessRating, 0xff324e9b, 0xff324e9b);
			this._lblWorldTitle.setText(getString(R.string.facebook_happiness));
			this._lblWorldScore.setText("??");
			_lblWorldTitle.setTextColor(0xffffffff);
			_lblWorldScore.setTextColor(0xffffffff);
			
			this._relPager.setVisibility(View.GONE);
			this._lblAboveLine.setVisibility(View.VISIBLE);
				
			// With no Facebook percent, fixed texts are shown. Otherwise the percent is formatted
			// into compare_above_line_title2_2.
			if(_mFacebookPercent==0){
				this._lblAboveLine.setText(getString(R.string.compare_above_line_title2_1));
				this._lblAboveButtons.setText(R.string.compare_index_above_buttons_title2_1);
			}else{
				String tt = String.format(getString(R.string.compare_above_line_title2_2),_mFacebookPercent);
				this._lblAboveLine.setText(tt);
				this._lblAboveButtons.setText(R.string.compare_index_above_buttons_title2_2);
			}
			
			this._lblBelowButtons.setText(R.string.compare_index_below_buttons_title2);
			
			myTypeface = Typeface.createFromAsset(getAssets(),
					"fonts/ubuntu-r.ttf");
			this._lblAboveButtons.setTypeface(myTypeface);
			this._lblAboveButtons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			this._lblAboveButtons.setTextColor(Utils.ColorWithRGB(128, 128, 128));
			
			this._btnFacebook.setVisibility(View.VISIBLE);
			this._btnFacebook.setText(getString(R.string.btn_facebook_text2));
			
			this._btnNoThanksOrange.setVisibility(View.GONE);
			this._btnNoThanksWhite.setVisibility(View.VISIBLE);
			this._btnNoThanksWhite.setText(getString(R.string.btn_no_thanks));

			break;
		case SCREEN_STATE_AFTER_FB_SHARE:
			this._lblTitle.setText(R.string.compare_index_title3);
			// Shows the stored Facebook happiness and rebuilds the pages with the per-category
			// Facebook ratings.
			_worldProgressBar.SetCircleWithValueAndBarColorAndFillColor(this._mFacebookHapiness, 0xff324e9b, 0xff324e9b);
			this._lblWorldTitle.setText(getString(R.string.facebook_happiness));
			this._lblWorldScore.setText(NumToText(_mFacebookHapiness));
			_lblWorldTitle.setTextColor(0xffffffff);
			_lblWorldScore.setTextColor(0xffffffff);
			InitPages(true);
			
			this._lblAboveLine.setVisibility(View.GONE);
			this._relPager.setVisibility(View.VISIBLE);
			
			this._lblAboveButtons.setText(R.string.compare_index_above_buttons_title3);
			this._lblBelowButtons.setText(R.string.compare_index_below_buttons_title3);
			myTypeface = Typeface.createFromAsset(getAssets(),
					"fonts/ubuntu-m.ttf");
			this._lblAboveButtons.setTypeface(myTypeface);
			this._lblAboveButtons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			this._lblAboveButtons.setTextColor(Utils.ColorWithRGB(195, 163, 121));
			
			// Only the orange button remains, and its compare-to-others label leads through
			// btnNoThanksPressed to END.
			this._btnFacebook.setVisibility(View.GONE);
			this._btnNoThanksOrange.setVisibility(View.VISIBLE);
			this._btnNoThanksWhite.setVisibility(View.GONE);
			this._btnNoThanksOrange.setText(getString(R.string.btn_compare_to_others));
			break;
		case SCREEN_STATE_END:
			this._lblTitle.setText(R.string.compare_index_title4);
			// Rebuilds the pages with crowd figures, so leaving AFTER_FB_SHARE replaces the
			// Facebook percentages again.
			InitPages(false);
			
			_worldProgressBar.SetCircleWithValueAndBarColorAndFillColor(MyApplication.mWorldHappinessRating, 0xff1d6f7b, 0xffeeeeee);
			this._lblWorldTitle.setText(getString(R.string.crowd_happiness));
			this._lblWorldScore.setText(NumToText(MyApplication.mWorldHappinessRating));
			_lblWorldTitle.setTextColor(0xff1d6f7b);
			_lblWorldScore.setTextColor(0xff1d6f7b);
			
			this._lblAboveLine.setVisibility(View.GONE);
			this._relPager.setVisibility(View.VISIBLE);
			
			this._lblAboveButtons.setText(R.string.compare_index_above_buttons_title4);
			this._lblBelowButtons.setText(R.string.compare_index_below_buttons_title4);
			myTypeface = Typeface.createFromAsset(getAssets(),
					"fonts/ubuntu-m.ttf");
			this._lblAboveButtons.setTypeface(myTypeface);
			this._lblAboveButtons.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
			this._lblAboveButtons.setTextColor(Utils.ColorWithRGB(195, 163, 121));
			
			this._btnFacebook.setVisibility(View.GONE);
			this._btnNoThanksOrange.setVisibility(View.VISIBLE);
			this._btnNoThanksWhite.setVisibility(View.GONE);
			this._btnNoThanksOrange.setText(getString(R.string.btn_create_your_profile));
			break;
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opens in onStart and closes in onStop, following the activity's
		// visible lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	private String NumToText(float val){
		// Values of 10 or more show "10" and values of 0 or less show an empty string. Anything
		// else has one decimal in the default locale, so 6.47 shows "6.5".
		if(val>=10.0f)return "10";
		else if(val<=0.0f)return "";
		else return String.format("%.01f", val);
	}

}
