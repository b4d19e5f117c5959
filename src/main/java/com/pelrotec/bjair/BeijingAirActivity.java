package com.pelrotec.bjair;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Shows the fetched air quality page in a web view and sends the same reading to the home screen
 * widgets.
 */
public class BeijingAirActivity extends Activity {
	private static final int MENU_REFRESH	= Menu.FIRST+0;
	
	/**
	 * Last page text shown; kept in the saved state so a rotation redraws it without fetching
	 * again.
	 */
	String cache;
	final static String cacheKey = "cache";
	// the "Updating" dialog, closed with the activity
	ProgressDialog progress;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
    	// configure the web view, with a black background
        WebView webview = (WebView) findViewById(R.id.webview1);
		WebSettings settings = webview.getSettings();
		// Resources under the base URL come from the WebView cache when present, before the
		// network is tried.
		settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    	settings.setJavaScriptEnabled(true);
		webview.setBackgroundColor(android.graphics.Color.BLACK);
    	
    	// if restoring, use old content
    	if (savedInstanceState != null && savedInstanceState.containsKey(cacheKey)) {
    		cache = savedInstanceState.getString(cacheKey);
    		setWebviewContent(cache);
    	}
    	else 
    		refresh();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	if (cache != null)
    		outState.putString(cacheKey, cache);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, getString(R.string.refresh))
       		.setIcon(R.drawable.ic_menu_refresh);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case MENU_REFRESH:
			refresh();
			handled = true;
			break;
		default:
			handled = false;
		}
		return handled;
	}

	private void refresh() {
    	// Handle to the UI thread
    	final Handler handler = new Handler();
    	    	
    	// This is the URL to query
    	final String baseurl = getString(R.string.bjair_url);
    	final StringBuilder sb = new StringBuilder(2500);
    	// Backing out of the dialog closes the whole activity rather than leaving an empty page.
    	DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		};
    	// Indeterminate and cancelable; kept in progress so onDestroy can dismiss it.
    	final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.updating), true, true, cancel);
    	progress = dialog;
    	
    	// runInUI is used from the worker thread, so has to be declared final.
    	final Runnable runInUI = new Runnable() {
			@Override
			public void run() {
				// Make sure we don't update after the activity finished, or was destroyed and closed the dialog.
				if (!isFinishing() && dialog.isShowing()) {
					// nullify http-equiv="refresh"
					int refresh = sb.indexOf("http-equiv=\"refresh\"");
					// "http-equiv=\"" is 12 characters, so +13 is the 'e' of refresh; the tag
					// becomes "rxfresh" and the page no longer reloads itself.
					if (refresh > 0)
						sb.setCharAt(refresh+13, 'x');
					// replace the hosted_button_id
					int paypal = sb.indexOf("PAYPAL_BTN_ID");
					// Both ids are 13 characters long, so the replace keeps the page length.
					if (paypal > 0)
						sb.replace(paypal, paypal+13, "DONATE_BTN_ID");
					// add hidden fields to PayPal
					paypal = sb.indexOf("</form>");
					if (paypal > 0)
		    			sb.insert(
	    					paypal, 
	    					"<input type=\"hidden\" name=\"currency_code\" value=\"EUR\" />" +
	    					"<input type=\"hidden\" name=\"lc\" value=\"US\" />"
    					);
		    		// set html content
    				setWebviewContent(sb.toString());                			
    				// close dialog
					if (dialog.isShowing())
    					dialog.dismiss();
				}
			}
		};
		// we start a thread
		new Thread() {
			@Override
			public void run() {
	    		// Only this thread writes sb; runInUI is posted after the fetch, so the UI thread
	    		// reads the finished text. After a network error sb is empty and the error page
	    		// shows.
	    		int airquality = BeijingAirAppWidgetProvider.getAirQuality(baseurl, sb);
	    		// send result to UI thread    		
	    		handler.post(runInUI);
	    		// send result to widgets
	    		BeijingAirAppWidgetProvider.updateWidget(BeijingAirActivity.this, airquality);
	    	}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// a rotated activity's dialog goes with it, else its window leaks
		if (progress != null)
			progress.dismiss();
		super.onDestroy();
	}

	private void setWebviewContent(String data) {
        WebView webview = (WebView) findViewById(R.id.webview1);
		// Empty text means the fetch failed; only a real page replaces the cache.
		if (data.length() > 0) {
		    final String baseurl = getString(R.string.bjair_url);
	    	// load as html data
		    webview.loadDataWithBaseURL(baseurl, data, null, null, null);
		    cache = data;                			
		}
		else {
			// show error page
			webview.loadUrl("file:///android_asset/error.html");
		}		
	}
}
