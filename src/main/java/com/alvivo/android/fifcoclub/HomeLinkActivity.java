/*
 * Shows a web page in a WebView, at the "url" extra with the user id and submenu added as query
 * parameters, plus latitude and longitude when the "gps" extra is "1". A WebViewClient steers
 * navigation. URLs with a "goto" query parameter open native screens through goToActivity; URLs
 * containing "waze" go to an external app or its store listing; intent: URLs load only their web
 * fallback; http(s) links stay in the WebView. A WebChromeClient sends page file pickers to a
 * system chooser, and onActivityResult hands the chosen files back through the stored callback.
 */
package com.alvivo.android.fifcoclub;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alvivo.android.fifcoclub.utils.DataUtils;
import com.alvivo.android.fifcoclub.utils.MyLocation;
import com.alvivo.android.fifcoclub.utils.UiUtils;
import com.alvivo.android.fifcoclub.utils.UserPreferences;

import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeLinkActivity extends AppCompatActivity {

    /**
     * Request code for the openFileChooser variants, which keep their callback in mUploadMessage.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    public final static int REQUEST_SELECT_FILE = 100;
    private ValueCallback<Uri> mUploadMessage;
    private Activity context;

    /**
     * Pending callback from onShowFileChooser; only one is kept at a time, and it is cleared once
     * a result is delivered.
     */
    public ValueCallback<Uri[]> uploadMessage;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_link);
        UiUtils.setBackActionBar(UiUtils.setActionBar(getSupportActionBar(), getLayoutInflater(), true, this), this);
        context = this;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        final String url = getIntent().getStringExtra("url");
        // Both extras must be present, because equals is called on them directly; only the exact
        // string "1" turns on the feature.
        boolean hasZoom = getIntent().getStringExtra("zoom").equals("1");
        boolean hasGPS = getIntent().getStringExtra("gps").equals("1");
        final String subMenuId = getIntent().getStringExtra("submenu");

        final WebView webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        progress = findViewById(R.id.termsProgress);
        progress.setVisibility(View.VISIBLE);

        // In this path the page loads only after a location arrives; a null location or a thrown
        // exception shows an alert and loads nothing.
        if (hasGPS) {
            MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    if (location == null) {
                        UiUtils.showErrorAlert(context, "Alerta", "No se pudo obtener tu ubicación. Asegurate que el GPS esta activado vuelve a intentar.");
                    } else {
                        // Locale.ENGLISH keeps a decimal point in the coordinates; under a comma
                        // locale a latitude of 9.93 would otherwise become 9,930000 rather than
                        // 9.930000.
                        final String fullUrl = String.format(Locale.ENGLISH, "%s?android=1&user=%s&submenu=%s&lat=%f&lon=%f", url, new UserPreferences(context).getUserId(), subMenuId, location.getLatitude(), location.getLongitude());
                        // runOnUiThread makes the load run on the UI thread, whichever thread
                        // delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(fullUrl);
                            }
                        });
                    }
                }
            };
            MyLocation myLocation = new MyLocation(this);
            try {
                myLocation.getLocation(context, locationResult);
            } catch (Exception e) {
                UiUtils.showErrorAlert(context, "Alerta", "No se pudo obtener tu ubicación. Asegurate que el GPS esta activado vuelve a intentar.");
            }
        } else {
            String urlComposed = String.format("%s?android=1&user=%s&submenu=%s", url, new UserPreferences(context).getUserId(), subMenuId);
            webView.loadUrl(urlComposed);
        }

        // Force links and redirects to open in the WebView instead of in a browser
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                System.out.println("URL:::" + failingUrl + " " + description + " " + errorCode);
                Toast.makeText(getApplicationContext(), "Oh no! " + description, Toast.LENGTH_LONG).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("URL loaded... ", url);

                // contains is only a quick filter; a URL is diverted only when it has a real
                // "goto" query parameter, and returning true stops the WebView from loading it.
                if (url.contains("goto")) {
                    Uri u = Uri.parse(url);
                    String actionTo = u.getQueryParameter("goto");
                    if (actionTo != null) {
                        goToActivity(actionTo);
                        return true;
                    }
                }

                // Any URL that contains "waze" anywhere is sent to an external app; if no app
                // handles it, the store listing opens instead.
                if (url.contains("waze")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                        context.startActivity(intent);
                    }
                    return true;
                }

                // Returning false lets the WebView load web links itself.
                if (url.startsWith("http") || url.startsWith("https")) {
                    return false;

                } else if (url.startsWith("intent")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null && isWebUrl(fallbackUrl))
                            webView.loadUrl(fallbackUrl);
                    } catch (URISyntaxException e) {
                    }
                    return true;
                }
                // Any other scheme is left for the WebView to handle.
                return false;
            }
        });

        // Enable Javascript
        webView.getSettings().setJavaScriptEnabled(true);

        // Enable zoom controls when requested
        if (hasZoom) {
            webSettings.setSupportZoom(true);
            webSettings.setDisplayZoomControls(true);
            webSettings.setBuiltInZoomControls(true);
        }
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient() {

            // These openFileChooser overloads are not overrides; each limits the chooser to images
            // and reports under FILECHOOSER_RESULTCODE.
            protected void openFileChooser(ValueCallback uploadMsg,
                                           String acceptType) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(
                        Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                HomeLinkActivity.this.startActivityForResult(
                        Intent.createChooser(i, "File Browser"),
                        FILECHOOSER_RESULTCODE);
            }

            @Override
            public boolean onShowFileChooser(WebView webView,
                                             ValueCallback<Uri[]> filePathCb, FileChooserParams fileChooserParams) {
                // The page's earlier request is finished with null before the new callback
                // replaces it.
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(null);
                    uploadMessage = null;
                }

                uploadMessage = filePathCb;

                Intent intent = fileChooserParams.createIntent();
                try {
                    startActivityForResult(intent, REQUEST_SELECT_FILE);
                } catch (ActivityNotFoundException e) {
                    // When no app can pick files, the callback is dropped and false is returned.
                    uploadMessage = null;
                    Toast.makeText(context.getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }

            // Public: the framework's own (hidden) method of this form is public.
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
            }

            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                HomeLinkActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);
            }

        });
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    /**
     * Any unrecognized value, including an empty one, opens FifcoSubMenuActivity. The report and
     * submenu screens get, as "data", the main-menu entry of that TIPO.
     */
    private void goToActivity(String actionTo) {
        if (actionTo.equals("REP_TERCEROS")) {
            Intent myIntent = new Intent(context, ReporteTercerosActivity.class);
            // NEW_TASK is added to each of these intents.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra("data", menuEntry(actionTo));
            context.startActivity(myIntent);
        } else if (actionTo.equals("REP_FOTO")) {
            Intent myIntent = new Intent(context, ReporteFotograficoActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra("data", menuEntry(actionTo));
            context.startActivity(myIntent);
        } else if (actionTo.equals("WOW")) {
            Intent myIntent = new Intent(context, WowSupermercadosActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The "WOW" screen receives no "data" extra.
            context.startActivity(myIntent);
        } else {
            Intent myIntent = new Intent(context, FifcoSubMenuActivity.class);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            myIntent.putExtra("data", menuEntry(actionTo));
            // "NO_UNIDAD" opens the sub-menu screen in its flat-list mode, still with that menu
            // entry.
            if (actionTo.equals("NO_UNIDAD")) {
                myIntent.putExtra("SUBMENU", "NO");
            }
            context.startActivity(myIntent);
        }
    }

    /**
     * The entry of that TIPO in the main menu of the company data the home screen saved ("fifco"
     * or "company"), as JSON text; "{}" when there is none.
     */
    private String menuEntry(String tipo) {
        // "fifco" is searched before "company", and the first entry with a matching TIPO wins.
        for (String file : new String[]{"fifco", "company"}) {
            JSONObject company = DataUtils.getLocalData(this, file);
            JSONArray menu = company == null ? null : company.optJSONArray("MENU_PRINCIPAL");
            for (int i = 0; menu != null && i < menu.length(); i++) {
                if (tipo.equals(menu.optJSONObject(i).optString("TIPO"))) {
                    return menu.optJSONObject(i).toString();
                }
            }
        }
        return "{}";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes are ignored here.
        if (requestCode == REQUEST_SELECT_FILE) {
            if (uploadMessage == null)
                return;
            uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            // Clearing the callback lets the next onShowFileChooser start without cancelling a
            // finished request.
            uploadMessage = null;
        }
    }
}
