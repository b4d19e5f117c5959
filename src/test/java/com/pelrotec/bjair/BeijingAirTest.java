/*
 * Robolectric tests of the air page screen, the home-screen widget and the widget's settings
 * screen, each run against a local HTTP server on port 8808 that serves a page built from a static
 * reading. The server is started with 152 before every test and stopped after it. A test stops it
 * early to make a read fail, or sets AirPageServer.reading to show that a new read took place. The
 * static helpers from BeijingAirStart pump the main looper while the page is read off the main
 * thread, then inspect the web view, the widget's views or the dialog.
 */
package com.pelrotec.bjair;

import static com.pelrotec.bjair.BeijingAirStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.RadioGroup;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import stubs.AirPageServer;

@RunWith(RobolectricTestRunner.class)
public class BeijingAirTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ComponentName provider = new ComponentName(context, BeijingAirAppWidgetProvider.class);
    /**
     * The shadow of the application's alarm manager, used to inspect and fire the repeating update
     * alarms that the settings screen schedules.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Starting the server also resets the static reading to 152, so a value of 87 set by an
        // earlier test does not carry over.
        server = AirPageServer.start(152);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Binds widget id 1 to the provider, opens its settings screen, checks the given choice and
     * presses Button01. It returns the screen so a test can inspect its result code and intent.
     * Calling it twice rebinds the same id, so a test can overwrite the saved choice.
     */
    private Activity save(int radioButton) {
        home().bindAppWidgetId(1, provider);
        Activity screen = settingsFor(1);
        ((RadioGroup) screen.findViewById(R.id.RadioGroup01)).check(radioButton);
        screen.findViewById(R.id.Button01).performClick();
        return screen;
    }

    // The air page

    @Test
    public void opensWithTheUpdatingDialogThenShowsThePage() throws Exception {
        BeijingAirActivity activity = Robolectric.setupActivity(BeijingAirActivity.class);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Updating…", shadowOf(dialog).getMessage().toString());
        String page = shownIn(activity);
        assertFalse(dialog.isShowing());
        // The page is loaded as data, not by URL, with the server's root as its base URL.
        assertEquals("http://localhost:8808/", shadowOf((WebView) activity.findViewById(R.id.webview1)).getLastLoadDataWithBaseURL().baseUrl);
        // The served page has an http-equiv "refresh" tag, but the test expects the loaded data to
        // carry it renamed. This shows the app rewrites the page before showing it.
        assertTrue(page.contains("<meta http-equiv=\"rxfresh\"") && page.contains("<h1>152</h1>"));
        // The served form's button id must be replaced, and no trace of the served id may remain.
        assertTrue(page.contains("value=\"DONATE_BTN_ID\"") && !page.contains("PAYPAL_BTN_ID"));
        // The served page ends with "</form>\n</body></html>\n". The test expects two hidden
        // inputs added inside the form and no trailing newline.
        assertTrue(page.endsWith("<input type=\"hidden\" name=\"currency_code\" value=\"EUR\" />"
            + "<input type=\"hidden\" name=\"lc\" value=\"US\" /></form></body></html>"));
    }

    @Test
    public void showsTheErrorPageWhenThePageCannotBeRead() throws Exception {
        // With nothing listening, the connection is refused and the read fails.
        server.stop(0);
        assertEquals("file:///android_asset/error.html", shownIn(Robolectric.setupActivity(BeijingAirActivity.class)));
    }

    @Test
    public void refreshReadsThePageAgain() throws Exception {
        BeijingAirActivity activity = Robolectric.setupActivity(BeijingAirActivity.class);
        shownIn(activity);
        AirPageServer.reading = 87;
        assertTrue(shadowOf(activity).clickMenuItem(Menu.FIRST));
        // The server pads the reading to three characters with "%-3d", so 87 becomes "87 ". 152 is
        // already three wide and gets no padding.
        assertTrue(shownIn(activity).contains("<h1>87 </h1>"));
    }

    @Test
    public void aRecreatedActivityShowsItsPageWithoutReadingAgain() throws Exception {
        ActivityController<BeijingAirActivity> controller = Robolectric.buildActivity(BeijingAirActivity.class).setup();
        shownIn(controller.get());
        AirPageServer.reading = 87;
        controller.recreate();
        // The page still shows 152 after the server switched to 87, so the recreated activity
        // reused the page it held instead of reading again.
        assertTrue(shadowOf((WebView) controller.get().findViewById(R.id.webview1)).getLastLoadDataWithBaseURL().data.contains("<h1>152</h1>"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rotatingWhileThePageIsReadClosesTheOldDialogAndLeavesTheOldView() throws Exception {
        server.stop(0);
        ActivityController<BeijingAirActivity> controller;
        BeijingAirActivity old;
        Dialog dialog;
        // The socket accepts connections but never answers, so the read stays pending while the
        // activity is recreated. Closing the socket at the end of the block makes that read fail,
        // which leads to the error page.
        try (ServerSocket silent = new ServerSocket(AirPageServer.PORT, 50, InetAddress.getByName("localhost"))) {
            controller = Robolectric.buildActivity(BeijingAirActivity.class).setup();
            old = controller.get();
            dialog = ShadowDialog.getLatestDialog();
            controller.recreate();
            assertFalse(dialog.isShowing());
        }
        assertEquals("file:///android_asset/error.html", shownIn(controller.get()));
        // The old activity's web view never got a URL, so the failed result was delivered only to
        // the new one.
        assertNull(shadowOf((WebView) old.findViewById(R.id.webview1)).getLastLoadedUrl());
    }

    @Test
    public void cancellingTheUpdatingDialogClosesTheActivity() {
        BeijingAirActivity activity = Robolectric.setupActivity(BeijingAirActivity.class);
        ShadowDialog.getLatestDialog().cancel();
        // The cancel is handled through the main looper, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // The widget

    @Test
    public void aPlacedWidgetShowsTheReadingInItsColourAndOpensTheApp() throws Exception {
        // createWidget runs the provider's update, which starts the read for the new widget.
        int id = home().createWidget(BeijingAirAppWidgetProvider.class, R.layout.bjair_button);
        waitFor(() -> !textOf(home().getViewFor(id)).isEmpty());
        assertEquals("152", textOf(home().getViewFor(id)));
        // 152 falls in the 151–200 band, which eichReadingGetsTheIconOfItsBand maps to red.
        assertEquals(R.drawable.red, iconOf(home().getViewFor(id)));
        home().getViewFor(id).findViewById(R.id.button1).performClick();
        assertEquals(new ComponentName(context, BeijingAirActivity.class), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
    }

    @Test
    public void theWidgetShowsWidgetErrorWhenThePageCannotBeRead() throws Exception {
        server.stop(0);
        int id = home().createWidget(BeijingAirAppWidgetProvider.class, R.layout.bjair_button);
        waitFor(() -> !textOf(home().getViewFor(id)).isEmpty());
        assertEquals("n/a", textOf(home().getViewFor(id)));
        assertEquals(R.drawable.grey, iconOf(home().getViewFor(id)));
    }

    @Test
    public void aReadingIsReadUnpaddedOrAtTheEndOfItsLine() throws Exception {
        // Each case is served at its own path, "/97" or "/7". The first closes the tag right after
        // the number, and the second has the number at the end of its line.
        for (String[] page : new String[][] {{"<h1>97</h1>", "97"}, {"<h1>7", "7"}}) {
            server.createContext("/" + page[1], exchange -> {
                // A length of 0 makes the response use chunked encoding, so the reader cannot rely
                // on a Content-Length.
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write((page[0] + "\n").getBytes());
                }
            });
            assertEquals(page[0], Integer.parseInt(page[1]), BeijingAirAppWidgetProvider.getAirQuality(context.getString(R.string.bjair_url) + page[1], null));
        }
    }

    @Test
    public void eachReadingGetsTheIconOfItsBand() {
        home().bindAppWidgetId(1, provider);
        // The pairs test both edges of every band: 0–50 green, 51–100 yellow, 101–150 orange,
        // 151–200 red, 201–300 purple, and 301 brown.
        int[][] bands = {{0, R.drawable.green}, {50, R.drawable.green}, {51, R.drawable.yellow}, {100, R.drawable.yellow},
            {101, R.drawable.orange}, {150, R.drawable.orange}, {151, R.drawable.red}, {200, R.drawable.red},
            {201, R.drawable.purple}, {300, R.drawable.purple}, {301, R.drawable.brown}};
        for (int[] band : bands) {
            BeijingAirAppWidgetProvider.updateWidget(context, band[0]);
            assertEquals(String.valueOf(band[0]), textOf(home().getViewFor(1)));
            assertEquals("reading " + band[0], band[1], iconOf(home().getViewFor(1)));
        }
    }

    @Test
    public void openingTheAppUpdatesAPlacedWidget() throws Exception {
        home().bindAppWidgetId(1, provider);
        Robolectric.setupActivity(BeijingAirActivity.class);
        // The widget has no views until the app's read finishes, so the wait is for the views to
        // appear, not for non-empty text.
        waitFor(() -> home().getViewFor(1) != null);
        assertEquals("152", textOf(home().getViewFor(1)));
    }

    // The widget's settings

    @Test
    public void theScreenChecksTheSavedChoiceOrEveryTwoHours() {
        // With nothing saved for id 1, the screen checks RadioButton03.
        assertEquals(R.id.RadioButton03, ((RadioGroup) settingsFor(1).findViewById(R.id.RadioGroup01)).getCheckedRadioButtonId());
        save(R.id.RadioButton02);
        assertEquals(R.id.RadioButton02, ((RadioGroup) settingsFor(1).findViewById(R.id.RadioGroup01)).getCheckedRadioButtonId());
    }

    @Test
    public void everyHourIsSavedAndUpdatesTheWidgetNowAndEachHour() throws Exception {
        Activity screen = save(R.id.RadioButton04);
        // RadioButton04 is stored as the value 1 and gives an alarm with an interval of
        // AlarmManager.INTERVAL_HOUR.
        assertEquals(1, BeijingAirSettingsActivity.loadSetting(context, 1));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        waitFor(() -> !textOf(home().getViewFor(1)).isEmpty());
        assertEquals("152", textOf(home().getViewFor(1)));

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_HOUR, alarms.peekNextScheduledAlarm().getIntervalMs());
        AirPageServer.reading = 87;
        // Sending the alarm's PendingIntent runs the same update the alarm would, so the widget
        // reads the page again and shows 87.
        alarms.peekNextScheduledAlarm().operation.send();
        waitFor(() -> textOf(home().getViewFor(1)).equals("87"));
        assertEquals("87", textOf(home().getViewFor(1)));
    }

    @Test
    public void neverReplacesTheAlarmWithNone() {
        save(R.id.RadioButton02);
        save(R.id.RadioButton01);
        // RadioButton01 is stored as -1. Saving it after RadioButton02 leaves no alarm scheduled.
        assertEquals(-1, BeijingAirSettingsActivity.loadSetting(context, 1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void withNoWidgetIdTheScreenClosesCancelled() {
        // Opened without EXTRA_APPWIDGET_ID, the screen finishes at once with RESULT_CANCELED.
        Activity screen = Robolectric.setupActivity(BeijingAirSettingsActivity.class);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void deletingTheWidgetCancelsItsAlarm() {
        save(R.id.RadioButton05);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The broadcast is addressed to the provider with widget id 1. Idling the looper delivers
        // it before the alarm list is checked.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
