/*
 * Shows a text passed in the intent as preformatted HTML inside a WebView with zoom controls, and
 * lets the user send that text as a problem report. The text is HTML-escaped and its line breaks
 * become numeric character references inside a pre block, so it renders verbatim. The report menu
 * item reads the original, unescaped text from the intent again rather than the escaped copy.
 */
package com.bellenor.tt.transit.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.utils.IntentUtils;

public class LogViewActivity extends SherlockActivity {

	/**
	 * Extra key prefixed with the class name so that it stays distinct from other extras in the
	 * intent.
	 */
	private static final String BUNDLE_TEXT =  LogViewActivity.class.getName() + ".BUNDLE_TEXT";
	
	public static Intent createIntent(Context context, String text) {
		Intent ret = new Intent(context, LogViewActivity.class);
		ret.putExtra(BUNDLE_TEXT, text);
		return ret;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		WebView webview = new WebView(this);
		setContentView(webview);
		webview.getSettings().setBuiltInZoomControls(true);
		final LogViewActivity activity = this;
		webview.setWebViewClient(new WebViewClient() {
			// Load errors are only reported as a short toast showing the WebView's description.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
			}
		});

		String text = getIntent().getStringExtra(BUNDLE_TEXT);
		// & must be escaped first, or the & in the &lt; and &gt; added afterwards would be escaped
		// again.
		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// Example: "a<b" followed by a newline becomes "<pre>a&lt;b&#10;</pre>".
		text = "<pre>" + text.replace("\r", "&#13;").replace("\n", "&#10;") + "</pre>";
		// With no base URL, the string is loaded directly as UTF-8 HTML.
		webview.loadDataWithBaseURL(null, text, "text/html", "utf-8", null);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.log_view_activity_menu, menu);
        
        return true;
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.report_problem) {
			try {
				// The unescaped text goes into the report, not the HTML shown on screen.
				startActivity(IntentUtils.createIntentSendProblem(this, getIntent().getStringExtra(BUNDLE_TEXT)));
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.err_unknown_error), Toast.LENGTH_LONG).show();
			}
		
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
