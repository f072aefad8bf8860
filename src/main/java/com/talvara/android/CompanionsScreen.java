/*
 * Shows a list of companion groups on a screen that wakes the display and lifts the keyguard, then
 * returns the tapped group to the caller. onCreate reads the title and caller tag from the intent
 * extras, takes both screen locks, loads _mCompanionGroups and builds the list through UpdateList.
 * The adapter and the item-click handler both index that same list by row position. A tap looks
 * for a matching chat group in MyApplication.mArrChats: on a match the result carries its code
 * under result code 99, otherwise it carries the category data for a new group with RESULT_OK.
 * onResume and onPause take and give back the locks, and onDestroy frees whatever is still held.
 */
package com.talvara.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanionsScreen extends MyActivity
{
    //===============
    // Members
    //==============
    private ListView _lstCompanions;
    /**
     * Caller tag from the "calledFrom" extra, empty when absent; the value "NewPostScreen" (any
     * case) selects the compact row layout without companion rows, and anything else selects the
     * expanded one.
     */
    private String mCompanionsScreenCalledFrom;

    private KeyguardManager.KeyguardLock mKeyguardLock=null;
    private PowerManager.WakeLock mWakeLock=null;
    /**
     * Group records shown in the list, replaced in onCreate; adapter row positions and click
     * positions index straight into it.
     */
    private ArrayList<JSONObject> _mCompanionGroups=new ArrayList<JSONObject>();


	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent .onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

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
        setContentView(R.layout.activity_companions_screen);
        
        String szTitle=null;
        mCompanionsScreenCalledFrom="";
        
		// Both extras are optional; with no extras the title stays null and the caller tag stays
		// empty.
		Bundle data = getIntent().getExtras();
		if (data != null)
		{
			szTitle=data.getString("title");
			mCompanionsScreenCalledFrom=data.getString("calledFrom", "");
		}
		
		TextView  lblTitle = (TextView ) findViewById(R.id.lblTitle);
		// A null title leaves the label empty.
		lblTitle.setText(szTitle);
		
		ImageButton btnBack= (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Main.PlayButtonClick(CompanionsScreen.this);
				
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		_lstCompanions= (ListView) findViewById(R.id.lstCompanions);

		_lstCompanions.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
    					@Override
    					public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
    					{
    						Main.PlayButtonClick(CompanionsScreen.this);

    						// A click position beyond the loaded list does nothing, and the screen
    						// stays open.
    						if(pos<_mCompanionGroups.size())
    	       	{
         	    		// The launching intent itself is reused as the result, so its original
         	    		// extras travel back to the caller together with the ones added below.
         	    		final Intent intent =getIntent();
         	    		final JSONObject rec=_mCompanionGroups.get(pos);
      		              
         	    		int catCode            =Utils.GetIntFromDict(rec, "categoryCode");
                 int subCatCode         =Utils.GetIntFromDict(rec, "subCategoryCode");
                 int pageCode           =Utils.GetIntFromDict(rec, "pageCode");
                 String catName         =Utils.GetStringFromDict(rec, "categoryName");

         	    		// Returns a chat group code or -1; only a code above zero counts as an
         	    		// existing group, so a match whose Code is zero or less is handled as new.
         	    		int ExistingGroupCode=CheckIfCompanionsGroupExistsFor(rec);
         	    		int res = RESULT_CANCELED;

         	    		if (ExistingGroupCode>0)
         	    		{
         	    			//======================================
         	    			// Group already exists, open it
         	    			//======================================
              		    intent.putExtra("groupCode",	ExistingGroupCode);
              		    // A custom result code, distinct from RESULT_OK (-1) and RESULT_CANCELED
              		    // (0), tells the caller to open the group in "groupCode" instead of
              		    // creating one.
              		    res = 99;
         	    		}
         	    		else
         	    		{
         	    			//======================================
         	    			// Create new group for these companions
         	    			//======================================
              		    intent.putExtra("catName",		catName);
              		    // The most specific code wins: page, then subcategory, then category. For
              		    // pageCode 0 and subCategoryCode 7 the result carries catType
              		    // "Entity-SubCategory" with catCode 7.
              		    if(pageCode>0)
              		    {
                     		intent.putExtra("catType","Entity-Page");
                     		intent.putExtra("catCode",pageCode);
                 	    } else if (subCatCode>0)
                   	{
                     		intent.putExtra("catType","Entity-SubCategory");
                     		intent.putExtra("catCode",subCatCode);
                 	    } else
                 	    {
                     		intent.putExtra("catType","Entity-Category");
                     		intent.putExtra("catCode",catCode);
                 	    }

                  	res = RESULT_OK;
         	    		}
         	    		
                 setResult(res, intent);   
                 finish();
      		    }    			
    				}			
			});
		
		
		//****************************************
		//* this is to turn on the  screen  *****
		//***************************************/
        mWakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // Held while this screen is in the foreground. ACQUIRE_CAUSES_WAKEUP turns the screen on when this screen opens.
        mWakeLock.acquire();

        KeyguardManager keyguardManager = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        mKeyguardLock = keyguardManager.newKeyguardLock("TAG");
        // Stays disabled while this screen is in the foreground, so the list can appear over the lock
        // screen.
        mKeyguardLock.disableKeyguard();

        //=========================================
        _mCompanionGroups = Utils.GetCompanionGroups();
        // The first call installs the adapter; later calls would refresh it in place.
        UpdateList();
    }
    
    /**
     * Frees the locks still held at teardown. The wake lock is checked with isHeld because onPause
     * may already have released it, and both fields are nulled so that a repeated call does
     * nothing.
     */
    protected void onDestroy()
    {
        if (mKeyguardLock != null)
        {
            mKeyguardLock.reenableKeyguard();       
            mKeyguardLock = null;
        }

        if (mWakeLock != null && mWakeLock.isHeld())
        {
            mWakeLock.release();       
            mWakeLock = null;
        }

        super.onDestroy(); 
    }
    
    protected void onResume()
    {
        // The locks are taken back before the base class resumes; the base onResume also stops the
        // application's activity transition timer.
        TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, true);
        super.onResume();    	    
    }
    
    protected void onPause()
    {
        // Gives back the keyguard and the wake lock while the screen is hidden, then lets the base
        // class start the transition timer.
        TurnScreenLocksOnOff(mWakeLock, mKeyguardLock, false);
        super.onPause();       

    }
    
    //===============================================================================
    private int CheckIfCompanionsGroupExistsFor(final JSONObject posting)
    {
    	// Reads the posting's three codes and scans the chat groups in order, returning the Code
    	// of the first match or -1 when none matches.
    	int categoryCode        =Utils.GetIntFromDict(posting, "categoryCode");
      int subCategoryCode     =Utils.GetIntFromDict(posting, "subCategoryCode");
      int pageCode            =Utils.GetIntFromDict(posting, "pageCode");

    	JSONObject group=null;
    	
      final int tot=MyApplication.mArrChats.size();
      for(int n=0;n<tot;n++)
      {
         	group = MyApplication.mArrChats.get(n);
         	int groupCode         =Utils.GetIntFromDict(group, "Code");
         	int TargetHapinessRateItemCode            	=Utils.GetIntFromDict(group, "TargetHapinessRateItemCode");
         	String TargetHapinessRateType         		=Utils.GetStringFromDict(group, "TargetHapinessRateType");
         	String TargetAttributes         					=Utils.GetStringFromDict(group, "TargetAttributes");

          // Only companion groups qualify: they need a non-empty type, a non-zero item code and
          // TargetAttributes equal to "Companions = Companions", ignoring case.
          if(TargetAttributes!=null && TargetAttributes.length()>0 &&
             TargetHapinessRateType!=null && TargetHapinessRateType.length()>0 &&
             TargetHapinessRateItemCode!=0  &&  TargetAttributes.equalsIgnoreCase("Companions = Companions"))	// Group for Companions - by Category/SubCategory/Page
          {
    	    	// The type string picks which posting code is compared. A type containing "Page"
    	    	// compares pageCode, else one containing "SubCategory" compares subCategoryCode,
    	    	// else categoryCode is used. For a group typed "Entity-SubCategory" with item code
    	    	// 12, a posting with subCategoryCode 12 matches whatever its category code is.
    	    	if(TargetHapinessRateType.contains("Page"))
    	    	{
    	    		if(TargetHapinessRateItemCode == pageCode)
    	    		{
       	    		return groupCode;
    	    		}
    	    	}
    	    	else if(TargetHapinessRateType.contains("SubCategory"))
    	    	{
    	    		if(TargetHapinessRateItemCode == subCategoryCode)
    	    		{
       	    		return groupCode;
    	    		}
    	    	}
    	    	else
    	    	{
    	    		if(TargetHapinessRateItemCode == categoryCode)
    	    		{
       	    		return groupCode;
    	    		}
    	    	}
    			}
      	}

      // No chat group matched, so the caller builds a new-group result.
      return -1;
    }
    //====================================================
    private void UpdateList()
    {
        // Adapter work is posted to the UI thread. The first call installs a new adapter, and
        // later calls refresh the existing one and notify the list.
        CompanionsScreen.this.runOnUiThread(new Runnable()
    	  {
    		    public void run()
    		    {
    					if(_lstCompanions!=null)
    					{
    		    		CompanionGroupsAdapter adp =(CompanionGroupsAdapter)_lstCompanions.getAdapter();
    		    		if(adp==null)
    		    		{
    		    		    _lstCompanions.setAdapter(new CompanionGroupsAdapter(CompanionsScreen.this));
    		    		}
    		    		else
    		    		{
    		    	      adp.UpdateData();
    		    	      adp.notifyDataSetChanged();
    		    		} 
    					}
    				}
    			});
    }

    //==============================================================================================
    private class CompanionGroupsAdapter extends BaseAdapter
    {
    	/**
    	 * The adapter keeps no copy of the data, so the row count and row contents always follow
    	 * the current contents of _mCompanionGroups.
    	 */
    	private LayoutInflater mInflater;
    	
    	
    	
    	public CompanionGroupsAdapter(Context context)
    	{
    		mInflater = LayoutInflater.from(context);
    	    // The context must be a CompanionsScreen, as the cast fails otherwise; it is used for
    	    // image loading and dp conversion.
    	    mCtx= (CompanionsScreen) context;
    	    UpdateData();
        }
    	
    	public void UpdateData()
    	{
    	}

    	@Override
  	  public int getCount()
  	  {
  	  	return _mCompanionGroups.size();
  	  }

  	  @Override
  	  public Object getItem(int position)
  	  {
  	  	// Returns the position rather than the record; the click handler reads the record from
  	  	// _mCompanionGroups directly.
  	  	return position;
  	  }

  	  @Override
  	  public long getItemId(int position)
  	  {
  	  	return position;
  	  }
  	  
  	  private CompanionsScreen  mCtx;
  	  
  	  @Override
  	  public View getView(int position, View convertView, ViewGroup parent)
  	  {
          final JSONObject rec=_mCompanionGroups.get(position);  	      

          // The holder is built fresh on each call and never attached to the view; it only gathers
          // the child views looked up for this row.
          CompanionCellViewHolder holder = new CompanionCellViewHolder();
                
          // A fresh row view is inflated every time; recycled views are not reused
          if(mCompanionsScreenCalledFrom.equalsIgnoreCase("NewPostScreen"))
          {
          	convertView = mInflater.inflate(R.layout.list_item_companion_group , null);
          }
          else
          {
          	// Only the expanded layout has the five companion rows and the separator. In the
          	// compact layout those holder fields stay null, so every later use of them sits behind
          	// the same caller-tag check.
          	convertView = mInflater.inflate(R.layout.list_item_companion_group_expanded , null);
          	holder.relUser1             	= (RelativeLayout) convertView.findViewById(R.id.relUser1);
          	holder.lblUser1Name             = (FontableTextView) convertView.findViewById(R.id.lblUser1Name);
          	holder.lblUser1Rating           = (FontableTextView) convertView.findViewById(R.id.lblUser1Rating);

          	holder.relUser2             	= (RelativeLayout) convertView.findViewById(R.id.relUser2);
          	holder.lblUser2Name             = (FontableTextView) convertView.findViewById(R.id.lblUser2Name);
          	holder.lblUser2Rating           = (FontableTextView) convertView.findViewById(R.id.lblUser2Rating);

          	holder.relUser3             	= (RelativeLayout) convertView.findViewById(R.id.relUser3);
          	holder.lblUser3Name             = (FontableTextView) convertView.findViewById(R.id.lblUser3Name);
          	holder.lblUser3Rating           = (FontableTextView) convertView.findViewById(R.id.lblUser3Rating);

          	holder.relUser4             	= (RelativeLayout) convertView.findViewById(R.id.relUser4);
          	holder.lblUser4Name             = (FontableTextView) convertView.findViewById(R.id.lblUser4Name);
          	holder.lblUser4Rating           = (FontableTextView) convertView.findViewById(R.id.lblUser4Rating);

          	holder.relUser5             	= (RelativeLayout) convertView.findViewById(R.id.relUser5);
          	holder.lblUser5Name             = (FontableTextView) convertView.findViewById(R.id.lblUser5Name);
          	holder.lblUser5Rating           = (FontableTextView) convertView.findViewById(R.id.lblUser5Rating);

          	holder.lblGraySep             = convertView.findViewById(R.id.lblGraySep);
          }
          	
          // The icon and name views exist in both layouts.
          holder.imgIcon             = (iOSCircleView) convertView.findViewById(R.id.imgIcon);
          holder.imgPageIcon         = (ImageView) convertView.findViewById(R.id.imgPageIcon);
          holder.lblName             = (FontableTextView) convertView.findViewById(R.id.lblName);


    			int catCode            =Utils.GetIntFromDict(rec, "categoryCode");
    			int subCatCode         =Utils.GetIntFromDict(rec, "subCategoryCode");
    			int pageCode           =Utils.GetIntFromDict(rec, "pageCode");
    			String catName         =Utils.GetStringFromDict(rec, "categoryName");

    			// Any non-zero pageCode shows the page logo. Otherwise the circle icon is built
    			// from the subcategory when its code is non-zero, and from the category when it is
    			// not.
    			if(pageCode!=0)
    			{ 
    				//======================================
    				// Page: show the page logo
    				//======================================
             	holder.imgIcon.setVisibility(View.GONE);

             	holder.imgPageIcon.setImageBitmap(null);
                 
     	        String imgPath="http://content.app.example/images/pages/page_"+pageCode+".png";      	        
     	        
     	        try                                                                                           
     	    	{                                                                                             
     	        // Loads the page logo, from an address built from pageCode, into a 96 by 96 image,
     	        // passing the generic logo drawable as well; an IOException is dropped and leaves
     	        // the image cleared.
     	        ShShBitmapUtils.readImageFromUrl(mCtx, imgPath, holder.imgPageIcon, 96, 96, R.drawable.generic_logo_colored_88);

     	    	}                                                                                             
     			  catch (IOException e)                                                                    
     			  {                                                                                         
     			  }                                                                                             
    			}
    			else
    			{
    				//======================================
    				// Category / SubCategory: show the colored circle icon
    				//======================================

             	holder.imgPageIcon.setImageBitmap(null);

     	        holder.imgIcon.setVisibility(View.VISIBLE);
     	        
     	        if(subCatCode!=0)
     					{
     	 					// Color and icon come from the subcategory code, the same color is
     	 					// passed twice, and the icon width is 24 dp converted to pixels.
     	 					int color=Utils.ColorForSubCategoryByCode(subCatCode); 
     	 					int newImageId=Utils.ResIdFromSubCatCode(subCatCode);
     	 					holder.imgIcon.SetCircleWithColor(color, color, newImageId);
     	 					holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));

     					}	
     	 				else
     					{
     	 					int color=Utils.ColorForCategoryByCode(catCode); 
     	 					int newImageId=Utils.ResIdFromCatCode(catCode);
     	 					holder.imgIcon.SetCircleWithColor(color, color, newImageId);
     	 					holder.imgIcon.setImageWidth(Splash.CalcDPIToReal(mCtx, 24));
    					}	
     	        
    			}
    			
    			// The row title puts catName into the format string from resources.
    			holder.lblName.setText(String.format(getString(R.string.my_x_compaions_fmt), catName));
    			 		 
    	    	if(!mCompanionsScreenCalledFrom.equalsIgnoreCase("NewPostScreen"))
    	    	{
                	// All five rows start hidden, so a group with fewer companions, or a failed
                	// read, shows only the rows that were filled.
                	holder.relUser1.setVisibility(View.GONE);
                	holder.relUser2.setVisibility(View.GONE);
                	holder.relUser3.setVisibility(View.GONE);
                	holder.relUser4.setVisibility(View.GONE);
                	holder.relUser5.setVisibility(View.GONE);
                	try
                	{
      	    			// getJSONArray throws when "arrCompanions" is missing or is not an array;
      	    			// the catch below then leaves every row hidden.
      	    			final JSONArray arrCompanions=rec.getJSONArray("arrCompanions");
      	    			if(arrCompanions!=null)
      	    			{
      	    				//================
      	    				// 5 max
      	    				//================
      	    				JSONObject  user;

      	    				// At most the first five companions are shown, and any further entries
      	    				// are ignored. With three companions, rows 1 to 3 are filled and rows
      	    				// 4 and 5 stay hidden.
      	    				int totCompanions=arrCompanions.length();
      	    				if(totCompanions>0)
      	    				{
      	    					  user = arrCompanions.getJSONObject(0);
                        holder.relUser1.setVisibility(View.VISIBLE);
                        holder.lblUser1Name.setText(Utils.GetStringFromDict(user, "userName"));
      	    					  int rating =Utils.GetIntFromDict(user, "categoryRating");
                        // Negative ratings display as 0, so a rating of -1 in category "Food"
                        // shows "Food: 0".
                        if(rating<0)
                        	rating=0;
                        holder.lblUser1Rating.setText(catName+": "+rating);
      	    				}
      	    				
      	    				if(1<totCompanions)
      	    				{
       	    					  user = arrCompanions.getJSONObject(1);
                        holder.relUser2.setVisibility(View.VISIBLE);
                        holder.lblUser2Name.setText(Utils.GetStringFromDict(user, "userName"));
       	    					  int rating =Utils.GetIntFromDict(user, "categoryRating");
                        if(rating<0)
                        	rating=0;
                        holder.lblUser2Rating.setText(catName+": "+rating);
      	    				}

      	    				if(2<totCompanions)
      	    				{
       	    					  user = arrCompanions.getJSONObject(2);
                        holder.relUser3.setVisibility(View.VISIBLE);
                        holder.lblUser3Name.setText(Utils.GetStringFromDict(user, "userName"));
       	    					  int rating =Utils.GetIntFromDict(user, "categoryRating");
                        if(rating<0)
                        	rating=0;
                        holder.lblUser3Rating.setText(catName+": "+rating);
      	    				}

      	    				if(3<totCompanions)
      	    				{
       	    					  user = arrCompanions.getJSONObject(3);
                        holder.relUser4.setVisibility(View.VISIBLE);
                        holder.lblUser4Name.setText(Utils.GetStringFromDict(user, "userName"));
       	    					  int rating =Utils.GetIntFromDict(user, "categoryRating");
                        if(rating<0)
                        	rating=0;
                        holder.lblUser4Rating.setText(catName+": "+rating);
      	    				}

      	    				if(4<totCompanions)
      	    				{
       	    					  user = arrCompanions.getJSONObject(4);
                        holder.relUser5.setVisibility(View.VISIBLE);
                        holder.lblUser5Name.setText(Utils.GetStringFromDict(user, "userName"));
       	    					  int rating =Utils.GetIntFromDict(user, "categoryRating");
                        if(rating<0)
                        	rating=0;
                        holder.lblUser5Rating.setText(catName+": "+rating);
      	    				}
      	    			}
                	}
                	catch(JSONException je) 
                	{ 
                	}
                	
            	   // The separator is hidden only on the last row, for example row index 4 of 5.
            	   holder.lblGraySep.setVisibility(position == _mCompanionGroups.size() -1 ? View.GONE : View.VISIBLE);
               }

               return convertView;
  	  }
    }

    //===================================================
    static class CompanionCellViewHolder 
    { 
      int index;

      /**
       * Child views found in one row view; the user rows and the separator are set only for the
       * expanded layout.
       */
      iOSCircleView imgIcon;
      ImageView imgPageIcon;
      FontableTextView lblName;
      
      
      RelativeLayout relUser1;
      FontableTextView lblUser1Name;
      FontableTextView lblUser1Rating;

      RelativeLayout relUser2;
      FontableTextView lblUser2Name;
      FontableTextView lblUser2Rating;

      RelativeLayout relUser3;
      FontableTextView lblUser3Name;
      FontableTextView lblUser3Rating;

      RelativeLayout relUser4;
      FontableTextView lblUser4Name;
      FontableTextView lblUser4Rating;

      RelativeLayout relUser5;
      FontableTextView lblUser5Name;
      FontableTextView lblUser5Rating;
      
      View lblGraySep; 
    }	


    @Override
   	public boolean onKeyDown(int keyCode, KeyEvent event)
   	{
   		  // Back plays the click sound and finishes with RESULT_CANCELED, then still falls through
   		  // to the base handler below.
   		  if(keyCode == KeyEvent.KEYCODE_BACK)
   		  {
     		  	Main.PlayButtonClick(CompanionsScreen.this);
     		  	setResult(RESULT_CANCELED);
     		  	finish();
   		  }

   		  // Menu is consumed here, so the base class never sees it; all other keys go to the base
   		  // handler.
   		  if(keyCode == KeyEvent.KEYCODE_MENU)
   		  {
       		return true;
   		  }
   		  else
   		  {
           return super.onKeyDown(keyCode, event);   		  	
   		  }
   	}
}
