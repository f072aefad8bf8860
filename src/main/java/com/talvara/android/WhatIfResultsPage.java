/*
 * Shows a "what if" comparison between the user's current happiness rating and a rating the server
 * simulates for the compared profile values saved in preferences. Each resume builds a text
 * listing the changed attributes, clears any earlier simulation and starts a SimulateUserMolecule
 * request through an HttpTask tracked in mHttpTasks. When the reply arrives on the UI thread, its
 * rating is stored in MyApplication and its per-index category array replaces _mSimulatedMolecule.
 * The two circles and the category list then redraw, with a current bar and a simulated bar in
 * each row. Pausing cancels every tracked task, stops the spinner and turns the screen locks off.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhatIfResultsPage extends MyActivity {

	/**
	 * Both locks are created and first taken in onCreate, and onDestroy nulls each one after
	 * releasing it.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock = null;
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * These three values serve both as result codes sent back to the caller and as request codes
	 * checked in onActivityResult.
	 */
	private static final int APP_REQUEST_DO_NOTHING = 0;
	private static final int APP_REQUEST_NEXT = 1;
	private static final int APP_REQUEST_BACK = 2;

	private FontableTextView _lblChanges;
	private iOSCircleProgressBar _barLeftGroup;
	private iOSCircleProgressBar _barRightGroup;
	private FontableTextView _lblLeftRating;
	private FontableTextView _lblRightRating;
	private ListView _lstUsers;
	/**
	 * Left holds the current rating from MyApplication and right holds the simulated one. Both are
	 * shown through NumToText, which caps the label at 10.
	 */
	private float _mLeftRating;
	private float _mRightRating;
	/**
	 * These pixel sizes are computed once in onCreate. m_wPX is the bar length drawn for a
	 * category value of 10.
	 */
	private int m_scrW;
	private int m_wPX;
	private int m_hPX;
	private int m_Margin;
	/**
	 * Holds the simulated categories, matched by index to MyApplication.mUserMolecule. It stays
	 * empty until a simulation reply arrives, so until then each row shows only its current bar.
	 */
	private JSONArray _mSimulatedMolecule = new JSONArray();
	/**
	 * Lets TurnRotatingIndicatorOnOff skip the work when it is asked for the state it is already
	 * in.
	 */
	private boolean bActIndIsOn = false;
	
	/**
	 * Holds the tasks that have started and not yet finished or been canceled. onPostExecute
	 * removes its own entry by mTaskID, and the spinner stops when the list becomes empty.
	 */
	public ArrayList<HttpTask> mHttpTasks = new ArrayList<HttpTask>(); 
	/**
	 * Supplies the next task id. Ids start at 1 and grow by one for each started task.
	 */
	public int mTasksCounter = 1;

	@Override
	protected void onStart()
	{
	   super.onStart();

	   // The next line, which you need to add as your last onStart step,
	   // will send an event to Flurry and start Flurry's session tracking
	   FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {

	   super.onStop();

	   // The next line, which you need to add as your last onStop step,
	   // will send an event to Flurry and stop Flurry's session tracking
	   FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The right circle stays empty until a simulation reply sets a rating.
		_mRightRating = 0;
		m_scrW = getResources().getDisplayMetrics().widthPixels;
		// Full bar length is the screen width minus 80 dp. For example, on a 1080 px screen where
		// 80 dp converts to 240 px, a full bar is 840 px.
		m_wPX =  m_scrW - Splash.CalcDPIToReal(this,80) ; 
		m_hPX =  Splash.CalcDPIToReal(this,4);
		m_Margin = Splash.CalcDPIToReal(this,7);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_what_if_results);
		MyApplication.getInstance().SetNowInScreen(this, "WhatIfResultScreen");

		final ImageButton backButton = (ImageButton) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Main.PlayButtonClick(WhatIfResultsPage.this);
				// Back leaves with DO_NOTHING, while the X button below returns NEXT, so the
				// caller can tell the two apart.
				setResult(APP_REQUEST_DO_NOTHING);
				finish();
			} 	});

		final ImageButton closeButton = (ImageButton) findViewById(R.id.btnX);
		closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Main.PlayButtonClick(WhatIfResultsPage.this);
					setResult(APP_REQUEST_NEXT);
					finish();
				} 	});

		_lblChanges = (FontableTextView) findViewById(R.id.lblChanges);
		_barLeftGroup = (iOSCircleProgressBar) findViewById(R.id.barLeftGroup);
		_barRightGroup = (iOSCircleProgressBar) findViewById(R.id.barRightGroup);
		_lblLeftRating = (FontableTextView) findViewById(R.id.lblLeftRating);
		_lblRightRating = (FontableTextView) findViewById(R.id.lblRightRating);
		_lstUsers = (ListView) findViewById(R.id.lstUsers);
		
		PowerManager mgr = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
		// The screen stays on and the keyguard stays disabled while this activity is in the
		// foreground. Both are undone in onPause and onDestroy, and redone in onResume.
		mWakeLock = mgr.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,"TAG");
		mWakeLock.acquire();
		KeyguardManager keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
		mKeyguardLock.disableKeyguard();

	}

	@Override
	protected void onDestroy() {
		// A wake lock is released only while it is held, because releasing a lock that is not held
		// throws a RuntimeException.
		if (mKeyguardLock != null){
			mKeyguardLock.reenableKeyguard();
			mKeyguardLock = null;
		}
		if (mWakeLock != null && mWakeLock.isHeld()){
			mWakeLock.release();
			mWakeLock = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The steps run in this order: locks on, then the change text, then a new simulation
		// request. Every resume sends a fresh request, because onPause cancels the previous one.
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
		// HaveSomethingToShow returns null when no compared value differs from the current one.
		_lblChanges.setText(HaveSomethingToShow());
		QueryMoleculeSimulation();
	}

	/**
	 * Holds the views of one category row, filled fresh on each getView call. index records the
	 * row position.
	 */
	static class UserCellViewHolder {
		iOSCircleView imgIcon;
		FontableTextView lblName;
		FontableTextView lblValue;
		FontableTextView lblSecondValue;
		LinearLayout linFirst;
		LinearLayout linSecond;
		View barFirst;
		View barSecond;
		int index;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Canceling here stops a late reply from redrawing a paused screen. Each canceled task has
		// bCanceled set, which onPostExecute checks before doing anything.
		CancelAllHttpTasks();
		TurnRotatingIndicatorOnOff(false);
		TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
	}

	private class UserListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Context mCtx;

		public UserListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mCtx = context;
			UpdateData();
		}
		
		public void UpdateData(){
		}

		@Override
		public int getCount() {
			// The row count follows the current molecule, not the simulated one. Rows past the end
			// of a shorter simulated array get no second bar.
			return MyApplication.mUserMolecule.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int in_position,
				View convertView, ViewGroup parent) {
			int position = in_position;
			View view = mInflater.inflate(R.layout.list_item_user_profile, null);
			UserCellViewHolder holder = new UserCellViewHolder();
			holder.imgIcon = (iOSCircleView) view.findViewById(R.id.imgIcon);
			holder.lblName = (FontableTextView) view.findViewById(R.id.lblName);
			holder.linFirst = (LinearLayout) view.findViewById(R.id.linFirst); 
			holder.barFirst = (View) view.findViewById(R.id.barFirst); 
			holder.lblValue = (FontableTextView) view.findViewById(R.id.lblValue);
			holder.linSecond = (LinearLayout) view.findViewById(R.id.linSecond); 
			holder.barSecond = (View) view.findViewById(R.id.barSecond); 
			holder.lblSecondValue = (FontableTextView) view.findViewById(R.id.lblSecondValue);
			holder.index = position;

			view.setTag(holder);

			JSONObject rec = MyApplication.mUserMolecule.get(position);
			String Name = Utils.GetStringFromDict(rec, "Name");
			// The color comes from the position, so a given category index always gets the same
			// color.
			int Color = Utils.ColorForCategory(position);
			int CategoryRate = Utils.GetIntFromDict(rec, "CategoryRate");
			int imageName = 0;
			// Positions 0 to 9 map to icons 01 to 10. Any later position keeps imageName at 0.
			switch (position + 1){
			case 1 : imageName = R.drawable.category_smlicon_01 ; break;
			case 2 : imageName = R.drawable.category_smlicon_02 ; break;
			case 3 : imageName = R.drawable.category_smlicon_03 ; break;
			case 4 : imageName = R.drawable.category_smlicon_04 ; break;
			case 5 : imageName = R.drawable.category_smlicon_05 ; break;
			case 6 : imageName = R.drawable.category_smlicon_06 ; break;
			case 7 : imageName = R.drawable.category_smlicon_07 ; break;
			case 8 : imageName = R.drawable.category_smlicon_08 ; break;
			case 9 : imageName = R.drawable.category_smlicon_09 ; break;
			case 10 : imageName = R.drawable.category_smlicon_10 ; break;
			}
			// Stays 0 when the simulated array does not reach this position, and a 0 value hides
			// the second bar below.
			int SimCategoryRate = 0; 
			if (position < _mSimulatedMolecule.length()){
				rec = Utils.GetDictFromArray(_mSimulatedMolecule, position);
				SimCategoryRate = Utils.GetIntFromDict(rec, "CategoryRate");
			}

			SetUserProfileCellWithName(holder, Name, Color, imageName, CategoryRate, SimCategoryRate);

			return view; 
		}

		private void SetUserProfileCellWithName(UserCellViewHolder holder,
				String Name, int Color, int imageName, int value, int secondValue) {
			Main.MyLog('e', "dbg: ### "+Color + " " + imageName);
			holder.imgIcon.SetCircleWithColor(Color, Color, imageName);
			holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx,22));
			holder.lblName.setText(Name);

			// A zero or negative value hides the whole bar line rather than drawing a bar of zero
			// width.
			if (value <= 0)
			{
				holder.lblValue.setText("");
				holder.linFirst.setVisibility(View.GONE);
			}
			else
			{
				holder.lblValue.setText(String.valueOf(value));
				// Bar length is proportional to a value on a 10-point scale. For value 7 and m_wPX
				// 840, the bar is 7*840/10 = 588 px wide, m_hPX high, with m_Margin above it.
				int dPX = (int)((float)value*m_wPX/10); 
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dPX, m_hPX );
				lp.topMargin = m_Margin;
				holder.barFirst.setLayoutParams(lp);
				holder.linFirst.setVisibility(View.VISIBLE);
			}

			if (secondValue <= 0)
			{
				holder.lblSecondValue.setText("");
				holder.linSecond.setVisibility(View.GONE);
			}
			else
			{
				holder.lblSecondValue.setText(String.valueOf(secondValue));
				int dPX = (int)((float)secondValue*m_wPX/10); 
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dPX, m_hPX );
				lp.topMargin = m_Margin;
				holder.barSecond.setLayoutParams(lp);
				holder.linSecond.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void UpdateUsersList(){
		// UpdateProgressBars calls this, so the adapter is always changed on the UI thread,
		// whoever the caller is.
		runOnUiThread(new Runnable() {
			public void run() {
				
				if (_lstUsers != null){
					UserListAdapter adapter = (UserListAdapter) _lstUsers.getAdapter();
					// The first call creates the adapter. Later calls only notify it, and getView
					// then rereads both arrays.
					if (adapter == null) {
						_lstUsers.setAdapter(new UserListAdapter(WhatIfResultsPage.this));
					} else {
						adapter.UpdateData();
						adapter.notifyDataSetChanged();
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// APP_REQUEST_BACK is the code passed to Utils.ShowAlert when the simulated rating is
		// negative, and any result for it closes this page with DO_NOTHING. For APP_REQUEST_NEXT,
		// any result other than DO_NOTHING closes this page with NEXT.
		switch (requestCode) {
		case APP_REQUEST_NEXT:
			if (resultCode != APP_REQUEST_DO_NOTHING) {
				setResult(APP_REQUEST_NEXT);
				finish();
			}
			break;
		case APP_REQUEST_BACK:
			setResult(APP_REQUEST_DO_NOTHING);
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key finishes the activity here and still falls through to super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Main.PlayButtonClick(this);
			setResult(APP_REQUEST_DO_NOTHING);
			finish();
		}
		// The menu key is consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private String HaveSomethingToShow()
	{
		String res = null;

		ArrayList<String> arrParts = new ArrayList<String>();
		// Indices 0 to 11 are checked, and -1 means the preference is not set. Only a compare
		// value that is set and differs from the current value yields a phrase.
		for (int i=0 ; i<12 ; i++)
		{
			String prefKey = String.format("profileVal%d", i);
			String prefCmpKey = String.format("profileCompareVal%d", i);
			int prefVal = Prefs.getIntPref(this, prefKey, -1);
			int prefCmpVal = Prefs.getIntPref(this, prefCmpKey, -1);

			if (prefCmpVal != -1 && prefCmpVal != prefVal)
			{
				// take the long value name of prefCmpVal
				String value = Utils.GetAttrValueLongName(i, prefCmpVal);
				// The what-if phrase for attribute i is used as a format string, with the long
				// value name as its argument.
				String delta = String.format(Utils.GetAttrWhatIfPhrase(i, value), value);
				arrParts.add(delta);
			}
		}

		int tot = arrParts.size();
		// One part stays as it is. Two parts give "A\nand B", and three give "A,\nB\nand C", so
		// only the last part is joined with "and".
		for (int i=0 ; i<tot ; i++)
		{
			String newVal = arrParts.get(i);
			if (res == null)
				res = newVal;
			else if (tot == 2 || i == tot - 1)
				res = String.format("%s\nand %s", res, newVal);
			else
				res = String.format("%s,\n%s", res, newVal);
		}

		return res;
	}
	
	static class ActIndCellHolder {
		ImageView actInd;
	}	
	
	private void TurnRotatingIndicatorOnOff(boolean bOn)
	{
		// Setting the right rating label to INVISIBLE keeps its layout space while the spinner
		// runs.
		if (bOn != bActIndIsOn){
			bActIndIsOn = bOn;
			findViewById(R.id.lblRightRating).setVisibility(bOn ? View.INVISIBLE : View.VISIBLE);
			ImageView actInd = (ImageView) findViewById(R.id.actInd);
			if (bOn) {
				actInd.setImageResource(R.anim.xml_rotate_gray);
	            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.xml_rotate_gray);
	            actInd.startAnimation(rotation);
			}
			else
			{
				actInd.clearAnimation();
				actInd.setImageResource(0);
			}
		}
	}

	private void ShowAlert(String text){
		Utils.ShowAlert(this, getString(R.string.app_name), text, getString(R.string.done), APP_REQUEST_DO_NOTHING);
	}	
	
	public void CancelAllHttpTasks() {
		// bCanceled is set before cancel(true), so onPostExecute ignores any result that arrives.
		// Removing from index 0 each time empties the list.
		if (mHttpTasks != null){
			while (mHttpTasks.size()>0){
				mHttpTasks.get(0).bCanceled = true;
				mHttpTasks.get(0).cancel(true);
				mHttpTasks.remove(0);
			}
		}
	}
	
	public class HttpTask extends AsyncTask<String, Integer, String> {
		
		public int mTaskID;
		public Context mCtx;
		public String mCommand;
		public String mBaseUrl;
		public String mParams;
		public boolean bCanceled;
		public boolean bUsePostHttp;
		
		@Override
		protected String doInBackground(String... params) {
	        // The URL is built from the fields that StartHttpTask sets. Any exception becomes a
	        // string starting with "** Error ** ", which lets onPostExecute tell it apart from a
	        // reply.
	        String httpResult;
	        
			try {
				String StrUrl;
				String cmd = mCommand;
				
				// For example, a base ending in "/Users/", command SimulateUserMolecule and params
				// "a=1&b=2" give ".../Users/SimulateUserMolecule?a=1&b=2". Empty params add no
				// "?".
				if (mParams.length()>0){
					StrUrl = mBaseUrl + cmd + "?" + mParams; 
				}	
				else{
					StrUrl = mBaseUrl + cmd; 
				}
				// The log strips the server URL plus one more character from the front of the URL.
				Main.MyLog('d', "dbg: ***>>> " + StrUrl.substring(Main.GetServerURL(mCtx).length()+1)+"...");
				// StartHttpTask sets POST only for commands starting with UpdateUser, so
				// SimulateUserMolecule goes by GET.
				if(bUsePostHttp){
					httpResult = HttpHelper.httpPost(StrUrl, mCommand);
				}
				else{
					httpResult = HttpHelper.httpGet(StrUrl, mCommand);
				}
        
			} catch (Exception e) {
				String sErr = "** Error ** " + e.getLocalizedMessage();
				httpResult = sErr;
				Main.MyLog('e', "dbg: >>>*** Failed1: "+sErr);
			}
	        return httpResult;
		}
		
		@Override
		protected void onPostExecute(String httpResult) {
			if (!bCanceled){
		        if (httpResult != null){
		        	// substring(12) removes the 12-character "** Error ** " prefix, so only the
		        	// exception message is handled.
		        	if (httpResult.startsWith("** Error ** ")) {
		        		HandleError(httpResult.substring(12));
		        	} else {
		        		try {
		        			// Parse failures go to HandleError, and the removal below still runs, so
		        			// the spinner can stop.
		        			JSONObject myDict = new JSONObject(Utils.ExtractJsonString(httpResult));
		        			if (myDict != null){
		        				
		        				// A server Error object is handled only when its ErrorMessage is
		        				// not empty. If the message is empty, neither HandleError nor
		        				// HandleGoodResult runs.
		        				JSONObject error = Utils.GetDictFromDict(myDict, "Error");
		        				if (error != null){
		        					String message = Utils.GetStringFromDict(error, "ErrorMessage");
		        					if (message.length()>0){
		        						int code = Utils.GetIntFromDict(error, "ErrorCode");
		        						Main.MyLog('e', String.format("dbg: ### ERROR %s code=%d ###", message, code));
		        						HandleError(message);
		        					}
		        				} 
		        				else {
		        					// handle ExtraResponseItems
		        					JSONArray ExtraResponseItems = Utils.GetArrayFromDict(myDict, "ExtraResponseItems");
		        					if (ExtraResponseItems != null && ExtraResponseItems.length() > 0)
		        					{
		        						int tot = ExtraResponseItems.length();
		        						for (int i=0 ; i<tot ; i++)
		        						{
		        							JSONObject rec = ExtraResponseItems.getJSONObject(i);
		        							String szKey = Utils.GetStringFromDict(rec, "Key");
		        							// The key is matched as spelled here, ignoring case. A
		        							// simulation reply sets mSimulatedHappinessRating,
		        							// while any other command updates the current rating
		        							// and saves it into the stored user dictionary.
		        							if (szKey.equalsIgnoreCase("HapinessRating"))
		        							{
		        								if (mCommand.equalsIgnoreCase("SimulateUserMolecule")){
		        		        					MyApplication.mSimulatedHappinessRating = Utils.GetFloatFromDict(rec, "Value");
		        								}else{
		        									MyApplication.mHappinessRating = Utils.GetFloatFromDict(rec, "Value");
		        									if (MyApplication.mUserDict != null) {
		        										MyApplication.mUserDict.put("HappinessRate", MyApplication.mHappinessRating);
		        										Utils.SaveDict(mCtx, MyApplication.mUserDict, "mUserDict");
		        									} 

		        								}
		        							}
		        						}
		        					}
		        					// This runs after the ratings are stored, so
		        					// SimulateUserMoleculeOk reads the rating from this same
		        					// reply.
		        					HandleGoodResult(myDict);
		        				}
		        			} 
		        		} catch (JSONException e) {
		        			HandleError(e.getLocalizedMessage());
		        		}
		        	}
		        } 

				// The task removes itself by id and returns at the first match. The spinner stops
				// only when no tasks remain.
				int tott = mHttpTasks.size(); 
				for (int ii=0 ; ii<tott ; ii++){
					if (mHttpTasks.get(ii).mTaskID == mTaskID){
						if (mHttpTasks.remove(ii)!= null){
							if (mHttpTasks.size() == 0){
								Main.MyLog('i', "dbg: no more tasks !");
								TurnRotatingIndicatorOnOff(false);
							}
						}
						return;
					}
				}

			}
		}
		
		private void HandleError(String message) {
			TurnRotatingIndicatorOnOff(false);

			// For the simulation, an error is only logged and no alert is shown. Other commands
			// show the message in an alert.
			if (mCommand.equalsIgnoreCase("SimulateUserMolecule")){
				SimulateUserMoleculeError(message);
			}
			else{
				ShowAlert(message);
			}
		}

		private void HandleGoodResult(JSONObject myDict){
			// Only the simulation reply is acted on. A reply without a Data array is treated as an
			// error.
			if (mCommand.equalsIgnoreCase("SimulateUserMolecule")) {
				JSONArray dict = Utils.GetArrayFromDict(myDict, "Data");
				if (dict == null) {
					HandleError("no data");
				} else {
					SimulateUserMoleculeOk(dict, mCommand);
				}
			}
		}
		  
	}
	
	/**
	 * Returns null, after showing an alert, when there is no connection. Callers track the task
	 * and show the spinner only when it is not null.
	 */
	private HttpTask StartHttpTask(String baseUrl, String cmd, JSONObject jsonParams, boolean bLog) {
		if (!Utils.IsInternetConnected(this)){
			Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_internet), getString(R.string.done), APP_REQUEST_DO_NOTHING);
			return null;
		}
		
	    HttpTask tsk = new HttpTask();
	    if (tsk != null){
	        String params = "";
	        
	        if (jsonParams != null && jsonParams.length() > 0) {
	            int tot = jsonParams.length();
	            
	            // Parameters are joined in the order names() returns, as "n1=v1&n2=v2". Values are
	            // not encoded here, so callers encode them first, as QueryMoleculeSimulation does
	            // for UserAttributes.
	            JSONArray names = jsonParams.names();
	            
	            for (int i=0 ; i<tot ; i++) {
	                try {
	                    String name = names.getString(i);
	                    String text = Utils.GetStringFromDict(jsonParams, name);
	                    
	                    if (i == 0)
	                        params += String.format("%s=%s", name, text);
	                    else 
	                        params += String.format("&%s=%s", name, text);
	                } catch (JSONException e) {
	                }
	            }
	        }
		
			tsk.bCanceled = false;
			if (cmd.startsWith("UpdateUser"))
				tsk.bUsePostHttp = true;
			else
				tsk.bUsePostHttp = false;
			tsk.mBaseUrl = baseUrl;
			tsk.mCommand = cmd;
			tsk.mParams = params;
			tsk.mCtx = this;
			// The id comes from the activity-wide counter, and onPostExecute uses it to find and
			// remove this task.
			tsk.mTaskID = mTasksCounter++;
	
			tsk.execute(new String[]{cmd });
	    }
		return tsk;
	}

	private String NumToText(float val)
	{
		// For example, 12.3 gives "10", zero or below gives an empty label, and 6.5 gives "6.5".
		if (val >= 10.f)
			return "10";
		else if (val <= 0.f)
			return "";
		else
			return String.format("%.01f", val);
	}

	private void UpdateProgressBars()
	{
		// The left value is reread from MyApplication on every redraw. The right value changes
		// only in SimulateUserMoleculeOk.
		_mLeftRating = MyApplication.mHappinessRating;
		_barLeftGroup.SetCircleWithValue(_mLeftRating);
		_barRightGroup.SetCircleWithValueAndBarColorAndFillColor(_mRightRating, Utils.ColorWithRGB(29,111,123), Utils.ColorWithRGB(238,238,238));

		_lblLeftRating.setText(NumToText(_mLeftRating));
		_lblRightRating.setText(NumToText(_mRightRating));

		UpdateUsersList();
	}

	private String CompileCompareProfile()
	{
		String res = "";
		// Each set compare value is stored as an index into that attribute's Values array. The set
		// values are joined as "AttributeKey = Value" with " || " between them, for example "k1 =
		// v1 || k2 = v2".
		int tot = MyApplication.mArrAttributes.size();
		for (int i=0 ; i<tot ; i++)
		{
			String prefKey = String.format("profileCompareVal%d", i);
			int val = Prefs.getIntPref(this, prefKey , -1);
			if (val != -1)
			{
				JSONArray arr = Utils.GetArrayFromDict(MyApplication.mArrAttributes.get(i), "Values");
				JSONObject value = Utils.GetDictFromArray(arr, val);
				String szVal = Utils.GetStringFromDict(value, "Value");
				String szKey = Utils.GetStringFromDict(value, "AttributeKey");
				if (res.length()>0)
					res += " || ";
				res += String.format("%s = %s", szKey, szVal);
			}
		}
		return res;
	}

	private void QueryMoleculeSimulation()
	{
		// Clearing the array first makes the redraw below hide every second bar until the new
		// reply arrives.
		_mSimulatedMolecule = new JSONArray();
		UpdateProgressBars();

		String userAttributes = CompileCompareProfile();

		int UserCode = Utils.GetIntFromDict(MyApplication.mUserDict, "Code");

		JSONObject params = new JSONObject();
	    
	    try {
	        params.put("responseType", "json");
	        
	        params.put("CurrentSessionId", MyApplication.mSessionId);
            params.put("UserCode", UserCode);
	        // Encoded here because StartHttpTask puts values into the query string as they are.
	        params.put("UserAttributes",  Utils.urlEncodeParam(userAttributes));
	        
			String baseUrl = Main.GetServerURL(WhatIfResultsPage.this) + "/Users/";
			HttpTask task = StartHttpTask(baseUrl, "SimulateUserMolecule", params, false);
			// The task is tracked and the spinner shown only when the request actually started.
			if (task != null){
				mHttpTasks.add(task);
				TurnRotatingIndicatorOnOff(true);
			}

	    	
	    } catch (JSONException e) {
	    }
	}

	private void SimulateUserMoleculeError(String message)
	{
		String msg = "dbg: ### Send SimulateUserMolecule Error: " + message;

		Main.MyLog('e', msg);

		TurnRotatingIndicatorOnOff(false);
	}

	private void SimulateUserMoleculeOk(JSONArray arr, String string)
	{
		Main.MyLog('e', "dbg: ### Send SimulateUserMolecule Ok");

		TurnRotatingIndicatorOnOff(false);
		if (arr != null){
			try {
				// Parsing the text builds a separate array, so later changes to arr do not touch
				// the stored one.
				_mSimulatedMolecule = new JSONArray(arr.toString());
			} catch (JSONException e) {
			}

			// onPostExecute stored this rating just before this call. If the reply had no
			// HapinessRating item, the previous value stays.
			_mRightRating = MyApplication.mSimulatedHappinessRating;
			UpdateProgressBars();
			
			// A negative rating brings up the no-results alert with APP_REQUEST_BACK, which
			// onActivityResult handles by closing this page.
			if (_mRightRating < 0){
				Utils.ShowAlert(this, getString(R.string.app_name), getString(R.string.no_whatif_results), getString(R.string.back), APP_REQUEST_BACK);
			}
		}
	}
}
