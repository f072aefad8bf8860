/*
 * Lets the user write a short post, choose up to three audience criteria and an optional target
 * component, and send it to the server. The selection lives in static MyApplication fields:
 * parallel criteria key and value lists plus a component dict. SelectProfilesScreen and
 * HappinessComponent, opened for result, edit that state, and UpdateScreen redraws from it on
 * resume and after each result. Sending checks the criteria and the text, first asks for a
 * nickname if the user has none (an UpdateUser request that then retries the send), and finally
 * issues CreateNewPost. Requests run as HttpTask instances tracked in mHttpTasks. Their results
 * are routed by command name, and a busy indicator disables the controls while a request is
 * pending.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewPostScreen extends MyActivity {

	private FontableEditText 	_txtPost;
	private FontableTextView	_lblTitle1,_lblTitle2;
	private FontableButton		_btnProfileCriteria1, _btnProfileCriteria2, _btnProfileCriteria3, _btnComponent;
	private Button _btnAddProfileCriteria, _btnAddComponent;
	
	/**
	 * Created in onCreate and released and nulled in onDestroy; onResume and onPause hand both to
	 * TurnScreenLocksOnOff.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;	

	/**
	 * Read from the text field at send time and used later by ServerCreateNewPost, so a send
	 * retried after a nickname update picks up the current text.
	 */
	private String mPostText;
    /**
     * Request codes that onActivityResult uses to route each child screen's result;
     * APP_REQUEST_DO_NOTHING is passed to alerts whose result needs no handling.
     */
    private static final int APP_REQUEST_SELECT_PROFILES_NEW_POST = 1;
    private static final int APP_REQUEST_HAPPINESS_COMPONENT_FOR_NEW_POST = 2;
    private static final int APP_REQUEST_NICKNAME = 3;
    private static final int APP_REQUEST_DO_NOTHING = 0;
    
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_post);
		
		MyApplication.getInstance().SetNowInScreen(this, "NewPostScreen");
		
		// The shared selection is cleared and persisted only on first creation; when the activity
		// is recreated from saved state, the existing static selection is kept.
		if (savedInstanceState==null) {
			//first entrance to activity
			MyApplication.mNewPost_ProfileCriteriaKeys.clear();
			MyApplication.mNewPost_ProfileCriteriaVals.clear();
			MyApplication.mNewPost_ComponentDict=null;
			Utils.SaveNewPostFilters(this);
		}

		String DefaultPostText="";
		// The optional "defaultRecForNewPost" extra is a JSON string that prefills the text, the
		// criteria and the component.
		Bundle data = getIntent().getExtras();
		if (data != null)	{
			String szRecForDefault = data.getString("defaultRecForNewPost");
			if (szRecForDefault!=null && szRecForDefault.length()>0) {
				try {
					JSONObject recForDefault = new JSONObject(szRecForDefault);
					DefaultPostText=Utils.GetStringFromDict(recForDefault, "DefaultPostText");
					String TargetAttributes=Utils.GetStringFromDict(recForDefault, "TargetAttributes");
					// The attributes use the same format GetTargetAttributes builds: pairs joined
					// by " || ", each written "key = value". For example "Country = FRANCE ||
					// Gender = Female" adds keys [Country, Gender] and values [FRANCE, Female]. A
					// part that does not split into exactly two segments is skipped.
					ArrayList<String> parts= Utils.MySplit(TargetAttributes," || ");
					int tot=parts.size();
					for (int i=0;i<tot;i++) {
						String part=parts.get(i);
						ArrayList<String> segs= Utils.MySplit(part," = ");
						if (segs.size()==2) {
							MyApplication.mNewPost_ProfileCriteriaKeys.add(segs.get(0));
							MyApplication.mNewPost_ProfileCriteriaVals.add(segs.get(1));
						}
					}
					
					// Both -1 (key missing) and 0 mean no component. A type "Page" is stored as
					// "Entity-Page", the prefixed form that UpdateComponent compares against and
					// that ServerCreateNewPost strips again with substring(7).
					int TargetHapinessRateItemCode=Utils.GetIntFromDictWithDef(recForDefault,"TargetHapinessRateItemCode",-1);
					if (TargetHapinessRateItemCode!=-1 && TargetHapinessRateItemCode!=0) {
						String TargetHapinessRateItemName=Utils.GetStringFromDict(recForDefault, "TargetHapinessRateItemName");
						String TargetHapinessRateType=Utils.GetStringFromDict(recForDefault, "TargetHapinessRateType");
						String newType = String.format("Entity-%s", TargetHapinessRateType);
						MyApplication.mNewPost_ComponentDict = new JSONObject();
						MyApplication.mNewPost_ComponentDict.put("Code", TargetHapinessRateItemCode);
						MyApplication.mNewPost_ComponentDict.put("Name", TargetHapinessRateItemName);
						MyApplication.mNewPost_ComponentDict.put("Type", newType);
					}
					
					// Reached only if parsing succeeds; a JSONException stops at that point
					// without a message, keeping any pairs already added.
					Utils.SaveNewPostFilters(this);						
				} catch (JSONException e) {
				}
			}
		}
		
		_txtPost = (FontableEditText)findViewById(R.id.txtEnteredText);
		_txtPost.setText(DefaultPostText);
		// The first filter replaces any inserted chunk containing Hebrew, as judged by
		// Utils.StringHasHebrew, with nothing. The second filter caps the text at 150 characters.
		_txtPost.setFilters(new InputFilter[] { 
				new InputFilter() {
					@Override
					public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) { 
						// A deletion arrives with an empty source; returning it unchanged lets the
						// edit go through.
						if (src.equals("")) { // for backspace
							return src; 
						} 
						if (Utils.StringHasHebrew(NewPostScreen.this,src.toString())) { 
							return ""; 
						} 
						return src;
					} 
				}
				, new InputFilter.LengthFilter(150) 
		});		

		//monitoring keyboard being open or close
		final View activityRootView = findViewById(R.id.activityRoot);
		// When the root view is more than 100 px taller than the activity root, the keyboard is
		// treated as open and the selector area is hidden; otherwise the selector area is shown
		// again.
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
		        if (heightDiff > 100) {
		            // if more than 100 pixels, its probably a keyboard...
		        	findViewById(R.id.relSelectors).setVisibility(View.GONE);
		        } else { 
		        	findViewById(R.id.relSelectors).setVisibility(View.VISIBLE);
		        }
		    }
		});

		
		// Returns result 0 to the caller, the same result the hardware back key gives in
		// onKeyDown.
		ImageButton ib = (ImageButton) findViewById(R.id.btnBack);
		ib.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				Main.PlayButtonClick(NewPostScreen.this);
				setResult(0);
				finish();
			}
		});		

		Button btn = (Button) findViewById(R.id.btnSend);
		btn.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				Main.PlayButtonClick(NewPostScreen.this);
				btnSendPressed(true);
			}
		});		
		
		_lblTitle1 = (FontableTextView)findViewById(R.id.lblTitle1);
		_btnAddProfileCriteria = (Button)findViewById(R.id.btnAddProfileCriteria);
		_btnAddProfileCriteria.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				Main.PlayButtonClick(NewPostScreen.this);
				btnAddProfileCriteriaPressed();
			}
		});		
		// A tap on any of the three criterion chips runs the same add-criteria flow; nothing is
		// removed here, and the selection screen does the editing.
		_btnProfileCriteria1 = (FontableButton)findViewById(R.id.btnProfileCriteria1);
		_btnProfileCriteria1.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				Main.PlayButtonClick(NewPostScreen.this);
				btnProfileCriteria1DeletePressed();
			}
		});		
		_btnProfileCriteria2 = (FontableButton)findViewById(R.id.btnProfileCriteria2);
		_btnProfileCriteria2.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				Main.PlayButtonClick(NewPostScreen.this);
				btnProfileCriteria2DeletePressed();
			}
		});		
		_btnProfileCriteria3 = (FontableButton)findViewById(R.id.btnProfileCriteria3);
		_btnProfileCriteria3.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				Main.PlayButtonClick(NewPostScreen.this);
				btnProfileCriteria3DeletePressed();
			}
		});		
		_lblTitle2 = (FontableTextView)findViewById(R.id.lblTitle2);
		_btnAddComponent = (Button)findViewById(R.id.btnAddComponent);
		_btnAddComponent.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				Main.PlayButtonClick(NewPostScreen.this);
				btnAddComponentPressed();
			}
		});		
		_btnComponent = (FontableButton)findViewById(R.id.btnComponent);
		_btnComponent.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				Main.PlayButtonClick(NewPostScreen.this);
				//deleting component
				btnComponentDeletePressed();
			}
		});		

		// FULL_WAKE_LOCK keeps the screen on, and ACQUIRE_CAUSES_WAKEUP turns it on at the moment
		// of acquiring.
		PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// Acquired here and in onResume, released in onPause; the keyguard disable below is paired with
		// reenableKeyguard the same way.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
				 "TAG");
		mWakeLock.acquire();		
		    
		KeyguardManager keyguardManager = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
		mKeyguardLock.disableKeyguard();							

	}//onCreate
	
	@Override
	protected void onDestroy() {
		// The null checks make a second call harmless. The isHeld check avoids releasing a lock
		// that is not held, which throws for a reference-counted wake lock.
		if (mKeyguardLock!=null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock=null;
		}
			
		if (mWakeLock!=null) {
			if (mWakeLock.isHeld()) mWakeLock.release();
			mWakeLock=null;
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The screen is redrawn from the shared state because a child screen may have changed the
		// criteria or the component while this one was paused.
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
		
		UpdateScreen();
	}

	@Override
	protected void onPause() {
		// Pending requests are dropped before pausing, and the busy indicator is reset so the
		// controls are enabled again on return.
		CancelAllHttpTasks();
		TurnRotatingIndicatorOnOff(false);
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
		super.onPause();
	}

    /**
     * The checks run in order: at least one criterion, then non-empty text, then a nickname. A
     * missing or empty nickname, or ".", counts as unset and opens the alias prompt instead of
     * sending. bFromButton is false on the automatic retry after a nickname update, so the
     * analytics event is logged once per press.
     */
    private void btnSendPressed(boolean bFromButton) {
    	takeKeyboardDown();
		if (bFromButton) {
			MyApplication.getInstance().SendAnalyticsEvent(NewPostScreen.this,"userPressedCreateNewPost",false,false,true,false);
		}
    	if (MyApplication.mNewPost_ProfileCriteriaKeys.size()==0) {
			Utils.ShowAlert(NewPostScreen.this,getString(R.string.define_your_confidants), getString(R.string.no_confidants_defined_error),getString(R.string.done), APP_REQUEST_DO_NOTHING);    			    		
    	} else {
	    	mPostText = _txtPost.getText().toString();
			if (mPostText==null || mPostText.length()==0) {
				Utils.ShowAlert(NewPostScreen.this,getString(R.string.whats_on_your_mind), getString(R.string.no_post_text_error),getString(R.string.done), APP_REQUEST_DO_NOTHING);    			    			
			} else {
				//send this post
				
				String NickName = Utils.GetStringFromDict(MyApplication.mUserDict, "NickName");
				if (NickName==null || NickName.length()==0 || NickName.equalsIgnoreCase(".")) {
					//let the user name his alias
					ShowEnterNicknameDialog();
				} else {				
					// "Everyone" becomes the target level; ServerCreateNewPost sends it only when
					// a component is set.
					ServerCreateNewPost("Everyone");
				}
			}
    	}
	}

    private void ShowEnterNicknameDialog() {
    	String title=getString(R.string.name_your_alias);
    	String subtitle=getString(R.string.please_enter_alias);
    	String szDefText=getString(R.string.enter_name_here);
    	// The entered text comes back under APP_REQUEST_NICKNAME and is handled by
    	// HandleGetNickNameResult.
    	Utils.ShowGetText(NewPostScreen.this,title,subtitle,szDefText,"",30,97,PopupGetText.GET_TEXT_FOR_NICKNAME,APP_REQUEST_NICKNAME);
    }
    
	private void HandleGetNickNameResult(int resultCode, Intent data) {
		// Result code 0 or missing data means the prompt was dismissed. An entry that fails
		// validateNickname is dropped without a message, and nothing is sent until the user
		// presses send again.
		if (resultCode==0 || data==null) return;
		
		String strEnteredText = data.getStringExtra("value");
		
		if (Utils.validateNickname(strEnteredText)) {
			ServerUpdateUserNickName(strEnteredText);
		}
				
	}

    /**
     * Hides the keyboard before the send checks so their alerts and the selector area are not
     * covered.
     */
    public void takeKeyboardDown() {
    	InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    	if (imm != null) {
    		FontableEditText et = (FontableEditText)findViewById(R.id.txtEnteredText);
    		imm.hideSoftInputFromWindow(et.getWindowToken(),0);
    	}
    }	
    
	/**
	 * Unless the criteria include a "Country" key and some "UNITED STATES" value, at most one
	 * "State" pair and one "Political Party" pair are removed, from both lists together so they
	 * stay aligned. The two contains calls test the key list and the value list separately, so the
	 * key and value need not share an index.
	 */
	private void ValidateProfileCreteria_NewPost()
	{
		if (!(MyApplication.mNewPost_ProfileCriteriaKeys.contains("Country") && MyApplication.mNewPost_ProfileCriteriaVals.contains("UNITED STATES"))) {
			//remove 'STATE' criteria if exist (non USA..)
			int index = MyApplication.mNewPost_ProfileCriteriaKeys.indexOf("State");
			if (index >= 0 && index < 20) {
				MyApplication.mNewPost_ProfileCriteriaKeys.remove(index);
				MyApplication.mNewPost_ProfileCriteriaVals.remove(index);
			}
	
			//remove 'Political Party' criteria if exist (non USA..)
			index = MyApplication.mNewPost_ProfileCriteriaKeys.indexOf("Political Party");
			if (index >= 0 && index < 20) {
				MyApplication.mNewPost_ProfileCriteriaKeys.remove(index);
				MyApplication.mNewPost_ProfileCriteriaVals.remove(index);
			}
		}
	}


    private void btnProfileCriteria1DeletePressed() {
		//start the criteria entering workflow
		btnAddProfileCriteriaPressed();
    	}
    
    
    private void btnProfileCriteria2DeletePressed() {
		//start the criteria entering workflow
		btnAddProfileCriteriaPressed();
    }
    
    
    private void btnProfileCriteria3DeletePressed() {
		//start the criteria entering workflow
		btnAddProfileCriteriaPressed();
	}


    /**
     * SelectProfilesScreen edits the shared criteria lists directly, so the result only signals
     * that a redraw is needed.
     */
    private void btnAddProfileCriteriaPressed() {
		Intent myIntent = new Intent(this, SelectProfilesScreen.class);
		myIntent.putExtra("calledFrom", "NewPostScreen");
	    startActivityForResult(myIntent, APP_REQUEST_SELECT_PROFILES_NEW_POST);		
    }

    
	/**
	 * RESULT_OK with data redraws the screen. Code 99 hands the returned groupCode back to this
	 * screen's own caller through the launching intent and closes. Any other result is ignored.
	 */
	private void HandleSelectedProfiles(int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_OK:
				if (data!=null)
					UpdateScreen();
			break;
			case 99:
				if (data!=null){
					Intent intent=getIntent();
					int ExistingGroupCode = data.getIntExtra("groupCode", 0);
					intent.putExtra("groupCode", ExistingGroupCode);
					setResult(99,intent);
					finish();
				}
			break;
			
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests codes not listed here are ignored.
        switch(requestCode) {
        case (APP_REQUEST_SELECT_PROFILES_NEW_POST) :
        	HandleSelectedProfiles(resultCode,data);
        break;
        
        case (APP_REQUEST_HAPPINESS_COMPONENT_FOR_NEW_POST) :
        	HandleHappinessComponent(resultCode,data);
		break;
		
        case (APP_REQUEST_NICKNAME) :
        	HandleGetNickNameResult(resultCode,data);
		break;
        }
    }


	/**
	 * When the only criterion is the Companions pair, removing the component also clears all
	 * criteria, then validates and redraws them. The component is cleared and persisted in every
	 * case.
	 */
	private void btnComponentDeletePressed() {
	//deleting component
	if (TargetingCompanions()) {
		//erasing profile selector
		MyApplication.mNewPost_ProfileCriteriaKeys.clear();
		MyApplication.mNewPost_ProfileCriteriaVals.clear();
		ValidateProfileCreteria_NewPost();
		UpdateProfileCriteria();
	}		
	MyApplication.mNewPost_ComponentDict=null;
	Utils.SaveNewPostFilters(NewPostScreen.this);
	UpdateScreen();
	}

	
	/**
	 * Passes the current component as a JSON string, or an empty string when none is set, so the
	 * picker can show the current choice.
	 */
	private void btnAddComponentPressed() {
		Intent myIntent = new Intent(this, HappinessComponent.class);
		myIntent.putExtra("calledFrom", "NewPostScreen");
		myIntent.putExtra("defVal",MyApplication.mNewPost_ComponentDict==null ? "" : MyApplication.mNewPost_ComponentDict.toString());
	    startActivityForResult(myIntent, APP_REQUEST_HAPPINESS_COMPONENT_FOR_NEW_POST);		
	}
	
	
	/**
	 * Any non-zero result triggers a redraw; the chosen component itself arrives through the
	 * shared MyApplication field.
	 */
	private void HandleHappinessComponent(int resultCode, Intent data) {
		if (resultCode!=0)
			UpdateScreen();
	}
	
	
	/**
	 * Shows one chip per pair for the first three pairs only; any further pairs are kept but not
	 * displayed. The title is the same either way, and the star shows only when there are no
	 * criteria. The add button appears when fewer than three criteria are set and the selection is
	 * not Companions-only.
	 */
	private void UpdateProfileCriteria() {
		String txt;
		int CriteriaCount=0;
		if (MyApplication.mNewPost_ProfileCriteriaVals.size()>0) {
			txt = Utils.GetShortNameExceptForCountryAndAgeFor(MyApplication.mNewPost_ProfileCriteriaVals.get(0), MyApplication.mNewPost_ProfileCriteriaKeys.get(0));
			_btnProfileCriteria1.setText(txt);
			CriteriaCount++;
			findViewById(R.id.relProfileCriteria1).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.relProfileCriteria1).setVisibility(View.GONE);
		}
		if (MyApplication.mNewPost_ProfileCriteriaVals.size()>1) {
			txt = Utils.GetShortNameExceptForCountryAndAgeFor(MyApplication.mNewPost_ProfileCriteriaVals.get(1), MyApplication.mNewPost_ProfileCriteriaKeys.get(1));
			_btnProfileCriteria2.setText(txt);
			CriteriaCount++;
			findViewById(R.id.relProfileCriteria2).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.relProfileCriteria2).setVisibility(View.GONE);
		}
		if (MyApplication.mNewPost_ProfileCriteriaVals.size()>2) {
			txt = Utils.GetShortNameExceptForCountryAndAgeFor(MyApplication.mNewPost_ProfileCriteriaVals.get(2), MyApplication.mNewPost_ProfileCriteriaKeys.get(2));
			_btnProfileCriteria3.setText(txt);
			CriteriaCount++;
			findViewById(R.id.relProfileCriteria3).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.relProfileCriteria3).setVisibility(View.GONE);
		}
		if (CriteriaCount>0) {
			_lblTitle1.setText(getString(R.string.define_your_confidants));
			findViewById(R.id.imgStar).setVisibility(View.INVISIBLE);
		} else { 
			_lblTitle1.setText(getString(R.string.define_your_confidants));
			findViewById(R.id.imgStar).setVisibility(View.VISIBLE);
		}
		
		if (CriteriaCount<3 && !TargetingCompanions()) {
			_btnAddProfileCriteria.setVisibility(View.VISIBLE);
		} else {
			_btnAddProfileCriteria.setVisibility(View.GONE);			
		}
	}
	
	
	/**
	 * True only for exactly one pair whose key and value both equal "Companions", ignoring case.
	 */
	private boolean TargetingCompanions() {
		return MyApplication.mNewPost_ProfileCriteriaKeys.size()==1 && MyApplication.mNewPost_ProfileCriteriaKeys.get(0).equalsIgnoreCase("Companions") && MyApplication.mNewPost_ProfileCriteriaVals.get(0).equalsIgnoreCase("Companions");
	}

	
	
	
	/**
	 * The icon follows the Type field: "Entity-Page" loads a remote 96x96 image with a generic
	 * fallback, "Entity-SubCategory" draws a coloured circle from the sub-category code, and any
	 * other type is drawn as a category. The second title reads "about" when a component is set
	 * and "what's on your mind" when none is.
	 */
	private void UpdateComponent() {
		if (MyApplication.mNewPost_ComponentDict!=null) {
			String name=Utils.GetStringFromDict(MyApplication.mNewPost_ComponentDict, "Name");
			_btnComponent.setText(name);
			
			ImageView _imgPageIcon=(ImageView)findViewById(R.id.imgPageIcon);
			iOSCircleView _imgIcon=(iOSCircleView)findViewById(R.id.imgIcon);
			int ItemCode=Utils.GetIntFromDict(MyApplication.mNewPost_ComponentDict, "Code");
			String ItemType=Utils.GetStringFromDict(MyApplication.mNewPost_ComponentDict, "Type");
			if (ItemType.equalsIgnoreCase("Entity-Page")) {
				//its a page
				_imgIcon.setVisibility(View.GONE);
				String imgPath = "http://content.app-content.example/images/pages/page_"+ItemCode+".png";
				try {
					ShShBitmapUtils.readImageFromUrl(this, imgPath, _imgPageIcon, 96, 96, R.drawable.generic_logo_88);
				} catch (IOException e) {
				}
			} else {
				// Clears the page image so a previously shown page icon does not remain next to
				// the circle icon.
				_imgPageIcon.setImageBitmap(null);
				_imgIcon.setVisibility(View.VISIBLE);
				if (ItemType.equalsIgnoreCase("Entity-SubCategory")) {
					//its a sub-category
					int SubCatCode = Utils.GetIntFromDictWithDef(MyApplication.mNewPost_ComponentDict, "Code", -1);
					int color=Utils.ColorForSubCategoryByCode(SubCatCode);
					int newImageId=Utils.ResIdFromSubCatCode(SubCatCode);
					_imgIcon.SetCircleWithColor(color, color, newImageId);
					_imgIcon.setImageWidth(Splash.CalcDPIToReal(this, 19));
				} else {
					//its a category
					int CategoryCode = Utils.GetIntFromDictWithDef(MyApplication.mNewPost_ComponentDict, "Code", -1);
					int color=Utils.ColorForCategoryByCode(CategoryCode);
					int newImageId=Utils.ResIdFromCatCode(CategoryCode);
					_imgIcon.SetCircleWithColor(color, color, newImageId);
					_imgIcon.setImageWidth(Splash.CalcDPIToReal(this, 19));
				}
			}
			

			_btnAddComponent.setVisibility(View.GONE);
			findViewById(R.id.relComponent).setVisibility(View.VISIBLE);
			_lblTitle2.setText(getString(R.string.about));
		} else {
			//no component
			_btnAddComponent.setVisibility(View.VISIBLE);
			findViewById(R.id.relComponent).setVisibility(View.GONE);
			_lblTitle2.setText(getString(R.string.whats_on_your_mind));
		}
	}
	
	
	private void UpdateScreen() {
		UpdateProfileCriteria();
		UpdateComponent();
	}

	
	/**
	 * Back finishes with result 0 and still passes the key to super. The menu key is consumed so
	 * it has no effect.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// key listener for menu & back buttons
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Main.PlayButtonClick(this);
			setResult(0);
			finish();
		}
		if (keyCode == KeyEvent.KEYCODE_MENU) return true;
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Tracks the indicator state so a repeated call with the same value does nothing. While the
	 * indicator is on, every button is disabled and the spinner animates.
	 */
	private boolean bActIndIsOn = false;
	private void TurnRotatingIndicatorOnOff(boolean bOn) {
		if (bOn!=bActIndIsOn) {
			bActIndIsOn = bOn;
			
			((Button)findViewById(R.id.btnSend)).setEnabled(!bOn);
			((ImageButton)findViewById(R.id.btnBack)).setEnabled(!bOn);
			
			_btnAddProfileCriteria.setEnabled(!bOn);
			_btnProfileCriteria1.setEnabled(!bOn);
			_btnProfileCriteria2.setEnabled(!bOn);
			_btnProfileCriteria3.setEnabled(!bOn);
			_btnAddComponent.setEnabled(!bOn);
			_btnComponent.setEnabled(!bOn);

			ImageView actInd = (ImageView)findViewById(R.id.actInd);
        	if (bOn) {
        		actInd.setImageResource(R.anim.xml_rotate_white);
        		Animation rotation = AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white);
        		actInd.startAnimation(rotation);
        	}
        	else {
        		actInd.clearAnimation();
        		actInd.setImageResource(0);
        	}
		}
	}
	

	
	private void ShowAlert(String text) {
		Utils.ShowAlert(NewPostScreen.this,getString(R.string.app_name), text,getString(R.string.done), APP_REQUEST_DO_NOTHING);    
	}
	

	/**
	 * Holds the tasks still in flight. Each task removes itself by id in onPostExecute, and
	 * CancelAllHttpTasks empties the list.
	 */
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
	
	public void CancelAllHttpTasks() {
		if (mHttpTasks!=null) {
			// Always takes index 0, marking and cancelling that task before removing it, until the
			// list is empty.
			while (mHttpTasks.size()>0) {
				mHttpTasks.get(0).bCanceled = true;
				mHttpTasks.get(0).cancel(true);
				mHttpTasks.remove(0);
			}
		}
	}

	
	/**
	 * Gives each task an id, starting at 1, that onPostExecute uses to find and remove it from
	 * mHttpTasks.
	 */
	public int mTasksCounter=1;
	/**
	 * Performs one GET or POST in the background; onPostExecute, on the UI thread, parses the JSON
	 * reply and routes it by mCommand. All fields must be set before execute, and the execute
	 * argument is not read.
	 */
	public class HttpTask extends AsyncTask<String, Integer, String> {

		public String mBaseUrl;
		public String mParams;
		public String mCommand;
		public Context mCtx;
		public boolean bCanceled, bUsePostHttp;
		public int mTaskID;

		@Override
		protected String doInBackground(String... params) {
			String url, cmd, message;
			try {
				cmd=mCommand;

				// The URL is base + command, plus "?" and the params when there are any. For
				// example, base ".../Posts/", command "CreateNewPost" and params "a=1&b=2" give
				// ".../Posts/CreateNewPost?a=1&b=2".
				if (mParams.length()>0)
					url = mBaseUrl+cmd+"?"+mParams;
				else
					url = mBaseUrl+cmd;

				Main.MyLog('d',"dbg: ***>>> "+url.substring(Main.GetServerURL(mCtx).length()+1)+"...");
				if (bUsePostHttp)
					message = HttpHelper.httpPost(url, mCommand);
				else
					message = HttpHelper.httpGet(url, mCommand);
			}
			catch(Exception e) {
				// Any exception becomes a string starting with the "** Error ** " marker, which
				// onPostExecute recognises and strips by its 12-character length.
				message = "** Error ** "+e.getLocalizedMessage();
				Main.MyLog('e',"dbg: >>>*** Failed1: " + message);
			} 
			return message;
		}


		@Override
	    protected void onPostExecute(String httpResult) {
			// A cancelled task skips both result handling and list removal, because
			// CancelAllHttpTasks has already removed it.
			if (bCanceled) return;
			
			JSONArray ExtraResponseItems;
			JSONObject myDict, Error, rec;
			
			if (httpResult!=null) {
				if (httpResult.startsWith("** Error ** ")==true) {
					//error occurred
					String message = httpResult.substring(12);
					HandleError(message);
				} else {
					try {
						// The reply counts as a success only when it has no "Error" dict.
						myDict = new JSONObject(Utils.ExtractJsonString(httpResult));

						if (myDict!=null) {
							Error = Utils.GetDictFromDict(myDict,"Error");
							if (Error==null) {
								//pick happiness score
								ExtraResponseItems = Utils.GetArrayFromDict(myDict,"ExtraResponseItems");
								if (ExtraResponseItems!=null && ExtraResponseItems.length()>0) {
									int tot = ExtraResponseItems.length();
									for (int i =0;i<tot;i++) {
										rec = ExtraResponseItems.getJSONObject(i);
										// A "HapinessRating" item is stored as the simulated
										// rating for SimulateUserMolecule. For any other command
										// it becomes the user's rating and is written into the
										// persisted user dict.
										if (Utils.GetStringFromDict(rec, "Key").equalsIgnoreCase("HapinessRating")) {
											if (mCommand.equalsIgnoreCase("SimulateUserMolecule")) {
												MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(rec, "Value");
											} else {
												MyApplication.mHappinessRating = Utils.GetFloatFromDict(rec, "Value");
												if (MyApplication.mUserDict!=null) {
													MyApplication.mUserDict.put("HappinessRate", MyApplication.mHappinessRating);
													Utils.SaveDict(mCtx, MyApplication.mUserDict, "mUserDict");
												}
											}
										}
									}
								}
								
								HandleGoodResult(myDict);
							} else {
								//error occurred
								String message = Utils.GetStringFromDict(Error, "ErrorMessage");
								// Only a non-empty error message is logged and reported; an Error
								// dict with an empty message produces no alert.
								if (message.length()>0) {
									int code = Utils.GetIntFromDict(Error,"ErrorCode");
									Main.MyLog('e',String.format("dbg: ### ERROR %s code=%d ###", message,code));
									HandleError(message);
								}
							}
						}
							
					} catch (JSONException e) {
						HandleError(e.getLocalizedMessage());
					}
				}
			}

			// Runs for every result that is not cancelled, errors included. It removes this task
			// by id and turns off the indicator once no tasks remain.
			int tot=mHttpTasks.size();
			for (int ii=0;ii<tot;ii++) {
				//remove task from array
				if (mHttpTasks.get(ii).mTaskID==mTaskID) {
					if (mHttpTasks.remove(ii)!=null && mHttpTasks.size()==0) {
						//no more tasks
						Main.MyLog('i',"dbg: no more tasks !");
						TurnRotatingIndicatorOnOff(false);
					}
					break;
				}
			}		    		    
	    }

        
        /**
         * The indicator is turned off before routing. Commands without their own error handler get
         * a generic alert.
         */
        private void HandleError(String message) {
        	TurnRotatingIndicatorOnOff(false);
        	
        	if (mCommand.equalsIgnoreCase("UpdateUser")) {
        		UpdateUserNickNameError(message);
			} else if (mCommand.equalsIgnoreCase("CreateNewPost")) {
				CreateNewPostError(message);
				
			} else {
				ShowAlert(message);
			}
        }
        
        
        /**
         * Only UpdateUser and CreateNewPost are handled. Both need a "Data" dict, and its absence
         * is reported as a "no data" error; other commands get nothing beyond the rating update.
         */
        private void HandleGoodResult(JSONObject myDict) {
        	JSONObject msg;
        	
        	if (mCommand.equalsIgnoreCase("UpdateUser")) {
				msg = Utils.GetDictFromDict(myDict, "Data");
				if (msg==null) {
					HandleError("no data");
				} else {
					UpdateUserNickNameOk(msg, mCommand);
				}
			} else if (mCommand.equalsIgnoreCase("CreateNewPost")) {
				msg = Utils.GetDictFromDict(myDict, "Data");
				if (msg==null) {
					HandleError("no data");
				} else {
					CreateNewPostOk(msg, mCommand);
				}
			} 
        }

	}	

	/**
	 * When offline it shows an alert and returns null without starting anything. Otherwise the
	 * caller must add the returned task to mHttpTasks and turn on the indicator. Params are joined
	 * as name=value pairs with "&" in the order of jsonParams.names() and are not encoded here, so
	 * callers encode user text beforehand.
	 */
	private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog) {
		HttpTask tsk = null;
		
		if (Utils.IsInternetConnected(this)==false) {
				Utils.ShowAlert(this,
						getString(R.string.app_name),
						getString(R.string.no_internet),
						getString(R.string.done),
						APP_REQUEST_DO_NOTHING);
			return null;
		}
		
		tsk = new HttpTask();
		
		if (tsk!=null) {
			String szTmp, params="";
			if (jsonParams!=null && jsonParams.length()>0) {
				int tot=jsonParams.length();
				JSONArray names = jsonParams.names();
				for (int i=0;i<tot;i++) {
					try {
						szTmp = names.getString(i);
						String text=Utils.GetStringFromDict(jsonParams, szTmp);
						if (i==0)
							params+= String.format("%s=%s", szTmp,text);
						else
							params+= String.format("&%s=%s", szTmp,text);
					} catch (JSONException e) {
					}
				}
			}
			tsk.bCanceled = false;
			
			// Commands whose names start with "UpdateUser" are sent as a POST; every other command
			// uses GET.
			if (cmd.startsWith("UpdateUser"))
				//UpdateUser commands use a POST http call
				tsk.bUsePostHttp = true;
			else
				tsk.bUsePostHttp = false;
			
			tsk.mBaseUrl= baseUrl;
			tsk.mCommand = cmd;
			tsk.mParams = params;
			tsk.mCtx = this;
			tsk.mTaskID = mTasksCounter;
			mTasksCounter++;
			tsk.execute(cmd);
		}
		return tsk;
	}

	
	/**
	 * The nickname is URL-encoded before it goes into the query string; on success
	 * UpdateUserNickNameOk re-runs the send.
	 */
	private void ServerUpdateUserNickName(String NickName) {
		JSONObject params=new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("NickName", Utils.urlEncodeParam(NickName));

			String baseUrl = Main.GetServerURL(this)+"/Users/";
			HttpTask task = StartHttpTask(baseUrl, "UpdateUser", params,false);
			if (task!=null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}		
	}
	
	
	private void UpdateUserNickNameError(String message) {
		Main.MyLog('e',"dbg: ### Send UpdateUserNickName Error: "+message);
		TurnRotatingIndicatorOnOff(false);
		ShowAlert(message);
	}
	
	
	/**
	 * Stores the returned User and re-runs the send checks with bFromButton false, so the post
	 * goes out without a second press and without a second analytics event.
	 */
	private void UpdateUserNickNameOk(JSONObject msg, String cmd) {
		Main.MyLog('e',"dbg: ### Send UpdateUserNickName Ok");
		TurnRotatingIndicatorOnOff(false);
		if (msg!=null) {
			JSONObject User = Utils.GetDictFromDict(msg, "User");
			if (User!=null) {
				Utils.UpdateUserDict(this, User);
				btnSendPressed(false);
			}
		}		
	}
	
	
	/**
	 * Builds the " || " and " = " format that onCreate parses. For example, keys [Country, Gender]
	 * and values [FRANCE, Female] give "Country = FRANCE || Gender = Female", and empty lists give
	 * "".
	 */
	private String GetTargetAttributes() {
		String szKey, szVal;
		String res="";
		int tot = MyApplication.mNewPost_ProfileCriteriaKeys.size();
		for (int i=0;i<tot;i++) {
			szKey = MyApplication.mNewPost_ProfileCriteriaKeys.get(i);
			szVal = MyApplication.mNewPost_ProfileCriteriaVals.get(i);
			if (res.length()>0)
				res+=" || ";
			res+=String.format("%s = %s", szKey,szVal);
		}
		Main.MyLog('i',String.format("dbg: ### Target Attribute=%s ###",res));
		return res;
	}
	
	
	private void ServerCreateNewPost(String TargetHapinessRateLevel) {
		JSONObject params=new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PostText", Utils.urlEncodeParam(mPostText));
			params.put("TargetAttributes", Utils.urlEncodeParam(GetTargetAttributes()));
			// substring(7) drops the 7-character "Entity-" prefix, and getString returns the
			// numeric Code as text. The level and type are sent only with a component; without
			// one, item code "0" is sent.
			if (MyApplication.mNewPost_ComponentDict!=null) {
				String Type=MyApplication.mNewPost_ComponentDict.getString("Type");
				String Code=MyApplication.mNewPost_ComponentDict.getString("Code");
				params.put("TargetHapinessRateType", Type.substring(7));	//omitting the 'Entity-' prefix
				params.put("TargetHapinessRateLevel", TargetHapinessRateLevel);
				params.put("TargetHapinessRateItemCode", Code);
			} else {
				//if no component defined use '0'
				params.put("TargetHapinessRateItemCode", "0");
			}
			
			String baseUrl = Main.GetServerURL(this)+"/Posts/";
			HttpTask task = StartHttpTask(baseUrl, "CreateNewPost", params,false);
			if (task!=null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
		} catch (JSONException e) {
		}		
	}

	
	/**
	 * Copies the returned Data into a new record, inserts it at the front of the chat list,
	 * persists that list, and closes with result 23 for the caller. On a JSONException the screen
	 * stays open with no message.
	 */
	private void CreateNewPostOk(JSONObject msg, String cmd) {
		Main.MyLog('e',"dbg: ### Send CreateNewPost OK ###");
		TurnRotatingIndicatorOnOff(false);
		MyApplication.getInstance().SendAnalyticsEvent(NewPostScreen.this,"userCreatedNewPost",false,false,true,false);
		if (msg!=null) {
			JSONObject newRec;
			try {
				newRec = new JSONObject(msg.toString());
				MyApplication.mArrChats.add(0, newRec);		//add new rec to local data
				Utils.SaveArray(this, MyApplication.mArrChats, "mArrChats");
				Main.MyLog('d',"dbg: ### chats: "+MyApplication.mArrChats.toString());
				
				Utils.IncreaseActionsCounterForFacebookShare(NewPostScreen.this, -1);
				
				setResult(23);
				finish();
			} catch (JSONException e) {
			}												
		}
	}
	
	
	/**
	 * Logs the error and shows an alert; the screen stays open with its text and selection, so the
	 * user can send again.
	 */
	private void CreateNewPostError(String message) {
		Main.MyLog('e',"dbg: ### Send CreateNewPostError Error: "+message);
		TurnRotatingIndicatorOnOff(false);
		ShowAlert(message);
	}
	
}
