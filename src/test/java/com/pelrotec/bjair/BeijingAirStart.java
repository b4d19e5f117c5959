package com.pelrotec.bjair;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import stubs.AirPageServer;

/** The phone's part, against the stand-in page server: places a widget through its settings
 *  screen, then opens the app as the launcher does. mvn -q test -Dtest=BeijingAirStart -Daqi=152 */
@RunWith(RobolectricTestRunner.class)
public class BeijingAirStart {
    @Test
    public void start() throws Exception {
        // Without -Daqi the page shows 152, the same reading BeijingAirTest serves.
        AirPageServer.start(Integer.parseInt(System.getProperty("aqi", "152")));
        // Binding id 1 to the provider first gives getViewFor(1) a widget for the update to reach.
        home().bindAppWidgetId(1, new ComponentName(RuntimeEnvironment.getApplication(), BeijingAirAppWidgetProvider.class));
        settingsFor(1).findViewById(R.id.Button01).performClick();
        // The text stays empty until the reading read on the worker thread reaches the widget.
        waitFor(() -> !textOf(home().getViewFor(1)).isEmpty());
        System.out.println("Widget: " + textOf(home().getViewFor(1)) + ", icon "
            + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(iconOf(home().getViewFor(1))));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        System.out.println("Web view: " + shownIn(Robolectric.buildActivity(BeijingAirActivity.class, launcher).setup().get()));
    }

    static ShadowAppWidgetManager home() {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
    }

    /** Opens the settings screen as the host does for a placed widget. */
    static Activity settingsFor(int appWidgetId) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        return Robolectric.buildActivity(BeijingAirSettingsActivity.class, intent).setup().get();
    }

    /** Waits for the Updating dialog to close, then gives the page or the address the web view shows. */
    static String shownIn(Activity activity) throws InterruptedException {
        // The latest dialog is taken to be the Updating dialog, so the activity must have shown
        // one.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        WebView webview = activity.findViewById(R.id.webview1);
        // A page read is shown through loadDataWithBaseURL; otherwise the last loaded address is
        // given, such as the error page.
        return shadowOf(webview).getLastLoadDataWithBaseURL() != null
            ? shadowOf(webview).getLastLoadDataWithBaseURL().data : shadowOf(webview).getLastLoadedUrl();
    }

    static String textOf(View widget) {
        return ((TextView) widget.findViewById(R.id.airqualitytext)).getText().toString();
    }

    static int iconOf(View widget) {
        // The resource id the drawable was made from, to compare with R.drawable ids.
        return shadowOf(((ImageView) widget.findViewById(R.id.airqualityicon)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper until done, as the phone does while a worker thread reads the page. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. Running out returns quietly, so the caller's
        // assertions report the failure. idle() runs what the worker posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
