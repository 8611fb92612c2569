/*
 * Hosts a WebView that loads the page in the webUrl string resource, with a banner ad, an
 * interstitial ad, a rating prompt and exit or no-connection dialogs around it. onCreate applies
 * the theme chosen by the colorApp integer, starts both ads with one shared request, checks
 * connectivity, configures the WebView and attaches a WebViewClient whose page callbacks drive
 * lanzadorInterstitial. Interstitial pacing is shared between the primerInicio and
 * interstitialInicioApp fields and a "countInterstitial" counter in the default SharedPreferences,
 * which both lanzadorInterstitial and the dialogs in salirApp write. Links with the custom menu
 * schemes are intercepted by manejoUrl instead of being loaded.
 */
package net.pelronex.cubanrecipes;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import java.util.Date;
import java.util.Random;

import jp.co.recruit_mp.android.rmp_appirater.RmpAppirater;

public class MainActivity extends AppCompatActivity {

    //Public vars and it's component
    private WebView browser;
    /**
     * Application context, used by verificaConexion checks so that they do not hold the activity.
     */
    private Context ctx;
    private LinearLayout contenedorAdd;
    private ProgressDialog progressDialog;
    private String appName, packageName, developerName;
    private static final String TAG = "MyTag";
    /**
     * Cycle length for lanzadorInterstitial, read from a resource: the stored counter runs from 1
     * up to this value, then the ad is reloaded and the counter goes back to 1.
     */
    private int esperaInterstitial;
    private PublisherAdView mbannerAdmob;
    private PublisherInterstitialAd mInterstitialAd;
    /**
     * A single request is built in onCreate and reused for the banner, the first interstitial load
     * and every later interstitial reload.
     */
    private PublisherAdRequest adRequest;
    /**
     * Replaced with a new Intent on every manejoUrl call, so no action or extra carries over
     * between menu links.
     */
    private Intent sendIntent;
    /**
     * interstitialInicioApp starts from a boolean resource and is cleared by the first
     * lanzadorInterstitial call; primerInicio is true only until that first call, which resets the
     * stored counter.
     */
    private boolean interstitialInicioApp, primerInicio;
    private SharedPreferences wmbPreference;

    @Override
    protected void  onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView, or the inflated views would keep the
        // manifest theme; colorApp values outside 1 to 8 leave it unchanged.
        changeStyle(getResources().getInteger(R.integer.colorApp));
        setContentView(R.layout.activity_main);
        //Create progressDialog (Loading)
        progressDialog = new ProgressDialog(this,R.style.Theme_MyDialog);
        // The loading dialog cannot be dismissed by the user; only onPageFinished closes it.
        progressDialog.setCancelable(false);
        primerInicio=true;
        contenedorAdd = findViewById(R.id.ContenedorAdd);
        // The ad container uses the same colorApp value as the theme, so its background matches
        // the primary color of the selected theme.
        changeBackgroundColorLayout(contenedorAdd,getResources().getInteger(R.integer.colorApp));
        mInterstitialAd = new PublisherInterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitialId));
        mbannerAdmob = findViewById(R.id.bannerAdmob);
        mbannerAdmob.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                //Called when an ad is loaded.
                Log.i(TAG, "Ad is loaded!");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                //Called when an ad request failed.
                Log.i(TAG, "Ad failed to load! error code: " + errorCode);
            }

            @Override
            public void onAdClosed() {
                //Called when the user is about to return to the application after clicking on an ad.
                Log.i(TAG, "Ad is closed!");
            }

            @Override
            public void onAdLeftApplication() {
                //Called when an ad leaves the application (e.g., to go to the browser).
                Log.i(TAG, "Ad left application!");
            }

            @Override
            public void onAdOpened() {
                //Called when an ad is opened.
                Log.i(TAG, "Ad is opened!");
            }
        });
        adRequest = new PublisherAdRequest.Builder()
                .build();

        // The interstitial starts loading here so it may be ready by the time lanzadorInterstitial
        // first checks isLoaded.
        mInterstitialAd.loadAd(adRequest);
        mbannerAdmob.loadAd(adRequest);
        Log.i(TAG, "AdsenseAds Inicializado en Index");
        //Set context app
        ctx=getApplicationContext();
        //Set package name
        packageName = ctx.getPackageName();
        //Set Developer Name
        developerName=this.getString(R.string.developer);
        //Set App name
        appName=this.getString(R.string.app_name);
        //Load wmbPreference
        wmbPreference=PreferenceManager.getDefaultSharedPreferences(this);
        //Set esperaInterstitial
        esperaInterstitial = getResources().getInteger(R.integer.esperaInterstitial);
        //Set interstitialInicioApp
        interstitialInicioApp = getResources().getBoolean(R.bool.interstitialInicioApp);
        Log.i(TAG, "Espera Interstitial: " + Integer.toString(esperaInterstitial));
        //Set browser (WebView)
        browser = findViewById(R.id.webview);
        //Set wmbPreference
        wmbPreference=PreferenceManager.getDefaultSharedPreferences(this);
        // ########## RECUERDA VERIFICAR ESTA CONEXIÓN A INTERNET ##################
        //Verifico si hay conexión a Internet
        if (verificaConexion(ctx)) {
            //Dentro de este callbackStrategy hay que comprobar cosas para decidir si
            //se pregunta si quiere votar al usuario, por ejemplo si ha instalado más de X días
            //o si ha abierto la app más de X veces.
            RmpAppirater.ShowRateDialogCondition callbackStrategy = new RmpAppirater.ShowRateDialogCondition() {
                @Override
                public boolean isShowRateDialog(long appLaunchCount, long appThisVersionCodeLaunchCount, long firstLaunchDate, int appVersionCode, int previousAppVersionCode, Date rateClickDate, Date reminderClickDate, boolean doNotShowAgain) {
                    // Asks for a rating only when the user has not rated yet nor said not to ask
                    // again, and appLaunchCount has reached rate_launches_until_prompt.
                    return (rateClickDate == null &&
                            !doNotShowAgain &&
                            appLaunchCount >= getResources().getInteger(R.integer.rate_launches_until_prompt));
                }
            };

            //Configuro el appirater
            RmpAppirater.Options options = new RmpAppirater.Options(getString(R.string.rate_app_title) + " " + appName, getString(R.string.rate_message),
                    getString(R.string.rate_button_rate) + " " + appName, getString(R.string.rate_button_rate_later), getString(R.string.rate_button_rate_cancel));

            //Lanzo el appirater
            RmpAppirater.appLaunched(this, callbackStrategy, options);
        } else {
            salirApp(2);
        }

        // JavaScript and DOM storage are enabled so the loaded pages can run scripts and use web
        // storage.
        browser.getSettings().setLoadWithOverviewMode(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.getSettings().setBuiltInZoomControls(false);
        browser.getSettings().setDomStorageEnabled(true);
        //Fix para Android 4.1+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            fixNewAndroid(browser);
        }
        //FIX PARA Limpiar cache
        browser.clearCache(true);
        //Cargo la página
        browser.loadUrl(getString(R.string.webUrl));

        //Comienza parte dedicada al WebViewClient propiamente dicho
        browser.setWebViewClient(new WebViewClient() {

            // Legacy overload used on older platform versions; both overloads send the URL to
            // manejoUrl, and returning true stops the WebView from loading it.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return manejoUrl(url);
            }

            // Overload used from API 24 on; the request is turned into its URL string so it can
            // share the same handling.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return manejoUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The dialog is shown on every page start, including in-page navigations, and
                // stays until onPageFinished.
                progressDialog.setMessage(getString(R.string.loading) + "\n" + appName);
                progressDialog.setCancelable(false);
                progressDialog.show();
                String urlLoad,urlMin;
                Log.i(TAG, "Cargando: " + url);
                // urlMin is webUrl cut at its last slash, so "a/b/index.html" gives "a/b".
                urlMin=getString(R.string.webUrl).substring(0,getString(R.string.webUrl).lastIndexOf("/"));
                if (verificaConexion(ctx)) {
                    // cargo inicialmente el interstitialInicioApp solo cuando la peticion la hace la
                    // webUrl definida o su directorio (urlMin)
                    if (url.contains("#")){
                        urlLoad=url.substring(0,url.indexOf("#"));
                    } else {
                        urlLoad=url.substring(0,url.lastIndexOf("/"));
                    }

                    Log.i(TAG, "urlLoad: " + urlLoad);

                    // Navigations back to the start page or its directory count toward the
                    // interstitial only once interstitialInicioApp is false, that is after the
                    // start-up call made from onPageFinished or when that resource is false.
                    if ((urlLoad.equals(getString(R.string.webUrl)) || urlLoad.equals(urlMin))  && !interstitialInicioApp) {
                        Log.i(TAG, "Llamo a lanzadorInterstitial() onPageStarted");
                        lanzadorInterstitial();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressDialog.dismiss();
                Log.i(TAG, "Finalizada la carga:" + url);
                // Start-up path: the first lanzadorInterstitial call clears interstitialInicioApp,
                // so later page finishes no longer post this delayed call.
                if (interstitialInicioApp){
                    //Espero 2 segundos antes de lanzar el interstitial al iniciar la app
                    Handler handler = new Handler();
                    // The 2000 ms delay runs on the main thread's Handler, after the page has been
                    // shown and the loading dialog closed.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Log.i(TAG, "Llamo a lanzadorInterstitial() en el onPageFinished");
                            lanzadorInterstitial();
                        }
                    }, 2000);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e(TAG,
                        "Error en OnReceivedError: " + " " + description + "-- Error Code:" + errorCode
                                + "-- Error Url:" + failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req,
                                        WebResourceError rerr) {
                // Forwards to the legacy overload so both error paths log in one format.
                this.onReceivedError(view, rerr.getErrorCode(), rerr
                                .getDescription().toString(),
                        req.getUrl().toString());
                Log.i(TAG, "Error en OnReceivedError: " + " " + rerr
                        .getDescription().toString() +"----"+req.getUrl().toString()
                );
            }
        });
        //Termina parte dedicada al WebViewClient propiamente dicho

    }

    @Override
    public void onBackPressed() {
        // When the current page is in the same directory as webUrl, back asks whether to exit
        // instead of navigating; from any other directory it goes back one step.
        if (browser.canGoBack()) {
            String url=browser.getUrl();
            // Same directory cut as urlMin in onPageStarted: "a/b/page.html" gives "a/b".
            String urlMin=url.substring(0,url.lastIndexOf("/"));
            Log.i(TAG, "Back presed: " + urlMin);
            if (urlMin.equals(getString(R.string.webUrl).substring(0,getString(R.string.webUrl).lastIndexOf("/")))){
                salirApp(1);
            }
            else{
                browser.goBack();
                // Clearing history right after going back keeps the back list from growing across
                // chapter visits.
                browser.clearHistory();
            }
        } else {
            salirApp(1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    //Pausa, reanuda y destruye el bannerAdmob junto con la actividad
    @Override
    public void onPause() {
        // The banner is paused before the superclass call and resumed after it, so it only runs
        // while the activity is in the foreground.
        if (mbannerAdmob != null){
            mbannerAdmob.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mbannerAdmob != null){
            mbannerAdmob.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mbannerAdmob != null){
            // Destroying the banner releases its resources before the activity is torn down.
            mbannerAdmob.destroy();
        }
        super.onDestroy();
    }

    //Fix para acceso en Android 4.1+
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    protected void fixNewAndroid(WebView browser) {
        // Lets pages loaded from file URLs reach content from any origin; a NullPointerException
        // here is only logged.
        try {
            browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
        } catch (NullPointerException e) {
            Log.i(TAG, e.getMessage());
        }
    }

    // Verificación de conexion de internet
    public static boolean verificaConexion(Context ctx) {
        // Returns false when there is no active network or when it exists but is not yet
        // CONNECTED, for example while connecting.
        ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo redActiva = connec.getActiveNetworkInfo();
        return redActiva != null && redActiva.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Returns true for the three menu schemes, which open a share chooser, the store search or the
     * exit dialog; any other URL returns false so the WebView loads it normally.
     */
    public boolean manejoUrl(String url) {
        sendIntent = new Intent();
        if (url.startsWith("menushareapp://")) {
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // Shares the store page for this package rather than the current web page.
            sendIntent.putExtra(Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + packageName);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.mensaje_compartir)));
            return true;
        } else if (url.startsWith("menumoreapp://")) {
            sendIntent.setAction(Intent.ACTION_VIEW);
            // Opens a store search for all apps published under the developer resource name.
            sendIntent.setData(Uri.parse("market://search?q=pub:" + developerName));
            startActivity(sendIntent);
            return true;
        } else if (url.startsWith("menuexitapp://")) {
            salirApp(1);
            return true;
        }
        return false;
    }

    /**
     * Worked cycle with esperaInterstitial 3 and a loaded ad: the first call resets to 0, the
     * start-up increment makes it 1 and the ad is shown, and 2 is stored; the next call stores 3;
     * the next reloads the ad and stores 1; the one after shows it again, so the ad appears every
     * third call.
     */
    public void lanzadorInterstitial() {
        //Interstitial es lanzado cada "esperaInterstitial" veces que se entra o sale de
        // un capítulo o cuando se inicializa la app
        //si primerInicio = true lo envio a cero porque acabo de iniciar la app desde cero
        //y lo fijo en falso para poder controlar la app desde ese momento
        SharedPreferences wmbPreference=PreferenceManager.getDefaultSharedPreferences(this);
        // This local preferences object reads the same default store as the field; the stored
        // value is the count from the previous call.
        int count = wmbPreference.getInt("countInterstitial", 0);
        if (primerInicio){
            primerInicio=false;
            // The first call of each run ignores the stored counter, so a value left from an
            // earlier session cannot decide the first show.
            count = 0;
        }
        if (interstitialInicioApp){
            //se cuenta al cargar el webView cuando inicia la app
            count++;
            interstitialInicioApp=false;
        }
        Log.i(TAG, "primerInicio: " + primerInicio);
        Log.i(TAG, "Count Interstitial Inicial: " + Integer.toString(count));
        SharedPreferences.Editor editor = wmbPreference.edit();
        if (count == 1){
            Log.i(TAG, "Ingreso para mostrar Adsense Interstistial");
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
                Log.i(TAG, "Muestro Adsense Interstistial");
            } else {
                // If the ad is not ready, the counter is forced to esperaInterstitial so the block
                // below reloads it and stores 1, and the next call tries to show it again.
                count=esperaInterstitial;
                Log.i(TAG, "Adsense Interstistial no estaba Ready");
            }
        }
        // With esperaInterstitial 1 this branch runs on every call, so each call shows the ad if
        // it is loaded and then reloads it.
        if (count == esperaInterstitial) {
            mInterstitialAd.loadAd(adRequest);
            Log.i(TAG, "Cargo el Adsense Interstistial");
            count = 1;
            editor.putInt("countInterstitial", 1);
        } else {
            count++;
            editor.putInt("countInterstitial", count);
        }
        Log.i(TAG, "Count Interstitial Final: " + Integer.toString(count));
        // apply writes the counter asynchronously; the next call reads the in-memory value at
        // once.
        editor.apply();
    }

    /**
     * Type 1 asks to confirm exit, with a button for more apps; type 2 reports no connection and
     * offers only OK. Both dialogs are non-cancelable, and their confirming buttons reset the
     * stored counter to 0 before finishing the activity.
     */
    public void salirApp(int type) {
        final SharedPreferences wmbPreference=PreferenceManager.getDefaultSharedPreferences(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        switch (type) {
            case 1:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(R.string.mensaje_salir_app));
                builder.setPositiveButton(getString(R.string.si), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = wmbPreference.edit();
                        // Resetting the counter on exit means the next session starts the
                        // interstitial cycle from zero.
                        editor.putInt("countInterstitial", 0);
                        editor.apply();
                        MainActivity.this.finish();
                    }
                });
                builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only closes the dialog; the activity and the WebView stay as
                        // they were.
                        dialog.cancel();
                    }
                });
                builder.setNeutralButton(getString(R.string.mas), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Random aleatorio = new Random();
                        // nextInt(3) returns 0 to 2, so generado is 1, 2 or 3 with equal chance
                        // and picks one of the three app_mas_url resources.
                        int generado = aleatorio.nextInt(3) + 1;
                        switch (generado) {
                            case 1:
                                // The dialog stays open after this activity starts, since no
                                // dismiss is called here.
                                browser.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_mas_url_1))));
                                break;
                            case 2:
                                browser.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_mas_url_2))));
                                break;
                            case 3:
                                browser.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_mas_url_3))));
                                break;
                        }
                    }
                });
                builder.setTitle(getString(R.string.salirApp));
                break;
            case 2:
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.setTitle(getString(R.string.noconnectionTitle));
                builder.setMessage(getString(R.string.noconnectionBig));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = wmbPreference.edit();
                        editor.putInt("countInterstitial", 0);
                        editor.apply();
                        MainActivity.this.finish();
                    }
                });
                break;
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Maps colorApp values 1 to 8 to one theme each; any other value keeps the theme from the
     * manifest.
     */
    private void changeStyle(int color) {
        switch (color){
            case 1:
                setTheme(R.style.AppThemeRed);
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 2:
                setTheme(R.style.AppThemeTeal);
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 3:
                setTheme(R.style.AppThemeYellow);
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 4:
                setTheme(R.style.AppThemeOrange);
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 5:
                setTheme(R.style.AppThemeGreen);
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 6:
                setTheme(R.style.AppThemeGrey);
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 7:
                setTheme(R.style.AppThemePink);
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 8:
                setTheme(R.style.AppThemeBlue);
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same 1 to 8 mapping as changeStyle with the matching primary color; any other value
     * leaves the layout background unchanged.
     */
    private void changeBackgroundColorLayout(LinearLayout layout, int color){
        switch (color){
            case 1:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryRed));
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 2:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryTeal));
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 3:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryYellow));
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 4:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryOrange));
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 5:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryGreen));
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 6:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryGrey));
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 7:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryPink));
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            case 8:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryBlue));
                Log.i(TAG, "Color Seleccionado: " + String.valueOf(color));
                break;
            default:
                break;
        }
    }

}
