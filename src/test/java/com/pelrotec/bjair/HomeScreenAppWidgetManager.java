package com.pelrotec.bjair;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen's part of updateAppWidget(ComponentName, RemoteViews): every widget of the provider gets the views. */
@Implements(AppWidgetManager.class)
public class HomeScreenAppWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Every id bound to the provider gets the views, and none do if no id is bound.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
