/*
 * Runs one screen in one of several modes, chosen by the "calledFor" extra: creating or changing a
 * four-digit PIN with an optional email, signing up or updating login credentials, logging out, or
 * logging in. onCreate reuses the same four text fields and two buttons, and sets their text,
 * hints, input types and visibility for the mode. The action button checks the input and hands a
 * request to StartHttpTask, which builds the query string and runs an HttpTask in the background.
 * Each finished task routes its JSON reply through command-specific Ok or Error methods, which
 * update preferences and finish the screen. mHttpTasks tracks pending requests, drives the spinner
 * and is cancelled in onDestroy.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mCalledFor chooses both how onCreate sets up the fields and what the action button does, so the
 * Init and Handle methods must agree on the same mode strings.
 */
public class PinOrEmailScreen extends MyActivity {

	/**
	 * Request codes passed to the Utils dialogs come back here through onActivityResult. A value
	 * of 0 is also used as the "nothing changed" result for the caller.
	 */
	private static final int APP_REQUEST_DO_NOTHING = 0;
	/**
	 * As a request code it marks the logout confirmation. As a result value (1) it is what the
	 * success handlers return to the caller before finishing.
	 */
	private static final int APP_REQUEST_WANT_TO_LOGOUT = 1;
	/**
	 * Marks the password prompt shown from logout mode before it switches to editing credentials.
	 */
	private static final int APP_REQUEST_GET_LOGIN_PASSWORD = 2;
	
	/**
	 * Re-enabled and cleared in onDestroy when it is set.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	/**
	 * Released and cleared in onDestroy when it is set.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * Mode string read from the "calledFor" extra and compared ignoring case.
	 * HandleGetLoginPassowrdResult changes it from "Logout" to "SignUp" at runtime.
	 */
	private String mCalledFor;
	/**
	 * Remembers the spinner state so TurnRotatingIndicatorOnOff only touches the view when the
	 * state changes.
	 */
	private boolean bActIndIsOn = false;
	/**
	 * Requests still in flight. A task is added only when StartHttpTask returns non-null. It is
	 * removed by id in onPostExecute or by CancelAllHttpTasks, and an empty list means the spinner
	 * should be off.
	 */
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>();
	/**
	 * Next task id. It starts at 1 and goes up once per started task, so ids are unique within
	 * this activity and onPostExecute can find its own entry.
	 */
	public int mTasksCounter = 1;
	
	protected void onStart()  {
		super.onStart();
		String flurryKey = "YOUR_FLURRY_API_KEY";
		// An analytics session is started in onStart and ended in onStop, so each visible period
		// of the screen is one session.
		FlurryAgent.onStartSession(this, flurryKey);
	}
	
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Results from dialogs opened with the request codes above. Unknown codes fall through the
	 * switch and are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {		
			case APP_REQUEST_DO_NOTHING:
				break;
			
			case APP_REQUEST_WANT_TO_LOGOUT:
				// The confirmation dialog reports "yes" with a non-zero result; 0 means the user
				// declined or cancelled.
				if (resultCode != 0) {
					ServerLogout();
				}
				break;
				
			case APP_REQUEST_GET_LOGIN_PASSWORD:
				HandleGetLoginPassowrdResult(resultCode, data);
				break;
		}
	}
	
	private void UpdateButtons() {
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any Init method runs, because each one looks up views in
		// it.
		setContentView(R.layout.pin_or_email_screen);
		MyApplication.getInstance().SetNowInScreen(this, "PinOrEmailScreen");
	
		// Starts empty so that, without extras, no Init method matches and the layout keeps its
		// defaults.
		mCalledFor = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mCalledFor = extras.getString("calledFor");
		}
		// Each test is separate, but the mode strings differ, so at most one Init method runs.
		// "SignUp" and "Menu_SignUp" both get the full sign-up layout.
		if (mCalledFor.equalsIgnoreCase("CreatePIN") ) InitCreatePIN();
		if (mCalledFor.equalsIgnoreCase("ChangePIN") ) InitChangePIN();
		if (mCalledFor.equalsIgnoreCase("SignUp") ) InitSignUp(true);
		if (mCalledFor.equalsIgnoreCase("Menu_SignUp") ) InitSignUp(true);
		if (mCalledFor.equalsIgnoreCase("Logout") ) InitLogout();
		if (mCalledFor.equalsIgnoreCase("Login") ) InitLogin();
		
		FontableButton fb = (FontableButton)findViewById(R.id.btnAction);
		fb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both action buttons play the click sound first and then dispatch on the current
				// mode, so the same button does different work per mode.
				Main.PlayButtonClick(PinOrEmailScreen.this);
				HandleActionButton();
			}});
		
		FontableButton fb1 = (FontableButton)findViewById(R.id.btnAction1);
		fb1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Main.PlayButtonClick(PinOrEmailScreen.this);
				HandleAction1Button();
			}});
				
		ImageButton ib = (ImageButton)findViewById(R.id.btnBack);
		ib.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Main.PlayButtonClick(PinOrEmailScreen.this);
				// Back returns result 0, which tells the caller nothing changed.
				setResult(APP_REQUEST_DO_NOTHING);
				finish();
			}});		
			    
		UpdateButtons();
		// Asks the input method to show the keyboard for the first field, which every mode uses.
		takeKeyboardUp();
	}

	protected void onDestroy() {
		// Locks are given back before super.onDestroy so the device state is not left changed
		// after the screen is gone.
		if (mKeyguardLock != null) {
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		
		// Pending requests are cancelled so their results do not reach an activity that has
		// finished.
		CancelAllHttpTasks();		
		super.onDestroy();	
	}	
	
	protected void onResume() {
		super.onResume();
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	private void TurnRotatingIndicatorOnOff(boolean bOn) {
		// Does nothing when the requested state equals the current one, so repeated "on" calls do
		// not restart the animation.
		if (bOn != bActIndIsOn) {
			bActIndIsOn = bOn;
			ImageView actInd = (ImageView)findViewById(R.id.actInd);
			if (bOn) {
				actInd.setImageResource(R.anim.xml_rotate_white);
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.xml_rotate_white);
				actInd.startAnimation(animation);
			}
			else {
				actInd.clearAnimation();
				// Resource id 0 clears the drawable, so the indicator shows nothing when off.
				actInd.setImageResource(0);
			}
		}
	}
	
	/**
	 * Sends the main button to the work for the current mode. In logout mode it first asks for the
	 * current password, and the answer arrives in onActivityResult under
	 * APP_REQUEST_GET_LOGIN_PASSWORD.
	 */
	private void HandleActionButton() {
		if (mCalledFor.equalsIgnoreCase("CreatePIN") ) UpdatePIN(true);
		if (mCalledFor.equalsIgnoreCase("ChangePIN") ) UpdatePIN(false);
		if (mCalledFor.equalsIgnoreCase("SignUp") ) UpdateSignUp();
		if (mCalledFor.equalsIgnoreCase("Menu_SignUp") ) UpdateSignUp();
		
		if (mCalledFor.equalsIgnoreCase("Logout") ) {
			// The prompt is a password field limited to 20 characters.
			Utils.ShowGetText(PinOrEmailScreen.this, getString(R.string.app_name),
				getString(R.string.enter_login_password), getString(R.string.password), "",
				20, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
				PopupGetText.GET_TEXT_FOR_LOGIN_PASSWORD, APP_REQUEST_GET_LOGIN_PASSWORD);			
		}
		
		if (mCalledFor.equalsIgnoreCase("Login") ) HandleLoginPressed();
	}
	
	/**
	 * When the entered text matches the stored UserPassword (ignoring case, and empty when there
	 * is no user dict), the screen switches to credential editing. Otherwise it shows an alert. A
	 * cancelled prompt (result 0) or null data does nothing.
	 */
	private void HandleGetLoginPassowrdResult(int resultCode, Intent data) {
		if (resultCode != 0) {
			if (data != null) {
				String strEnteredText = data.getStringExtra("value");
				String defPass = "";
				if (MyApplication.mUserDict != null) {
					defPass = Utils.GetStringFromDict(MyApplication.mUserDict, "UserPassword");
				}
				if (!strEnteredText.equalsIgnoreCase(defPass)) {
					Utils.ShowAlert(PinOrEmailScreen.this, getString(R.string.app_name),
						getString(R.string.invalid_password), getString(R.string.done), APP_REQUEST_DO_NOTHING);
				}
				else {
					// After this switch, HandleActionButton sends the main button to UpdateSignUp
					// instead of the password prompt.
					mCalledFor = "SignUp";
					// false picks the "update login credentials" title and "update" button text
					// instead of the sign-up wording.
					InitSignUp(false);
					UpdateButtons();
					takeKeyboardUp();
				}
			}
		}
	}
	
	/**
	 * The second button is visible only in logout mode. The answer comes back as
	 * APP_REQUEST_WANT_TO_LOGOUT, and a non-zero result calls ServerLogout.
	 */
	private void HandleAction1Button() {
		if (mCalledFor.equalsIgnoreCase("Logout") ) {
			Utils.ShowQuestion(this,
					getString(R.string.app_name),
					getString(R.string.are_you_sure_logout),					
					APP_REQUEST_WANT_TO_LOGOUT);			
		}
	}
	
	/**
	 * The fields hold the new PIN, its confirmation, the email and the email again. Checks stop at
	 * the first failure with an alert. The server call happens only when all checks pass.
	 */
	private void UpdatePIN(boolean bCreating) {
		FontableEditText fet1 = (FontableEditText) findViewById(R.id.txt1);
		String strNewPIN = fet1.getText().toString();
		FontableEditText fet2 = (FontableEditText) findViewById(R.id.txt2);
		String strConfirmPIN = fet2.getText().toString();		
		FontableEditText fet3 = (FontableEditText) findViewById(R.id.txt3);
		String strEmail= fet3.getText().toString();
		FontableEditText fet4 = (FontableEditText) findViewById(R.id.txt4);
		String strEmail2= fet4.getText().toString();
		
		// The input filter caps the field at 4 characters, so this rejects shorter entries: "123"
		// fails, while "1234" confirmed as "1234" passes.
		if (strNewPIN.length() != 4) {
			Utils.ShowAlert(this,
				getString(R.string.app_name),
				getString(R.string.please_enter_valid_pin),
				getString(R.string.done), APP_REQUEST_DO_NOTHING);
		}
		else if (strConfirmPIN == null || !strConfirmPIN.equalsIgnoreCase(strNewPIN)) {
			Utils.ShowAlert(this,
				getString(R.string.app_name),
				getString(R.string.pin_codes_dont_match),
				getString(R.string.done), APP_REQUEST_DO_NOTHING);
		}
		else {
			// The email is optional. When it is empty, the email checks are skipped and
			// ServerUpdateUserPIN adds UserLogin only if ValidateEmail accepts the value.
			if (strEmail != null && strEmail.length() > 0) {
				if (strEmail == null || strEmail.length() == 0 || !Utils.ValidateEmail(strEmail)) {
					Utils.ShowAlert(this,
							getString(R.string.app_name),
							getString(R.string.enter_valid_email),
							getString(R.string.done), APP_REQUEST_DO_NOTHING);
					return;
				}

				// The two email entries are compared ignoring case.
				if (strEmail2 == null || !strEmail2.equalsIgnoreCase(strEmail)) {
					Utils.ShowAlert(this,
							getString(R.string.app_name),
							getString(R.string.emails_dont_match),
							getString(R.string.done), APP_REQUEST_DO_NOTHING);
					return;
				}
			}
			
			ServerUpdateUserPIN(strNewPIN, strEmail);
		}		
	}
	
	/**
	 * Checks run in order: the email is valid, both emails match ignoring case, the password is
	 * valid, and both passwords match exactly. The first failure shows its alert and stops.
	 */
	private void UpdateSignUp() {
		FontableEditText fet1 = (FontableEditText) findViewById(R.id.txt1);
		String strEmail = fet1.getText().toString();
		FontableEditText fet2 = (FontableEditText) findViewById(R.id.txt2);
		String strEmail2 = fet2.getText().toString();
		
		FontableEditText fet3 = (FontableEditText) findViewById(R.id.txt3);
		String strPass = fet3.getText().toString();
		FontableEditText fet4 = (FontableEditText) findViewById(R.id.txt4);
		String strPass2= fet4.getText().toString();
		
		if (strEmail == null || strEmail.length() == 0 || !Utils.ValidateEmail(strEmail)) {
			Utils.ShowAlert(this,
					getString(R.string.app_name),
					getString(R.string.enter_valid_email),
					getString(R.string.done), APP_REQUEST_DO_NOTHING);
			return;
		}
		
		if (strEmail2 == null || !strEmail2.equalsIgnoreCase(strEmail)) {
			Utils.ShowAlert(this,
					getString(R.string.app_name),
					getString(R.string.emails_dont_match),
					getString(R.string.done), APP_REQUEST_DO_NOTHING);
			return;
		}
		
		if (strPass == null || strPass.length() == 0 || !Utils.ValidatePassword(strPass)) {
			Utils.ShowAlert(this,
					getString(R.string.app_name),
					getString(R.string.enter_valid_password),
					getString(R.string.done), APP_REQUEST_DO_NOTHING);
			return;
		}
		
		// Passwords use a case-sensitive equals, unlike the email comparison above.
		if (strPass2 == null || !strPass2.equals(strPass)) {
			Utils.ShowAlert(this,
					getString(R.string.app_name),
					getString(R.string.passwords_dont_match),
					getString(R.string.done), APP_REQUEST_DO_NOTHING);
			return;
		}
		
		ServerUpdateUserSignUp(strEmail, strPass);			
	}
	
	/**
	 * Login uses only the email and password fields, with no confirmation entries.
	 */
	private void HandleLoginPressed() {
		FontableEditText fet1 = (FontableEditText) findViewById(R.id.txt1);
		String strEmail = fet1.getText().toString();
		FontableEditText fet2 = (FontableEditText) findViewById(R.id.txt2);
		String strPass = fet2.getText().toString();
		
		if (strEmail == null || strEmail.length() == 0 || !Utils.ValidateEmail(strEmail)) {
			Utils.ShowAlert(this,
					getString(R.string.app_name),
					getString(R.string.enter_valid_email),
					getString(R.string.done), APP_REQUEST_DO_NOTHING);
			return;
		}		
		
		if (strPass == null || strPass.length() == 0 || !Utils.ValidatePassword(strPass)) {
			Utils.ShowAlert(this,
					getString(R.string.app_name),
					getString(R.string.enter_valid_password),
					getString(R.string.done), APP_REQUEST_DO_NOTHING);
			return;
		}
		
		ServerLoginWithEmailAndPassword(strEmail, strPass);
		// Sets the spinner to match whether any request is still pending. When no task started (no
		// connection) and none was pending, it stays off.
		TurnRotatingIndicatorOnOff(!mHttpTasks.isEmpty());
	}
	
	/**
	 * PIN fields start blank. Both email fields are prefilled with the stored UserLogin, so a user
	 * who already has a login only needs to type the PIN twice.
	 */
	private void InitCreatePIN() {
		//lblTitle
		FontableTextView ftv = (FontableTextView)findViewById(R.id.lblTitle);
		ftv.setText(getString(R.string.create_pin_code));

		//lbl1
		ftv = (FontableTextView)findViewById(R.id.lbl1);
		ftv.setText(getString(R.string.change_pin_screen_subtitle));
		//lbl2
		ftv = (FontableTextView)findViewById(R.id.lbl2);
		ftv.setText(getString(R.string.change_pin_screen_subtitle2));
		
		FontableEditText fet = (FontableEditText)findViewById(R.id.txt1);
		fet.setHint(getString(R.string.change_pin_screen_subtitle));
		// A numeric password input plus a 4-character filter keep the PIN to at most four hidden
		// digits.
		fet.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		fet.setFilters(new InputFilter[] {new android.text.InputFilter.LengthFilter(4)});
		fet.setText("");

		fet = (FontableEditText)findViewById(R.id.txt2);
		fet.setHint(getString(R.string.reenter_pin_code));
		fet.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		fet.setFilters(new InputFilter[] {new android.text.InputFilter.LengthFilter(4)});
		fet.setText("");
		
		String defEmail = "";
		if (MyApplication.mUserDict != null) {
			defEmail = Utils.GetStringFromDict(MyApplication.mUserDict, "UserLogin");
		}
		
		fet = (FontableEditText)findViewById(R.id.txt3);
		fet.setHint(getString(R.string.email));
		fet.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		fet.setText(defEmail);

		fet = (FontableEditText)findViewById(R.id.txt4);
		fet.setHint(getString(R.string.reenter_email));
		fet.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		fet.setText(defEmail);
		
		FontableButton fb = (FontableButton)findViewById(R.id.btnAction);
		fb.setText(getString(R.string.create));
		
		findViewById(R.id.lblBottomTitle2).setVisibility(View.VISIBLE);
	}

	/**
	 * Same layout as create mode, except the first field is prefilled with the saved PIN (empty
	 * when none is stored). The confirmation stays blank, so the PIN must be typed again.
	 */
	private void InitChangePIN() {
		//lblTitle
		FontableTextView ftv = (FontableTextView)findViewById(R.id.lblTitle);
		ftv.setText(getString(R.string.change_pin));

		//lbl1
		ftv = (FontableTextView)findViewById(R.id.lbl1);
		ftv.setText(getString(R.string.change_pin_screen_subtitle));
		//lbl2
		ftv = (FontableTextView)findViewById(R.id.lbl2);
		ftv.setText(getString(R.string.change_pin_screen_subtitle2));
		
		String pinCode = Prefs.getStringPref(this, "kPref_PinCode", "");
		
		FontableEditText fet = (FontableEditText)findViewById(R.id.txt1);
		fet.setHint(getString(R.string.change_pin_screen_subtitle));
		fet.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		fet.setFilters(new InputFilter[] {new android.text.InputFilter.LengthFilter(4)});
		fet.setText(pinCode);

		fet = (FontableEditText)findViewById(R.id.txt2);
		fet.setHint(getString(R.string.reenter_pin_code));
		fet.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		fet.setFilters(new InputFilter[] {new android.text.InputFilter.LengthFilter(4)});
		fet.setText("");
		
		String defEmail = "";
		if (MyApplication.mUserDict != null) {
			defEmail = Utils.GetStringFromDict(MyApplication.mUserDict, "UserLogin");
		}		
		
		fet = (FontableEditText)findViewById(R.id.txt3);
		fet.setHint(getString(R.string.email));
		fet.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		fet.setText(defEmail);

		fet = (FontableEditText)findViewById(R.id.txt4);
		fet.setHint(getString(R.string.reenter_email));
		fet.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		fet.setText(defEmail);
		
		FontableButton fb = (FontableButton)findViewById(R.id.btnAction);
		fb.setText(getString(R.string.update));
		
		findViewById(R.id.lblBottomTitle2).setVisibility(View.VISIBLE);	
	}
	
	/**
	 * Also used to move from logout mode into credential editing, so it resets visibility and
	 * enabled state that InitLogout changed. It shows txt3 and txt4, hides the logout button and
	 * enables the first two fields again.
	 */
	private void InitSignUp(boolean bForSignUp) {
		findViewById(R.id.lbl2).setVisibility(View.GONE);
		findViewById(R.id.lbl1).setVisibility(View.VISIBLE);
		findViewById(R.id.txt1).setVisibility(View.VISIBLE);
		findViewById(R.id.txt2).setVisibility(View.VISIBLE);
		findViewById(R.id.txt3).setVisibility(View.VISIBLE);
		findViewById(R.id.txt4).setVisibility(View.VISIBLE);
		findViewById(R.id.btnAction1).setVisibility(View.GONE);
		
		//lblTitle
		FontableTextView ftv = (FontableTextView)findViewById(R.id.lblTitle);
		ftv.setText(getString(bForSignUp ? R.string.sign_up : R.string.update_login_credentials));
		//lbl1
		ftv = (FontableTextView)findViewById(R.id.lbl1);
		ftv.setText(getString(bForSignUp ? R.string.sign_up_screen_subtitle : R.string.update_login_subtitle));
		
		String defEmail = "";
		String defPass = "";
		// Both email fields and both password fields are prefilled from the user dict, so pressing
		// the button without edits sends the current credentials again.
		if (MyApplication.mUserDict != null) {
			defEmail = Utils.GetStringFromDict(MyApplication.mUserDict, "UserLogin");
			defPass = Utils.GetStringFromDict(MyApplication.mUserDict, "UserPassword");
		}
		
		FontableEditText fet = (FontableEditText)findViewById(R.id.txt1);
		fet.setHint(getString(R.string.email));
		fet.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		fet.setText(defEmail);
		fet.setEnabled(true);

		fet = (FontableEditText)findViewById(R.id.txt2);
		fet.setHint(getString(R.string.reenter_email));
		fet.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		fet.setText(defEmail);
		fet.setEnabled(true);
		
		fet = (FontableEditText)findViewById(R.id.txt3);
		fet.setHint(getString(R.string.password));
		fet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		fet.setText(defPass);

		fet = (FontableEditText)findViewById(R.id.txt4);
		fet.setHint(getString(R.string.reenter_password));
		fet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		fet.setText(defPass);
		
		FontableButton fb = (FontableButton)findViewById(R.id.btnAction);
		fb.setText(getString(bForSignUp ? R.string.sign_up : R.string.update));
		
		findViewById(R.id.lblBottomTitle2).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the current login and password read-only and hides the second pair of fields. The main
	 * button leads to the password prompt and the second button to the logout question.
	 */
	private void InitLogout() {
		findViewById(R.id.lbl2).setVisibility(View.GONE);
		findViewById(R.id.txt3).setVisibility(View.GONE);
		findViewById(R.id.txt4).setVisibility(View.GONE);
		
		//lblTitle
		FontableTextView ftv = (FontableTextView)findViewById(R.id.lblTitle);
		ftv.setText(getString(R.string.logout));

		//lbl1
		ftv = (FontableTextView)findViewById(R.id.lbl1);
		ftv.setText(getString(R.string.logout_screen_subtitle));
		
		String defEmail = "";
		String defPass = "";
		if (MyApplication.mUserDict != null) {
			defEmail = Utils.GetStringFromDict(MyApplication.mUserDict, "UserLogin");
			defPass = Utils.GetStringFromDict(MyApplication.mUserDict, "UserPassword");
		}
		
		FontableEditText fet = (FontableEditText)findViewById(R.id.txt1);
		fet.setHint(getString(R.string.email));
		fet.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		fet.setText(defEmail);
		// Disabled so the shown credentials cannot be edited here; InitSignUp enables them again.
		fet.setEnabled(false);

		fet = (FontableEditText)findViewById(R.id.txt2);
		fet.setHint(getString(R.string.password));
		fet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		fet.setText(defPass);
		fet.setEnabled(false);
		
		FontableButton fb = (FontableButton)findViewById(R.id.btnAction);
		fb.setText(getString(R.string.change_login_details));

		FontableButton fb1 = (FontableButton)findViewById(R.id.btnAction1);
		fb1.setText(getString(R.string.logout));
		fb1.setVisibility(View.VISIBLE);
		
		findViewById(R.id.lblBottomTitle2).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Both fields start empty; nothing is prefilled from the user dict in login mode.
	 */
	private void InitLogin() {
		findViewById(R.id.lbl2).setVisibility(View.GONE);
		findViewById(R.id.txt3).setVisibility(View.GONE);
		findViewById(R.id.txt4).setVisibility(View.GONE);
		
		//lblTitle
		FontableTextView ftv = (FontableTextView)findViewById(R.id.lblTitle);
		ftv.setText(getString(R.string.login));

		//lbl1
		ftv = (FontableTextView)findViewById(R.id.lbl1);
		ftv.setText(getString(R.string.login_screen_subtitle));
		
		FontableEditText fet = (FontableEditText)findViewById(R.id.txt1);
		fet.setHint(getString(R.string.email));
		fet.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		fet.setText("");

		fet = (FontableEditText)findViewById(R.id.txt2);
		fet.setHint(getString(R.string.password));
		fet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		fet.setText("");
		
		FontableButton fb = (FontableButton)findViewById(R.id.btnAction);
		fb.setText(getString(R.string.login));
		
		findViewById(R.id.lblBottomTitle2).setVisibility(View.VISIBLE);
	}

    /**
     * Asks the input method to show the keyboard for the first field, guarded against a missing
     * service.
     */
    public void takeKeyboardUp() {  
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
        if (imm != null) {
        	FontableEditText fet = (FontableEditText)findViewById(R.id.txt1);
            imm.showSoftInput(fet, 0);   
        }
    } 

    /**
     * Hides the keyboard using the window token of the first field.
     */
    public void takeKeyboardDown() {  
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
        if (imm != null) {
        	FontableEditText fet = (FontableEditText)findViewById(R.id.txt1);
            imm.hideSoftInputFromWindow(fet.getWindowToken(), 0);
        }
    } 
    
    /**
     * Back is handled like the back button (result 0, then finish). Menu is consumed by returning
     * true, and every other key goes to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Main.PlayButtonClick(PinOrEmailScreen.this);
			setResult(APP_REQUEST_DO_NOTHING);
			finish();
    	}
    	return (keyCode == KeyEvent.KEYCODE_MENU) ? true : super.onKeyDown(keyCode, event);
    }
    
    /**
     * Used by HttpTask.HandleError for commands that have no dedicated error method.
     */
    private void ShowAlert(String msg) {
    	Utils.ShowAlert(PinOrEmailScreen.this,  getString(R.string.app_name), msg, getString(R.string.done), APP_REQUEST_DO_NOTHING);	
    }    
    
    /**
     * Each task is flagged before cancel(true), so onPostExecute skips all work even if it still
     * runs. Removing index 0 until empty clears the list.
     */
    public void CancelAllHttpTasks() {
    	if (mHttpTasks != null) {
    		while (mHttpTasks.size() > 0) {
	    		mHttpTasks.get(0).bCanceled = true;
	    		mHttpTasks.get(0).cancel(true);
	    		mHttpTasks.remove(0);
    		}
    	}
    }

    /**
     * Returns null after an alert when there is no connection. Callers add only non-null tasks to
     * mHttpTasks and turn the spinner on.
     */
    private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog) {
    	if (!Utils.IsInternetConnected(this)) {
			Utils.ShowAlert(PinOrEmailScreen.this,  getString(R.string.app_name), getString(R.string.no_internet), getString(R.string.done), APP_REQUEST_DO_NOTHING);
			return null;
    	}
    	
    	HttpTask tsk = new HttpTask();
		if (tsk != null) {
	    	String params = "";
	        // Builds "name=value" pairs joined by "&" in the order names() returns them. For
	        // example, {"responseType":"json","PIN":"1234"} becomes "responseType=json&PIN=1234".
	        // Values are not encoded here, so callers encode user-entered values first.
	        if (jsonParams != null && jsonParams.length() > 0) {
	        	int tot = jsonParams.length();
	        	JSONArray names = jsonParams.names();
	        	for (int i = 0; i < tot; i++) {
	        		try {
	        			String name = names.getString(i); 
	        			String text = Utils.GetStringFromDict(jsonParams, name);
	        			if (i == 0) {
	        				params += String.format("%s=%s", name, text);
	        			}
	        			else {
	        				params += String.format("&%s=%s", name, text);
	        			}
	        		} 
	    			catch (JSONException e) {
	    			}
	        	}
	        }
	        
			tsk.bCanceled = false;
	        // Commands starting with "UpdateUser" (UpdateUser_SIGNUP and UpdateUser_PIN here) are
	        // sent by POST; login and logout use GET.
	        if (cmd.startsWith("UpdateUser")) { 
				tsk.bUsePostHttp = true;
	        }
	        else {
	        	tsk.bUsePostHttp = false;
	        }
	        
			tsk.mBaseUrl = baseUrl;
			tsk.mCommand = cmd;
			tsk.mParams = params;
			tsk.mCtx = (Context)this;
			// The id is set before execute so onPostExecute can find this task in mHttpTasks. The
			// caller adds the task after execute returns, but onPostExecute runs later on the same
			// UI thread, so the entry is already there.
			tsk.mTaskID = mTasksCounter;
			mTasksCounter++;
			
        	// doInBackground reads the fields set above rather than this argument.
        	tsk.execute(new String[] { cmd });
		}
		
    	return tsk;
    }

	///////////////////////////////////////////////////////////////////////////////////////////
	// Login with eMail and Password
	///////////////////////////////////////////////////////////////////////////////////////////
	private void ServerLoginWithEmailAndPassword(String email, String password) {
		// Every request carries responseType=json and the session id. The email and password are
		// URL-encoded because StartHttpTask joins values as they are.
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			
			params.put("UserLogin", Utils.urlEncodeParam(email));
			params.put("UserPassword", Utils.urlEncodeParam(password));
			
			String baseUrl = Main.GetServerURL(this) + "/Users/";
			// Sent as "MakeUserLogin" by GET to the Users path. A JSONException while building the
			// parameters skips the request without any message.
			HttpTask task = StartHttpTask(baseUrl, "MakeUserLogin", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
			
		} catch (JSONException e) {
		}
	}

	/**
	 * The dialog's Retry label only dismisses it, since the request code does nothing; the user
	 * must press the action button again.
	 */
	private void LoginError(String message) { 
		Main.MyLog('e', "dbg: ### Send Login Error: " + message);
		Utils.ShowAlert(PinOrEmailScreen.this,
				getString(R.string.app_name),
				message,
				getString(R.string.retry), APP_REQUEST_DO_NOTHING);
	}

	/**
	 * Marks the tutorial as shown and the user as created, opens Splash, and returns result 1 to
	 * the caller before finishing.
	 */
	private void LoginOk(JSONObject rec, String cmd) {
		Main.MyLog('e', "dbg: ### Send Login Ok");
		Prefs.setBooleanPref(PinOrEmailScreen.this, "kPref_AlreadyShowedTutorial", true);
		Prefs.setBooleanPref(PinOrEmailScreen.this, "kPref_AlreadyCreatedUser", true);

		Intent myIntent = new Intent(this, Splash.class);
		startActivity(myIntent);
		setResult(APP_REQUEST_WANT_TO_LOGOUT);
		finish();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Logout
	///////////////////////////////////////////////////////////////////////////////////////////
	private void ServerLogout() {
		// Logout needs only the session id.
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			
			String baseUrl = Main.GetServerURL(this) + "/Users/";
			HttpTask task = StartHttpTask(baseUrl, "MakeUserLogout", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
			
		} catch (JSONException e) {
		}
	}

	private void LogoutError(String message) { 
		Main.MyLog('e', "dbg: ### Send Logout Error: " + message);
		Utils.ShowAlert(PinOrEmailScreen.this,
				getString(R.string.app_name),
				message,
				getString(R.string.retry), APP_REQUEST_DO_NOTHING);
	}

	/**
	 * Clears stored user defaults and the cache and resets both flags to false before restarting
	 * at Splash. The caller also receives result 1.
	 */
	private void LogoutOk(String cmd) {
		Main.MyLog('e', "dbg: ### Send Logout Ok");

		Prefs.DeleteUserDefaults(PinOrEmailScreen.this);
		Utils.DeleteCache(this);
		Prefs.setBooleanPref(PinOrEmailScreen.this, "kPref_AlreadyShowedTutorial", false);
		Prefs.setBooleanPref(PinOrEmailScreen.this, "kPref_AlreadyCreatedUser", false);
		
		Intent myIntent = new Intent(this, Splash.class);
		startActivity(myIntent);
		setResult(APP_REQUEST_WANT_TO_LOGOUT);
		finish();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Update User Sign Up (Email + Password)
	///////////////////////////////////////////////////////////////////////////////////////////
	private void ServerUpdateUserSignUp(String email, String pass) {
		// mCommand keeps "UpdateUser_SIGNUP" so the handlers can tell it apart from the PIN
		// update, although the URL command becomes "UpdateUser".
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			
			params.put("UserLogin", Utils.urlEncodeParam(email));
			params.put("UserPassword", Utils.urlEncodeParam(pass));
			
			String baseUrl = Main.GetServerURL(this) + "/Users/";
			HttpTask task = StartHttpTask(baseUrl, "UpdateUser_SIGNUP", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
			
		} catch (JSONException e) {
		}
	}

	private void UpdateUserSignUpError(String message) { 
		Main.MyLog('e', "dbg: ### Send UpdateUserSignUp Error: " + message);
		Utils.ShowAlert(PinOrEmailScreen.this,
				getString(R.string.app_name),
				message,
				getString(R.string.retry), APP_REQUEST_DO_NOTHING);
	}

	/**
	 * Stores the returned User into the user dict and saves its PIN to "kPref_PinCode". The screen
	 * finishes only when a User object is present; otherwise it stays open with no alert.
	 */
	private void UpdateUserSignUpOk(JSONObject rec, String cmd) {
		Main.MyLog('e', "dbg: ### Send UpdateUserSignUp Ok");
		if (rec != null) {
			JSONObject User = Utils.GetDictFromDict(rec, "User");
			if (User != null) {
				Utils.UpdateUserDict(PinOrEmailScreen.this, User);
				String newPIN = Utils.GetStringFromDict(User, "PIN");
				Prefs.setStringPref(PinOrEmailScreen.this, "kPref_PinCode", newPIN);
				
				setResult(APP_REQUEST_WANT_TO_LOGOUT);
				finish();
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	// Update  User PIN
	///////////////////////////////////////////////////////////////////////////////////////////
	private void ServerUpdateUserPIN(String PINCode, String email) {
		JSONObject params = new JSONObject();
		try {
			params.put("responseType", "json");
			params.put("CurrentSessionId", MyApplication.mSessionId);
			params.put("PIN", Utils.urlEncodeParam(PINCode));
			if (email != null && Utils. ValidateEmail(email)) {
				params.put("UserLogin", Utils.urlEncodeParam(email));
			}
			
			String baseUrl = Main.GetServerURL(this) + "/Users/";
			HttpTask task = StartHttpTask(baseUrl, "UpdateUser_PIN", params, false);
			if (task != null) {
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}
			
		} catch (JSONException e) {
		}
	}

	private void UpdateUserPinError(String message) { 
		Main.MyLog('e', "dbg: ### Send UpdateUserPIN Error: " + message);
		Utils.ShowAlert(PinOrEmailScreen.this,
				getString(R.string.app_name),
				message,
				getString(R.string.retry), APP_REQUEST_DO_NOTHING);
	}

	/**
	 * Same as the sign-up success path, and it also sets "kPref_UsePin" to true so the PIN just
	 * saved is in use.
	 */
	private void UpdateUserPinOk(JSONObject rec, String cmd) {
		Main.MyLog('e', "dbg: ### Send UpdateUserPIN Ok");
		if (rec != null) {
			JSONObject User = Utils.GetDictFromDict(rec, "User");
			if (User != null) {
				Utils.UpdateUserDict(PinOrEmailScreen.this, User);
				String newPIN = Utils.GetStringFromDict(User, "PIN");
				Prefs.setStringPref(PinOrEmailScreen.this, "kPref_PinCode", newPIN);
				Prefs.setBooleanPref(this, "kPref_UsePin", true);
				
				setResult(APP_REQUEST_WANT_TO_LOGOUT);
				finish();
			}
		}
	}
	
	/**
	 * StartHttpTask fills the fields before execute. doInBackground runs off the UI thread and
	 * only does the HTTP call. onPostExecute runs on the UI thread and calls the activity's
	 * handlers.
	 */
	public class HttpTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... words) {
			String result = "";
			try {
				String cmd = mCommand;
				// Collapses command names for the URL: for example, "UpdateUser_PIN" becomes
				// ".../Users/UpdateUser?responseType=json&...", while mCommand keeps the full name
				// for routing the result.
				if (cmd.startsWith("login")) cmd = "login";
				if (cmd.startsWith("UpdateUser")) cmd = "UpdateUser";
				
				String url = "";
				if (mParams.length() > 0) {
					url = mBaseUrl + cmd + "?" + mParams;
				}
				else {
					url = mBaseUrl + cmd;
				}
				// log without the query, it may carry credentials
				Main.MyLog('d', "dbg: ***>>> " + (mBaseUrl + cmd).substring(Main.GetServerURL(mCtx).length()+1) + "...");
				// The POST or GET choice comes from bUsePostHttp, which StartHttpTask set from the
				// command prefix.
				if (bUsePostHttp)
					result = HttpHelper.httpPost(url, mCommand);
				else
					result = HttpHelper.httpGet(url, mCommand);
			} 
			catch (Exception e) {
				// Failures become text with the 12-character "** Error ** " prefix, which
				// onPostExecute checks for and strips with substring(12).
				result = "** Error ** " + e.getLocalizedMessage();
				Main.MyLog('e', "dbg: >>>*** Failed1: " + result);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String httpResult) {
			// Cancelled tasks skip everything, including removal from the list, because
			// CancelAllHttpTasks has already removed them.
			if (!bCanceled) {
				if (httpResult != null) {
					if (httpResult.startsWith("** Error ** ")) {
						HandleError(httpResult.substring(12));
					}				
					else {
						JSONObject myDict;
						try {
							// Text that cannot be parsed as JSON goes to HandleError with the
							// parser's message.
							myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
							
							if (myDict != null) {
		
								// An "Error" object with a non-empty ErrorMessage takes the error
								// path. When it is present but its message is empty, neither
								// handler runs and the task is only removed.
								JSONObject error = Utils.GetDictFromDict(myDict, "Error");
								if (error != null) {
									String message = Utils.GetStringFromDict(error, "ErrorMessage");
									if (message.length() > 0) {
										int code = Utils.GetIntFromDict(error, "ErrorCode");
										Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", message, code));			
										HandleError(message);
									}
								}
								else {
									// Get Happiness Rating
									JSONArray ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
									// Any item whose Key equals "HapinessRating" (ignoring case)
									// sets a rating. None of this screen's commands is
									// "SimulateUserMolecule", so here it sets mHappinessRating and
									// copies it into the user dict.
									if (ExtraResponseItems != null && ExtraResponseItems.length() > 0) {
										int tot = ExtraResponseItems.length();
										for (int i = 0; i < tot; i++) {
											JSONObject rec = ExtraResponseItems.getJSONObject(i);
											String key = Utils.GetStringFromDict(rec, "Key");
											if (key.equalsIgnoreCase("HapinessRating")) {
												if (mCommand.equalsIgnoreCase("SimulateUserMolecule")) {
													MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(rec, "Value");
												}
												else {
													MyApplication.mHappinessRating = Utils.GetFloatFromDict(rec, "Value");
													if (MyApplication.mUserDict != null) MyApplication.mUserDict.put("HappinessRate", MyApplication.mHappinessRating);
												}
											}
										}
									}
									
									// Reached only when the reply has no "Error" object.
									HandleGoodResult(myDict);
								}							
							}
						} catch (JSONException e) {
							HandleError(e.getLocalizedMessage());
						}
					}
				}
				
				// Removes this task by id after handling. The spinner goes off only when the list
				// becomes empty, so other pending requests keep it running.
				int tott = mHttpTasks.size();
				for (int ii = 0; ii < tott; ii++) {
					if (mHttpTasks.get(ii).mTaskID == mTaskID) {
						if (mHttpTasks.remove(ii) != null && mHttpTasks.size() == 0) {
							Main.MyLog('i', "dbg: no more tasks !");
							TurnRotatingIndicatorOnOff(false);
						}			
						break;
					}					
				}
			}
		}

		private void HandleError(String message) {
			// The spinner is turned off right away, even if other requests are still pending.
			TurnRotatingIndicatorOnOff(false);
			if (mCommand.equalsIgnoreCase("MakeUserLogin")) LoginError(message);
			else if (mCommand.equalsIgnoreCase("MakeUserLogout")) LogoutError(message);
			else if (mCommand.equalsIgnoreCase("UpdateUser_SIGNUP")) UpdateUserSignUpError(message);
			else if (mCommand.equalsIgnoreCase("UpdateUser_PIN")) UpdateUserPinError(message);
			else ShowAlert(message);
		}

		/**
		 * Login, sign-up and PIN replies need a "Data" object; a missing one is reported as "no
		 * data". Logout needs no payload.
		 */
		private void HandleGoodResult(JSONObject myDict) {
			if (mCommand.equalsIgnoreCase("MakeUserLogin")) {
				JSONObject rec = Utils.GetDictFromDict(myDict, "Data");
				if (rec == null) HandleError("no data");
				else LoginOk(rec, mCommand);

			}
			else if (mCommand.equalsIgnoreCase("MakeUserLogout")) {
				LogoutOk(mCommand);
			}
			else if (mCommand.equalsIgnoreCase("UpdateUser_SIGNUP")) {
				JSONObject rec = Utils.GetDictFromDict(myDict, "Data");
				if (rec == null) HandleError("no data");
				else UpdateUserSignUpOk(rec, mCommand);
			}
			else if (mCommand.equalsIgnoreCase("UpdateUser_PIN")) {
				JSONObject rec = Utils.GetDictFromDict(myDict, "Data");
				if (rec == null) HandleError("no data");
				else UpdateUserPinOk(rec, mCommand);
			}
		}
		
		// vars
		public int mTaskID;
		/**
		 * Set by CancelAllHttpTasks; once true, onPostExecute ignores the result.
		 */
		public boolean bCanceled;
		/**
		 * true sends the request by POST, false by GET.
		 */
		public boolean bUsePostHttp;
		public String mBaseUrl;
		/**
		 * Full command name, used both to build the URL and to route the reply to the matching Ok
		 * or Error method.
		 */
		public String mCommand;
		/**
		 * Query string already joined as name=value pairs; empty means no "?" is added.
		 */
		public String mParams;
		/**
		 * Used for the server URL when logging the request path.
		 */
		public Context mCtx;
	}
    
}
