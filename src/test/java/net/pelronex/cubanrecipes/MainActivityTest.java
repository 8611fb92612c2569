/*
 * Robolectric tests that launch MainActivity and then call its WebViewClient callbacks directly,
 * so no page has to load for real. They check the loading dialog, the interstitial counter stored
 * under "countInterstitial" in the default shared preferences, the rate prompt, the page menu
 * links, back navigation, the exit dialog, the offline notice and error logging. setUp only reads
 * the application, the preferences and webUrl, so every test must call start() before it uses
 * activity, web or client. Launch counts and preferences written by one start() carry over to the
 * next start() in the same test.
 */
package net.pelronex.cubanrecipes;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A page that the tests expect not to bump the interstitial counter and not to be overridden;
     * it also serves as the recipe entry in the back-navigation history.
     */
    private static final String RECIPE = "file:///android_asset/www/recetas/congri.html";

    private Application app;
    /**
     * controller, activity, web and client are all replaced on every start(), so a test reads the
     * state of the latest launch only.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private SharedPreferences prefs;
    private String webUrl;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        webUrl = app.getString(R.string.webUrl);
    }

    /** Starts the activity that the manifest's launcher intent names, as the launcher does. */
    private void start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webview);
        // The shadow hands back the client the activity installed, so tests can fire page events
        // without a real load.
        client = shadowOf(web).getWebViewClient();
    }

    /** Starts the app until the next online start is the one that reaches rate_launches_until_prompt. */
    private void startUpToTheRateLimit() {
        // The loop runs limit − 1 times: with a limit of 5 it makes launches 1 to 4, so the
        // caller's next start() is the fifth.
        for (int i = 1; i < app.getResources().getInteger(R.integer.rate_launches_until_prompt); i++) {
            start();
        }
    }

    /**
     * The cast needs the appcompat dialog class, and idling the main looper runs the work the
     * click posts, such as dismissal or finishing, before the caller asserts.
     */
    private void click(Dialog dialog, int button) {
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(Dialog dialog) {
        // The title is read through the appcompat view id because ShadowAlertDialog tracks only
        // framework AlertDialogs and would miss these dialogs.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void startLoadsWebUrlUnderTheTheme() throws Exception {
        start();
        assertEquals(MainActivity.class.getName(), activity.getIntent().getComponent().getClassName());

        assertEquals(webUrl, shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws IOException if webUrl names no packaged file, which fails the
        // test.
        app.getAssets().open(webUrl.substring("file:///android_asset/".length())).close();
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, primary, true);
        // The cast fails unless the bar's background is a plain color, which must equal the
        // theme's resolved colorPrimary.
        ColorDrawable bar = (ColorDrawable) activity.findViewById(R.id.ContenedorAdd).getBackground();
        assertEquals(primary.data, bar.getColor());

        // the banner is paused, resumed and destroyed with the activity
        controller.pause().resume().pause().stop().destroy();
    }

    @Test
    public void loadingDialogShowsWhileAPageLoads() {
        start();
        client.onPageStarted(web, webUrl, null);
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The expected message is the loading text and the app name on two lines.
        assertEquals(app.getString(R.string.loading) + "\n" + app.getString(R.string.app_name),
                shadowOf(loading).getMessage().toString());

        client.onPageFinished(web, webUrl);
        assertFalse(loading.isShowing());
    }

    @Test
    public void interstitialCountsLoadsOfWebUrlsFolder() {
        start();
        client.onPageFinished(web, webUrl);
        shadowOf(Looper.getMainLooper()).idle();
        // After a plain idle() the key is still absent, so the write happens only in work delayed
        // by up to two seconds.
        assertFalse(prefs.contains("countInterstitial"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the ad never loads offline, so the first call reloads it and stores 1
        assertEquals(1, prefs.getInt("countInterstitial", -1));

        // commit() writes synchronously, so the callback below reads 2.
        prefs.edit().putInt("countInterstitial", 2).commit();
        client.onPageStarted(web, webUrl, null);
        // Trace: 2 becomes 3 for webUrl, stays 3 for RECIPE, and becomes 4 for webUrl with a
        // fragment, so a fragment does not stop the count.
        assertEquals(3, prefs.getInt("countInterstitial", -1));
        client.onPageStarted(web, RECIPE, null);
        assertEquals(3, prefs.getInt("countInterstitial", -1));
        client.onPageStarted(web, webUrl + "#congri", null);
        assertEquals(4, prefs.getInt("countInterstitial", -1));
    }

    @Test
    public void ratePromptShowsOnceLaunchesReachTheLimitUntilCancelled() {
        startUpToTheRateLimit();
        // One launch short of the limit, no rate dialog exists yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        start();
        // The rate dialog is a framework AlertDialog, so ShadowAlertDialog can see it here.
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rate);
        assertEquals(app.getString(R.string.rate_app_title) + " " + app.getString(R.string.app_name),
                shadowOf(rate).getTitle().toString());

        // Cancel makes the stub store its do-not-show-again flag, which the next launch passes to
        // the condition.
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pageMenuLinksShareSearchAndExit() {
        start();
        // The custom menu schemes must return true so the WebView does not try to load them.
        assertTrue(client.shouldOverrideUrlLoading(web, "menushareapp://compartir"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));

        assertTrue(client.shouldOverrideUrlLoading(web, "menumoreapp://mas"));
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("market://search?q=pub:" + app.getString(R.string.developer), more.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(web, "menuexitapp://salir"));
        assertEquals(app.getString(R.string.salirApp), title(ShadowDialog.getLatestDialog()));

        // An ordinary asset URL must return false so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, RECIPE));
    }

    @Test
    public void backGoesBackFromARecipeAndAsksToExitOnTheIndex() {
        start();
        shadowOf(web).pushEntryToHistory(webUrl);
        // History is webUrl then RECIPE, so back should step to webUrl without a dialog.
        shadowOf(web).pushEntryToHistory(RECIPE);
        activity.onBackPressed();
        assertEquals(webUrl, web.getUrl());
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(web).pushEntryToHistory(RECIPE);
        // Now webUrl is the current entry, so back should stay on it and open the exit dialog.
        shadowOf(web).pushEntryToHistory(webUrl);
        activity.onBackPressed();
        assertEquals(webUrl, web.getUrl());
        assertEquals(app.getString(R.string.salirApp), title(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void exitDialogButtons() {
        start();
        activity.salirApp(1);
        Dialog exit = ShadowDialog.getLatestDialog();
        // The negative button only dismisses the dialog; the activity keeps running.
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        assertFalse(activity.isFinishing());

        activity.salirApp(1);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        Intent more = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        // Any one of the three configured app URLs is accepted.
        assertTrue(Arrays.asList(app.getString(R.string.app_mas_url_1), app.getString(R.string.app_mas_url_2),
                app.getString(R.string.app_mas_url_3)).contains(more.getDataString()));

        // Seeding 3 shows that the positive button resets the counter to 0 before finishing.
        prefs.edit().putInt("countInterstitial", 3).commit();
        activity.salirApp(1);
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, prefs.getInt("countInterstitial", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noConnectionNoticeInsteadOfTheRatePrompt() {
        startUpToTheRateLimit();
        // Going offline only now lets the earlier launches count as online ones, so this start()
        // is the one that reaches the limit.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs.edit().putInt("countInterstitial", 3).commit();
        start();
        // At the limit the rate dialog must not appear when offline; the no-connection notice
        // replaces it.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.noconnectionTitle), title(notice));

        click(notice, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, prefs.getInt("countInterstitial", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageLoadErrorsAreLogged() {
        start();
        // The proxy answers every WebResourceRequest method with the RECIPE Uri, so the client may
        // only call getUrl on it; any call expecting another type would throw ClassCastException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(RECIPE));
        // This is the WebResourceRequest/WebResourceError overload of onReceivedError.
        client.onReceivedError(web, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_FILE_NOT_FOUND;
            }

            @Override
            public CharSequence getDescription() {
                return "not found";
            }
        });
        // The expected log line is error level under tag "MyTag" and holds both the error
        // description and the failing URL.
        assertTrue(ShadowLog.getLogsForTag("MyTag").stream().anyMatch(log -> log.type == Log.ERROR
                && log.msg.contains("not found") && log.msg.contains(RECIPE)));
    }
}
