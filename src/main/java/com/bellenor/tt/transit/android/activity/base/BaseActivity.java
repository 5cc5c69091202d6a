/*
 * Base for app activities on the action-bar fragment activity. onCreate sets up the locale from
 * shared preferences before the superclass runs, then, unless a subclass opts out, schedules a
 * version check three seconds later on the creating thread. onStart and onStop pair the analytics
 * tracker calls, and onActivityResult hands billing results to the billing fragment. Four getters
 * each create a helper fragment on first use and cache it for later calls.
 */
package com.bellenor.tt.transit.android.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bellenor.tt.cg.an.lib.location.GetLocationFragment;
import com.bellenor.tt.cg.an.lib.task.TaskFragment;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.dialog.DialogsFragment;
import com.google.analytics.tracking.android.EasyTracker;

public class BaseActivity extends SherlockFragmentActivity
	implements TaskFragment.ITaskFragmentActivity, DialogsFragment.IDialogsFragmentActivity, GetLocationFragment.IGetLocationFragmentActivity, BillingFragment.IBillingFragmentActivity
{			
	/**
	 * Each stays null until its getter first runs, so reading one of these fields directly can
	 * yield null.
	 */
	private TaskFragment taskFragment;
	private DialogsFragment dialogsFragment;	
	private GetLocationFragment getLocationFragment;
	private BillingFragment billingFragment;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
    	final GlobalContext gct = GlobalContext.get(this); 
    	gct.getSharedPrefDb().setupLocale(this);
    	
        super.onCreate(savedInstanceState);
        // The name passed to the check is that of the runtime subclass, so a subclass named
        // MainActivity reports MainActivity, not BaseActivity.
        if (canCheckTtVersionsOnCreate())
		{
		    Handler handler = new Handler();
		    handler.postDelayed(new Runnable() {
		        public void run() {
		        	gct.getUpdateDb().checkVersions(BaseActivity.this.getClass().getSimpleName());		            
		        }
		    }, 3000);
		}
    }        
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	// request code used for billing purchases
    	if (requestCode == 1002)
    		getBillingFragment().onActivityResult(requestCode, resultCode, data);
    	// Super is called for every request code, including 1002 after the billing fragment has
    	// already seen it.
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onStart() 
    {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() 
    {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    
	/**
	 * Created with getInstance(this) on the first call only; later calls return the same cached
	 * object.
	 */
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
	public BillingFragment getBillingFragment() 
	{
		if (billingFragment == null)
			billingFragment = BillingFragment.getInstance(this);
		return billingFragment;
	}	
	
	public boolean canCheckTtVersionsOnCreate()
	{
		return true;
	}
}
