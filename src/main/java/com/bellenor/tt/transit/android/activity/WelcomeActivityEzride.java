/*
 * Welcome screen that waits for two inputs, the timetable infos in the common db and the
 * welcome/licence result of the TASK_EZ_TI call, and then shows a download page or a continue
 * page. tryShowContent makes every page decision and starts whichever fetch is still missing. It
 * is called from onCreate, from each task result, after a promo code is entered, and from the
 * billing, products and download receivers. The download receiver is only registered between
 * onStart and onStop, and it feeds the three download fields that tryShowContent and
 * refreshDownloadProgress read. Any change that can affect licences clears ezTiResult, which
 * forces a refetch; ezTiResult also survives recreation through SavedState.
 */
package com.bellenor.tt.transit.android.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.cg.an.cmn.CmnGroupFunc;
import com.bellenor.tt.cg.an.cpp.CppUtils;
import com.bellenor.tt.cg.an.lib.base.ApiBase;
import com.bellenor.tt.cg.an.lib.base.ApiDataIO;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces;
import com.bellenor.tt.cg.an.lib.utils.AnimationUtils;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.activity.base.BaseActivity;
import com.bellenor.tt.transit.android.billing.BillingFragment;
import com.bellenor.tt.transit.android.common.CommonClasses;
import com.bellenor.tt.transit.android.common.EzrContext;
import com.bellenor.tt.transit.android.db.ProductsDb;
import com.bellenor.tt.transit.android.dialog.EnterTextDialog;
import com.bellenor.tt.transit.android.dialog.ProductsDialog;
import com.bellenor.tt.transit.android.service.DownloaderService;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.LocationUtils;
import com.bellenor.tt.transit.android.utils.TimeAndDistanceUtils;
import com.bellenor.tt.transit.android.view.TiledBitmapView;
import com.bellenor.tt.transit.android.ws.cg.CgwsEzrTtData;
import com.google.common.collect.ImmutableList;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.HashMap;

import org.joda.time.DateMidnight;

public class WelcomeActivityEzride extends BaseActivity
	implements TaskInterfaces.ITaskResultListener, EnterTextDialog.OnEnterTextDialogDone, CommonClasses.IProductsDialogListener
{
	/**
	 * Tag that identifies the promo code dialog; onEnterTextDialogDone throws for any other tag.
	 */
	private static final String DIALOG_ID_ENTER_PROMO_CODE = "DIALOG_ID_ENTER_PROMO_CODE";
	
	/**
	 * These ids both start tasks through the task fragment and route results in onTaskCompleted,
	 * where any unknown id throws.
	 */
	private static final String TASK_GET_TT_INFOS 	= "TASK_GET_TT_INFOS";
	private static final String TASK_EZ_TI 			= "TASK_EZ_TI";
	
	private TextView title, subtitle;
	private View content;
	private View pageLoading, pageDownload, pageContinue;
	private TextView textDownload;
	private Button btnDownload;
	private View progressRoot;
	private View btnCancelDownload;
	private TextView progressText;
	private ProgressBar progressBarDownload;
	private TextView textLicense;
	private Button btnContinue, btnBuyLicense;
	
	private TiledBitmapView logoVehs;
	private ObjectAnimator logoVehsAnim;
	
	/**
	 * Gives access to the usage, common, products and licence dbs and to the param factory used
	 * below.
	 */
	private EzrContext gct;

	/**
	 * Last state reported by DownloaderService; the receiver compares it with equals to tell a
	 * real state change from a pure progress tick.
	 */
	private DownloaderService.DownloadCgState currDownloadCgState = DownloaderService.DownloadCgState.DEFAULT;
	/**
	 * Progress of the current file on a 0..10000 scale, because refreshDownloadProgress multiplies
	 * it by the file size and divides by 10000. The value 10000 itself is shown as the
	 * data-generation stage, and -1 means nothing has been reported. tryShowContent also treats -2
	 * as an active download.
	 */
	private int currDwnProgress = -1;
	/**
	 * Size of the file being downloaded, or -1 when unknown; negative values are clamped to 0
	 * before they are used in byte counts.
	 */
	private int currDwnFileSize = -1;
	
	
	/**
	 * Null until TASK_EZ_TI succeeds. It is reset to null when a promo code, billing or products
	 * change arrives, so that tryShowContent requests it again.
	 */
	private CgwsEzrTtData.CgwsEzTiResult ezTiResult;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.bellenor.tt.ezride.R.layout.welcome_activity_ezride);
        
        title = (TextView) findViewById(com.bellenor.tt.ezride.R.id.title);
        subtitle = (TextView) findViewById(com.bellenor.tt.ezride.R.id.subtitle);
        content = findViewById(com.bellenor.tt.ezride.R.id.content);
        pageLoading = findViewById(com.bellenor.tt.ezride.R.id.page_loading);
        pageDownload = findViewById(com.bellenor.tt.ezride.R.id.page_download);
        pageContinue = findViewById(com.bellenor.tt.ezride.R.id.page_continue);
        textDownload = (TextView) findViewById(com.bellenor.tt.ezride.R.id.text_download);
        btnDownload = (Button) findViewById(com.bellenor.tt.ezride.R.id.btn_download);
        progressRoot = findViewById(com.bellenor.tt.ezride.R.id.progress_root);
        btnCancelDownload = findViewById(com.bellenor.tt.ezride.R.id.btn_cancel_download);
        progressText = (TextView) findViewById(com.bellenor.tt.ezride.R.id.progress_text);
		progressBarDownload = (ProgressBar) findViewById(com.bellenor.tt.ezride.R.id.progress_bar_download);
        textLicense = (TextView) findViewById(com.bellenor.tt.ezride.R.id.text_trial);
        btnContinue = (Button) findViewById(R.id.btn_continue);
        btnBuyLicense = (Button) findViewById(com.bellenor.tt.ezride.R.id.btn_buy_license);
        logoVehs = (TiledBitmapView) findViewById(com.bellenor.tt.ezride.R.id.logo_vehs);
        
        gct = EzrContext.get(this);

		// Hidden first so that the delayed fades below start from an invisible state.
		title.setVisibility(View.INVISIBLE);
		subtitle.setVisibility(View.INVISIBLE);
		content.setVisibility(View.INVISIBLE);
		logoVehs.setVisibility(View.INVISIBLE);
        
        // Created on the UI thread in onCreate, so the posted runnables also run on the UI thread.
        final Handler handler = new Handler();

        
        Drawable logoDrawable = getResources().getDrawable(com.bellenor.tt.ezride.R.drawable.logo_vehs);
		// Only a BitmapDrawable exposes a bitmap to hand to the tiled view; the view's height is
		// set to the bitmap height so the strip matches the image.
		if (logoDrawable instanceof BitmapDrawable)
		{
			Bitmap bmp = ((BitmapDrawable) logoDrawable).getBitmap();
			logoVehs.setBitmap(bmp);
			
			logoVehs.getLayoutParams().height = bmp.getHeight();
			logoVehs.requestLayout();
		}
			

                
        btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Does nothing until the result is known, because the timetable idents and file
				// sizes to download come from it.
				if (ezTiResult != null)
				{
					ImmutableList.Builder<DownloaderService.DownloadCgId> idents = ImmutableList.builder();
					for (CgwsEzrTtData.CgwsEzTt tt : ezTiResult.getTts())
					{
						idents.add(new DownloaderService.DownloadCgId(tt.getIdent(), tt.getFileSize()));
					}
					// Asks the service with code 0 for one DownloadCgId per timetable. Progress
					// does not come back here but through onDownloadCgProgressReceiver.
					startService(DownloaderService.createIntent(WelcomeActivityEzride.this, new DownloaderService.DownloaderServiceParam(0,
							idents.build(), ImmutableList.<String> of())));
				}
			}
		});
        
        btnCancelDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Sends code 2 with empty lists; the resulting state arrives through the same
				// progress receiver.
				startService(DownloaderService.createIntent(WelcomeActivityEzride.this, new DownloaderService.DownloaderServiceParam(2,
						ImmutableList.<DownloaderService.DownloadCgId> of(), ImmutableList.<String> of())));
			}
		});
        
        btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// finish() only marks the activity for closing, so the lines after it still run.
				// MainActivity opens on the journeys item, and the usage db then records that the
				// app has been run before.
				finish();
				startActivity(MainActivity.createIntent(WelcomeActivityEzride.this, com.bellenor.tt.ezride.R.id.journeys, null));
				
				gct.getUsageDb().setWasRunBefore(true);
			}
		});
        
        btnBuyLicense.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{ 
				// Purchases are not read from this dialog; they reach the screen through the
				// billing and products receivers, which clear ezTiResult and refresh the page.
				ProductsDialog dialog = ProductsDialog.newInstance(false);
				dialog.show(getSupportFragmentManager(), ProductsDialog.FRAGMENT_TAG);
			}
		});
        
        // Staged intro: the title fades in at 200 ms, the subtitle at 800 ms, and the content with
        // the vehicle strip at 1300 ms.
        handler.postDelayed(new Runnable()
		{
        	@Override
            public void run()
        	{
        		AnimationUtils.fadeInView(title);
        	}
        }, 200);
        
        handler.postDelayed(new Runnable()
		{
        	@Override
            public void run()
        	{
        		AnimationUtils.fadeInView(subtitle);
        	}
        }, 800);
        
        handler.postDelayed(new Runnable()
        {
        	@Override
            public void run()
        	{
        		content.setVisibility(View.VISIBLE);
        		logoVehs.setVisibility(View.VISIBLE);
        		
        		AnimatorSet set = new AnimatorSet();
    	        set.playTogether(
    	        		ObjectAnimator.ofFloat(logoVehs, "alpha", 0, 1),
    	        		ObjectAnimator.ofFloat(content, "alpha", 0, 1)
    	        );
    	        set.setDuration(AnimationUtils.getShortAnimTime(WelcomeActivityEzride.this));
    	        set.addListener(new AnimatorListenerAdapter() 
    	        {
    	        	// A cancelled fade still starts the scrolling strip, so the loop runs even
    	        	// when the fade is interrupted.
    	        	@Override
    	        	public void onAnimationCancel(Animator animation)
    	        	{
    	        		onAnimationEnd(animation);
    	        	}
    	        	
    	        	@Override
    	        	public void onAnimationEnd(Animator animation)
    				{
    					// endless scrolling of the vehicles strip
    					final ObjectAnimator anim = ObjectAnimator.ofFloat(logoVehs, "offset", 0, 1);
    				    // Animates the view's offset from 0 to 1 every 13 seconds, linearly and
    				    // without end; the animator is kept so onDestroy can cancel it.
    				    anim.setRepeatCount(ObjectAnimator.INFINITE);
    				    anim.setDuration(13000);
    				    anim.setInterpolator(new LinearInterpolator());
    				    anim.setStartDelay(300);
    				    anim.start();
    				    logoVehsAnim = anim;
    				}
    	        	
    	        });
    	        set.start();
    	        
        	}
        }, 1300);
       
        
        // Restoring the result avoids repeating TASK_EZ_TI after recreation. The timetable infos
        // need no saving because they are kept in the common db.
        if (savedInstanceState != null)
    	{
    		SavedState ss = savedInstanceState.getParcelable(WelcomeActivityEzride.class.getName());
    		this.ezTiResult = ss.getEzTiResult();
    	}
        

    	tryShowContent();
    }
    
    @Override
    public void onStart()
    {
    	super.onStart();
    	
    	// Cleared before the receiver is registered again, because broadcasts are not received
    	// between onStop and onStart and old values may be stale.
    	resetDownState();
    	
    	onDownloadCgProgressReceiver.register(this);
    	onBillingFragmentChangedReceiver.register(this);
		onProductsDbChangedReceiver.register(this, false);
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	
    	// Mirrors the registrations in onStart, so no UI updates arrive while the activity is
    	// stopped.
    	onDownloadCgProgressReceiver.unregister(this);
    	onBillingFragmentChangedReceiver.unregister(this);
		onProductsDbChangedReceiver.unregister(this);
    }
    
    @Override
    public void onDestroy()
    {
    	// An animator with infinite repeats runs until it is cancelled, so it is stopped here
    	// together with the activity.
    	if (logoVehsAnim != null)
    	{
    		logoVehsAnim.cancel();
    		logoVehsAnim = null;
    	}
    	
    	super.onDestroy();
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// ezTiResult may be null; SavedState writes it as an optional object.
		outState.putParcelable(WelcomeActivityEzride.class.getName(), new SavedState(this.ezTiResult));
	}
	
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(com.bellenor.tt.ezride.R.menu.welcome_activity_ezride_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = false;
		final int id = item.getItemId();
		// Only the promo code item is handled here; every other item goes to the base class.
		if (id == com.bellenor.tt.ezride.R.id.enter_promo_code)
		{
			// The entered text comes back through onEnterTextDialogDone with this tag.
			EnterTextDialog.show(getSupportFragmentManager(), null, null, DIALOG_ID_ENTER_PROMO_CODE,
					getString(com.bellenor.tt.ezride.R.string.welcome_ez_prompt_enter_promo_code), "", "", "");
			processed = true;
		}
		if (!processed)
		{
			processed = super.onOptionsItemSelected(item);
		}
		return processed;
	}
    
    @Override
    public boolean canCheckTtVersionsOnCreate()
    {
    	return false;
    }
    
    @Override
	public void onTaskCompleted(String taskId, TaskInterfaces.ITaskResult taskResult, Bundle taskData)
	{	
		if (taskId.equals(TASK_GET_TT_INFOS))
		{
			CmnGroupFunc.GetTtInfosResult res = (CmnGroupFunc.GetTtInfosResult) taskResult;
			if (res.isValidResult())
			{
				// Stores the infos in the common db, where tryShowContent reads them through
				// getAvailTtInfos.
				gct.getCommonDb().setTtInfos(res.getTtInfos(), res.getCurrLocWithinTts(), false);
				tryShowContent();
			}
			else
			{
				getDialogsFragment().showErrorMsgAndExit(res.generateErrMsg(this), res.generateErrLog(this));
			}
		}
		else if (taskId.equals(TASK_EZ_TI))
		{
			final CgwsEzrTtData.CgwsEzTiResult res = (CgwsEzrTtData.CgwsEzTiResult) taskResult;
			if (res.isValidResult())
			{
				// Kept locally for the page decisions and also written to the common, products and
				// licence dbs.
				this.ezTiResult = res;
				gct.getCommonDb().setTiResult(res);
				gct.getProductsDb().setProductsInfo(res.getProductsInfo());
				
				// One licence end date covers the whole result: with timetables A and B, both
				// idents map to this same date.
				final DateMidnight licenseTo = CppUtils.CppDateTimeUtils.getDateFromCpp(res.getLicenseTo());
				
				HashMap<String, DateMidnight> licensesTo = new HashMap<String, DateMidnight>();
				for (CgwsEzrTtData.CgwsEzTt tt : res.getTts())
				{
					licensesTo.put(tt.getIdent(), licenseTo);
				}
				gct.getLicenseDb().setLicensesTo(licensesTo, true, ImmutableList.of());
				
				tryShowContent();
			}
			else
			{
				getDialogsFragment().showErrorMsgAndExit(res.generateErrMsg(this), res.generateErrLog(this));
			}
		}
		else
		{
			throw new RuntimeException("Not implemented");
		}
	}

	@Override
	public void onEnterTextDialogDone(String tag, boolean canceled, String text)
	{
		// A cancelled dialog or empty text changes nothing. A non-empty code is stored and
		// ezTiResult is cleared, so tryShowContent fetches a new result after the code was added.
		if (tag.equals(DIALOG_ID_ENTER_PROMO_CODE))
		{
			if (!canceled)
			{
				if (!TextUtils.isEmpty(text))
				{
					gct.getLicenseDb().addPromoCode(text);
					this.ezTiResult = null;
					tryShowContent();
				}
			}
		}
		else
		{
			throw new RuntimeException("Not implemented");
		}
	}
	

	@Override
	public void onProductsDialogDismiss(int resultCode)
	{
	}
    
    /**
     * Needs both ezTiResult and the available infos, then picks one page in this order: download
     * progress if a download is active; the download button if a timetable is missing and flag bit
     * 1 is set; otherwise the continue page. If either input is missing, it shows loading and
     * starts a fetch.
     */
    private void tryShowContent()
    {
    	if (this.ezTiResult != null && gct.getCommonDb().getAvailTtInfos() != null)
    	{
    		pageLoading.setVisibility(View.GONE);

    		CgwsEzrTtData.CgwsEzWelcomeInfo wi = ezTiResult.getWelcomeInfo();
    		
    		// All welcome texts and button labels are HTML supplied by the result.
    		textDownload.setText(CustomHtml.fromHtmlWithCustomSpans(this, wi.getTextDownload()));
    		btnDownload.setText(CustomHtml.fromHtmlWithCustomSpans(this, wi.getBtnDownload()));
    		textLicense.setText(CustomHtml.fromHtmlWithCustomSpans(this, wi.getTextLicense()));
    		btnContinue.setText(CustomHtml.fromHtmlWithCustomSpans(this, wi.getBtnContinue()));
    		btnBuyLicense.setText(CustomHtml.fromHtmlWithCustomSpans(this, wi.getBtnBuy()));
    		
    		
    		// Flag bit 2 shows Continue and bit 4 shows Buy. For example, flags 6 shows both
    		// buttons and flags 1 shows neither.
    		btnContinue.setVisibility((wi.getFlags() & 2) != 0 ? View.VISIBLE : View.GONE);
    		btnBuyLicense.setVisibility((wi.getFlags() & 4) != 0 ? View.VISIBLE : View.GONE);
    		
    		
    		// A download counts as active when bytes are pending, progress is 0 or more, or
    		// progress is -2. The method returns here before checking which timetables are already
    		// present.
    		if (currDownloadCgState.getPendingFileSize() > 0 || currDwnProgress >= 0 || currDwnProgress == -2)
    		{
    			pageDownload.setVisibility(View.VISIBLE);
    			pageContinue.setVisibility(View.GONE);
    			btnDownload.setVisibility(View.GONE);
    			progressRoot.setVisibility(View.VISIBLE);
    			
    			refreshDownloadProgress();
    			return;
    		}
    		
    		
    		boolean allDownloaded = true;
    		// A timetable counts as downloaded when its ident is a key of the available infos; an
    		// empty timetable list leaves allDownloaded true.
    		for (CgwsEzrTtData.CgwsEzTt tt : ezTiResult.getTts())
			{
    			if (!gct.getCommonDb().getAvailTtInfos().getTtInfos().containsKey(tt.getIdent()))
    			{
    				allDownloaded = false;
    				break;
    			}
			}
    		
    		// Without flag bit 1 the continue page appears even when timetables are missing.
    		if (!allDownloaded && (wi.getFlags() & 1) != 0)
    		{
    			pageDownload.setVisibility(View.VISIBLE);
    			pageContinue.setVisibility(View.GONE);
    			btnDownload.setVisibility(View.VISIBLE);
    			progressRoot.setVisibility(View.GONE);
    			return;
    		}
    		
    		// The progress page showing at this point means a download just ended, so the pages
    		// slide; otherwise they simply switch.
    		if (pageDownload.getVisibility() == View.VISIBLE && progressRoot.getVisibility() == View.VISIBLE)
    		{	
    			// slide the download page out and the continue page in
    			ObjectAnimator anim1 = ObjectAnimator.ofFloat(pageDownload, "translationX", 0,
    					-pageDownload.getLeft() - pageDownload.getWidth() - getResources().getDimensionPixelOffset(com.bellenor.tt.ezride.R.dimen.dp48));
    			anim1.setDuration(200);
    			anim1.setInterpolator(new AccelerateInterpolator());
    			anim1.addListener(new AnimatorListenerAdapter()
    	        {
    				@Override
    				public void onAnimationEnd(Animator animation)
    				{
    					super.onAnimationEnd(animation);
    					
    	    			pageDownload.setVisibility(View.GONE);
    	    			pageContinue.setVisibility(View.VISIBLE);

    	    			// The continue page has just become visible and has no width until its
    	    			// next layout, so the slide-in waits for a layout pass.
    	    			if (pageContinue.getViewTreeObserver() != null && pageContinue.getViewTreeObserver().isAlive())
    	    			{
    	    				pageContinue.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
    	    				{
    	    					@Override
    	    					public void onGlobalLayout()
    	    					{			        
    	    						// The listener removes itself so it runs once;
    	    						// removeGlobalOnLayoutListener is the name of that method
    	    						// before Jelly Bean.
    	    						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
    	    						{
    	    							pageContinue.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    	    						}
    	    						else
    	    						{
    	    							pageContinue.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    	    						}
    	    						
    	    						// Starts off to the right by width plus right edge plus 48dp
    	    						// and decelerates back to 0.
    	    						final ObjectAnimator anim2 = ObjectAnimator.ofFloat(pageContinue, "translationX",
    	    								pageContinue.getWidth() + pageContinue.getRight() + getResources().getDimensionPixelOffset(com.bellenor.tt.ezride.R.dimen.dp48), 0);
    	    						anim2.setDuration(200);
    	    						anim2.setInterpolator(new DecelerateInterpolator());
    	    						anim2.start();
    	    					}
    	    				});
    	    			}
    				}
    	        });
    			anim1.start();
    		}
    		else
    		{
    			pageDownload.setVisibility(View.GONE);
    			pageContinue.setVisibility(View.VISIBLE);
    		}
    	}
    	else
    	{
    		// Loading state: the page stays until the missing data arrives and this method runs
    		// again.
    		pageLoading.setVisibility(View.VISIBLE);
			pageDownload.setVisibility(View.GONE);
			pageContinue.setVisibility(View.GONE);
    		
    		// Timetable infos are fetched first. The result is fetched only once billing is past
    		// adding licences; until then, the billing receiver calls back in here.
    		if (gct.getCommonDb().getAvailTtInfos() == null)
			{
				executeGetTtInfosIfCan();
			}
			else if (getBillingFragment().isBeforeAddingLicenses() == false)
			{
				executeGetEzTiIfCan();
			}
    	}
    }
    
    private void refreshDownloadProgress()
	{
		// The 10000 value shows a text with an indeterminate bar instead of byte counts.
		if (currDwnProgress == 10000)
		{
			int curr = -1;
			int total = -1;
			String text = getString(R.string.download_service_generating_data);
			progressBarDownload.setMax(total);
    		progressBarDownload.setProgress(curr);
    		progressBarDownload.setIndeterminate(curr <= 0 ? true : false);
    		progressText.setText(text);
		}
		else if (currDownloadCgState.getDownloadedFileSize() > 0 || currDownloadCgState.getPendingFileSize() > 0 || currDwnFileSize > 0)
		{
			// The product is computed in long so that progress times file size cannot overflow int
			// before the division by 10000.
			int curr = (int) ((long) Math.max(0, currDwnProgress) * Math.max(0, currDwnFileSize) / 10000) + currDownloadCgState.getDownloadedFileSize();
    		int total = currDownloadCgState.getDownloadedFileSize() + Math.max(0, currDwnFileSize) + currDownloadCgState.getPendingFileSize();
    		
    		String text = TimeAndDistanceUtils.getMegabytesProgress(this, curr, total);
    		
    		progressBarDownload.setMax(total);
    		progressBarDownload.setProgress(curr);
    		// The bar stays indeterminate until at least one byte is counted.
    		progressBarDownload.setIndeterminate(curr <= 0 ? true : false);
        	progressText.setText(text);
		}
		else
		{
			// With no size known at all, the bar spins with empty text.
			int curr = -1;
			int total = -1;
			String text = "";
			
			progressBarDownload.setMax(total);
    		progressBarDownload.setProgress(curr);
    		progressBarDownload.setIndeterminate(curr <= 0 ? true : false);
    		progressText.setText(text);
		}
	}
    
    private void resetDownState()
	{
    	// Returns the three fields to their initial values, the same ones set at declaration.
    	currDownloadCgState = DownloaderService.DownloadCgState.DEFAULT;
		currDwnProgress = -1;
		currDwnFileSize = -1;
	}
    
    
    private void executeGetTtInfosIfCan()
    {
    	// Starts only when no task with this id is held, using the current location or an invalid
    	// point if there is none.
    	if (!getTaskFragment().containsTask(TASK_GET_TT_INFOS, null))
    	{
    		CmnGroupFunc.GetTtInfosParam param = gct.getFactory().createGetTtInfosParam(LocationUtils.getCurrLocPointOrInvalid(this));
			
			getTaskFragment().cancelTask(TASK_GET_TT_INFOS, null);
			getTaskFragment().executeTask(TASK_GET_TT_INFOS, param, null, null);
    	}
    }
    
    private void executeGetEzTiIfCan()
    {
    	// Skipped when a result is already held or a request is already running.
    	if (this.ezTiResult == null && !getTaskFragment().containsTask(TASK_EZ_TI, null))
    	{
    		CgwsEzrTtData.CgwsEzTiParam param = new CgwsEzrTtData.CgwsEzTiParam();
			getTaskFragment().executeTask(TASK_EZ_TI, param, null, null);
    	}
    }
    
    
	
	
	/**
	 * A state change, judged by equals, stores all three values, shows any error, and then either
	 * refetches infos or re-runs tryShowContent. If the state is unchanged but progress differs,
	 * only the bar is updated. If both are unchanged, the event is dropped, including a change to
	 * the file size alone.
	 */
	private final DownloaderService.OnDownloadCgProgressReceiver onDownloadCgProgressReceiver = new DownloaderService.OnDownloadCgProgressReceiver()
	{
		@Override
		public void onDownloadCgProgressChanged(DownloaderService.DownloadCgState downloadCgState, int currDwnProgress, int currDwnFileSize, boolean refreshTts, final String optErrMessage)
		{
			if (!WelcomeActivityEzride.this.currDownloadCgState.equals(downloadCgState))
			{
				WelcomeActivityEzride.this.currDownloadCgState = downloadCgState;
				WelcomeActivityEzride.this.currDwnProgress = currDwnProgress;
				WelcomeActivityEzride.this.currDwnFileSize = currDwnFileSize;
				
				if (!TextUtils.isEmpty(optErrMessage))
				{
					getDialogsFragment().showErrorMsg(optErrMessage);
				}
				
				if (refreshTts)
				{
					// The running infos task is cancelled first, because executeGetTtInfosIfCan
					// skips while one exists; the new result then reaches tryShowContent through
					// onTaskCompleted.
					getTaskFragment().cancelTask(TASK_GET_TT_INFOS, null);
					executeGetTtInfosIfCan();
				}
				else
				{	
					tryShowContent();
				}
			}
			else if (WelcomeActivityEzride.this.currDwnProgress != currDwnProgress)
			{
				WelcomeActivityEzride.this.currDownloadCgState = downloadCgState;
				WelcomeActivityEzride.this.currDwnProgress = currDwnProgress;
				WelcomeActivityEzride.this.currDwnFileSize = currDwnFileSize;
				
				refreshDownloadProgress();
			}
		}
	};
	
	private final BillingFragment.OnBillingFragmentChangedReceiver onBillingFragmentChangedReceiver = new BillingFragment.OnBillingFragmentChangedReceiver()
	{
		@Override
		public void onBillingFragmentChanged()
		{
			// The toast shows only when no result is held, billing is past adding licences, the
			// purchases response code is nonzero and the state is not 2.
			if (WelcomeActivityEzride.this.ezTiResult == null && getBillingFragment().isBeforeAddingLicenses() == false && getBillingFragment().getGetPurchasesResponseCode() != 0 &&
	    			getBillingFragment().getState() != 2)
	    	{
				Toast.makeText(WelcomeActivityEzride.this, getString(R.string.billing_fragment_recover_purchases_failed) + '\n' +
	    				BillingFragment.getResponseDesc(getBillingFragment().getGetPurchasesResponseCode()), Toast.LENGTH_LONG).show();
	    	}
			
			// Every billing change clears the result, so the welcome info is requested again.
			WelcomeActivityEzride.this.ezTiResult = null;
			tryShowContent();
		}
	};
	
	private final ProductsDb.OnProductsDbChangedReceiver onProductsDbChangedReceiver = new ProductsDb.OnProductsDbChangedReceiver()
	{
		@Override
		public void onProductsDbChanged()
		{
			// A products change also clears the result, so the page is rebuilt from a new result.
			WelcomeActivityEzride.this.ezTiResult = null;
			tryShowContent();
		}
	};
	
	
	
    
    
    /**
     * Carries the optional ezTiResult across instance-state saving, under the activity's class
     * name as the key.
     */
    public static class SavedState extends ApiBase.ApiParcelable
	{
		private final CgwsEzrTtData.CgwsEzTiResult ezTiResult;

		public SavedState(CgwsEzrTtData.CgwsEzTiResult ezTiResult)
		{
			this.ezTiResult = ezTiResult;
		}

		public SavedState(ApiDataIO.ApiDataInput in)
		{
			// Reads back the single optional object that save writes, in the same order.
			this.ezTiResult = in.readOptObject(CgwsEzrTtData.CgwsEzTiResult.CREATOR);
		}


		@Override
		public void save(ApiDataIO.ApiDataOutput out, int flags)
		{
			out.writeOpt(this.ezTiResult, flags);
		}


		public CgwsEzrTtData.CgwsEzTiResult getEzTiResult()
		{
			return ezTiResult;
		}


		/**
		 * Builds a SavedState from the input through the reading constructor and creates typed
		 * arrays.
		 */
		public static final ApiBase.ApiCreator<SavedState> CREATOR = new ApiBase.ApiCreator<SavedState>()
		{
			@Override
			public SavedState create(ApiDataIO.ApiDataInput in)
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size)
			{
				return new SavedState[size];
			}
		};
	}
}
