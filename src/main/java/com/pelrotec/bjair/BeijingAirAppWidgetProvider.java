package com.pelrotec.bjair;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Widget provider; readings are fetched on a plain thread because these callbacks run on the main
 * thread.
 */
public class BeijingAirAppWidgetProvider extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		final int N = appWidgetIds.length;

		// this is not going to change, take out of the loop
		Intent intent = new Intent(context, BeijingAirActivity.class);
		// Request code 0 with the same intent gives one shared PendingIntent for every widget.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

		// loop through widgets
		for (int i=0; i<N; i++) {
			int appWidgetId = appWidgetIds[i];
	        // construct the RemoteViews object
	        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.bjair_button);
	        views.setOnClickPendingIntent(R.id.button1, pendingIntent);
	        // Instruct the widget manager to update the widget
	        appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		
		// fetch the current reading in the background
		refresh(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// stop the updates of the widgets removed
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int appWidgetId : appWidgetIds)
			alarms.cancel(BeijingAirSettingsActivity.getUpdateIntent(context, appWidgetId));
	}

	private void refresh(final Context context) {
		// we start a thread
		new Thread() {
			@Override
			public void run() {
				final String baseurl = context.getString(R.string.bjair_url);
	    		int airquality = getAirQuality(baseurl, null);
	    		updateWidget(context, airquality);
			}
		}.start();
	}

	/**
	 * Redraws every widget of this provider, not a single id; called from worker threads. A
	 * negative reading shows the error text and sets no icon.
	 */
	public static void updateWidget(Context context, int airquality) {
		RemoteViews updateViews;
		
        // If there is a result we can show it, otherwise show error
		updateViews = new RemoteViews(context.getPackageName(), R.layout.bjair_button);
		if (airquality >= 0) {
			updateViews.setImageViewResource(R.id.airqualityicon, getDrawableId(airquality));
			updateViews.setTextViewText(R.id.airqualitytext, Integer.toString(airquality));
		}
		else {
			updateViews.setTextViewText(R.id.airqualitytext, context.getText(R.string.widget_error));
		}
		
		// have to add the click listener in either case, otherwise widget is not clickable
        Intent activityintent = new Intent(context, BeijingAirActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, activityintent, 0);
        updateViews.setOnClickPendingIntent(R.id.button1, pendingIntent);

        // finally, set on the component and update
        ComponentName thisWidget = new ComponentName(context, BeijingAirAppWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thisWidget, updateViews);
	}

	private static int getDrawableId(int airquality) {
		int drawableId;
		// Bands include their upper bound: 50 is green, 51 yellow, 301 and above brown.
		if (airquality > 300)
			drawableId = R.drawable.brown;
		else if (airquality > 200)
			drawableId = R.drawable.purple;
		else if (airquality > 150)
			drawableId = R.drawable.red;
		else if (airquality > 100)
			drawableId = R.drawable.orange;
		else if (airquality > 50)
			drawableId = R.drawable.yellow;
		else
			drawableId = R.drawable.green;
		return drawableId;
	}

	/**
	 * Returns -1 when the line has no <h1>. "<h1>152</h1>" gives 152; "<h1>87</h1>" cuts "87<" and
	 * gives 87. Non-digits throw NumberFormatException, which the caller handles.
	 */
	private static int parseAirQuality(String s) {
		int airquality = -1;
		int i = s.indexOf("<h1>");
		if (i >= 0) {
			// up to three characters, ended early by the next tag or the end of the line
			airquality = Integer.parseInt(s.substring(i+4, Math.min(i+7, s.length())).split("<")[0].trim());
		}
		return airquality;
	}

	/**
	 * Returns -1 on a network error or a malformed reading. A malformed number ends reading at
	 * once, and sb keeps the lines read before it.
	 */
	public static int getAirQuality(String url, StringBuilder sb) {
		int airquality = -1;
		// fetch the page and parse the reading; the page text is kept if sb is given
        try {
        	BufferedReader in = HttpHelpers.openUrl(url);
        	try {
    			// The pre-decrement allows at most 999 lines.
    			int maxline = 1000;
    			while (--maxline > 0) {
    				String s = in.readLine();
    				if (s == null)
    					break;
    				if (airquality < 0) {
    					airquality = parseAirQuality(s);
    					// stop early only if the page text isn't needed
    					if (airquality >= 0 && sb == null)
    						break;
    				}
    				if (sb != null) 
    					sb.append(s);
    			}
        	} finally {
        		in.close();
        	}
        } catch (IOException e) {
        	// clear string, this will cause the error page to show
        	if (sb != null)
        		sb.setLength(0);
        } catch (NumberFormatException e) {
        }
        return airquality;
	}	
}
