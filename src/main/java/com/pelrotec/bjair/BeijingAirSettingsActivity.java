package com.pelrotec.bjair;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.RadioGroup;

/**
 * Configuration screen shown when a widget is added; stores an update period in hours for each
 * widget id and schedules it.
 */
public class BeijingAirSettingsActivity extends Activity {
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    RadioGroup mUpdateChoices;
    
    private static final String PREFS_NAME = "com.pelrotec.bjair.BeijingAirAppWidgetProvider";
    private static final String PREF_PREFIX_KEY = "update_";
	/**
	 * 2 hours, which maps to RadioButton03.
	 */
	private static int UPDATE_DEFAULT = 2;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// cancel unless the user confirms
        setResult(RESULT_CANCELED);
    	
        setContentView(R.layout.bjair_settings);

        //  get the controls
        mUpdateChoices = (RadioGroup) findViewById(R.id.RadioGroup01);
        findViewById(R.id.Button01).setOnClickListener(mOnClickListener);

        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
            		AppWidgetManager.EXTRA_APPWIDGET_ID, 
            		AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        // load settings
        int updatetime = loadSetting(this, mAppWidgetId);
        mUpdateChoices.check(getRadioButtonId(updatetime));
    }
    
    /**
     * Maps hours to a button; -1 means never. Any other value gives -1, which clears the selection
     * in RadioGroup.check.
     */
    static int getRadioButtonId(int updatetime) {
    	// set one of the radio buttons
    	int id;
    	switch (updatetime) {
    	case -1:	id = R.id.RadioButton01; break;
    	case 1:		id = R.id.RadioButton04; break;
    	case 2:		id = R.id.RadioButton03; break;
    	case 4:		id = R.id.RadioButton05; break;
    	case 24:	id = R.id.RadioButton02; break;
    	default:	id = -1; break;
    	}
    	return id;
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// get context
            Context context = BeijingAirSettingsActivity.this;

            // Find which radio button is selected
            int checked = mUpdateChoices.getCheckedRadioButtonId();
            if (checked >= 0) {
            	// get number and set
            	String tag = findViewById(checked).getTag().toString();
            	try {
            		int updatetime = Integer.parseInt(tag);
            		saveSetting(context, mAppWidgetId, updatetime);
            		scheduleUpdate(context, mAppWidgetId, updatetime);
            	}
            	catch (NumberFormatException e) {
            		// nothing to save
            	}
            }
            
            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            // The host needs the same id back in the result to place the widget.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    // Write the update time to the SharedPreferences object for this widget
    static void saveSetting(Context context, int appWidgetId, int updatetime) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREF_PREFIX_KEY + appWidgetId, updatetime);
        // commit writes synchronously, so the setting is stored before the alarm is scheduled.
        prefs.commit();
    }

    // Read the update time from the SharedPreferences object for this widget.
    // If there is no preference saved, use the default
    static int loadSetting(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_PREFIX_KEY + appWidgetId, UPDATE_DEFAULT);
    }

    // Update the widget now, then every updatetime hours, unless it is never (-1)
    static void scheduleUpdate(Context context, int appWidgetId, int updatetime) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent update = getUpdateIntent(context, appWidgetId);
        // Cancel first so changing the period never leaves the previous alarm running.
        alarms.cancel(update);
        if (updatetime > 0) {
            // INTERVAL_HOUR is a long, so 24 hours gives 86,400,000 ms without int overflow.
            // ELAPSED_REALTIME alarms do not wake the device.
            long interval = updatetime * AlarmManager.INTERVAL_HOUR;
            alarms.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, update);
        }
        // The first alarm fires one interval from now, so update immediately as well.
        new BeijingAirAppWidgetProvider().onUpdate(context, AppWidgetManager.getInstance(context), new int[] { appWidgetId });
    }

    // The broadcast that asks the provider to update this widget
    static PendingIntent getUpdateIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, context, BeijingAirAppWidgetProvider.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        // The widget id as request code gives one PendingIntent per widget, so cancel here and in
        // onDeleted stops only that widget's alarm.
        return PendingIntent.getBroadcast(context, appWidgetId, intent, 0);
    }
}
