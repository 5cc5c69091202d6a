/*
 * Same lifecycle base as the action-bar activity, but built on the sliding-menu activity. Locale
 * setup from shared preferences precedes super.onCreate, and a version check tagged with the
 * runtime class name is posted to run three seconds after creation. Analytics tracking starts and
 * stops with onStart and onStop, and results with request code 1002 go to the billing fragment
 * before the superclass sees them. The helper fragments are each fetched once through
 * getInstance(this) and cached in fields.
 */
package com.bellenor.tt.transit.android.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.bellenor.tt.cg.an.lib.activity.CustomSlidingActivity;
import com.bellenor.tt.cg.an.lib.location.GetLocationFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.google.analytics.tracking.android.EasyTracker;

public class BaseSlidingActivity extends CustomSlidingActivity
	implements TaskFragment.ITaskFragmentActivity, DialogsFragment.IDialogsFragmentActivity, GetLocationFragment.IGetLocationFragmentActivity, BillingFragment.IBillingFragmentActivity
{			
	private TaskFragment taskFragment;
	private DialogsFragment dialogsFragment;	
	private GetLocationFragment getLocationFragment;
	private BillingFragment billingFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
    	final GlobalContext gct = GlobalContext.get(this);    	    	
    	// Runs before super.onCreate, so the locale call happens ahead of anything the superclass
    	// does during creation.
    	gct.getSharedPrefDb().setupLocale(this); 
    	
        super.onCreate(savedInstanceState);
        
        if (canCheckTtVersionsOnCreate())
		{
		    // The Handler is bound to the thread running onCreate, so run() executes on that
		    // thread after the 3000 ms delay.
		    final Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        public void run() {
		        	gct.getUpdateDb().checkVersions(BaseSlidingActivity.this.getClass().getSimpleName());		            
		        }
		    }, 3000);
		}
    }        
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
    	// request code used for billing purchases
    	if (requestCode == 1002)
    		getBillingFragment().onActivityResult(requestCode, resultCode, data);
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onStart() 
    {
        super.onStart();
        // Paired with activityStop in onStop, so each visible period of the activity is reported
        // to the analytics tracker.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() 
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    
	public TaskFragment getTaskFragment() 
	{
		if (taskFragment == null)
			taskFragment = TaskFragment.getInstance(this);
		return taskFragment;
	}
	public DialogsFragment getDialogsFragment() 
	{
		if (dialogsFragment == null)
			dialogsFragment = DialogsFragment.getInstance(this);
		return dialogsFragment;
	}	
	public GetLocationFragment getGetLocationFragment() 
	{
		if (getLocationFragment == null)
			getLocationFragment = GetLocationFragment.getInstance(this);
		return getLocationFragment;
	}
	/**
	 * Also reached from onActivityResult, so a billing result can create this fragment if nothing
	 * asked for it earlier.
	 */
	public BillingFragment getBillingFragment() 
	{
		if (billingFragment == null)
			billingFragment = BillingFragment.getInstance(this);
		return billingFragment;
	}	
	
	/**
	 * Returns whether a version check should be scheduled 3 seconds after this activity is created.
	 * @return If this activity can initiate the version check on create.
	 */
	public boolean canCheckTtVersionsOnCreate()
	{
		return true;
	}
}
