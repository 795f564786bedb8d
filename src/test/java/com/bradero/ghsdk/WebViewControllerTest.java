/*
 * Tests WebViewController through its JNI entry points, on an activity registered as the main
 * activity. Before each test, open() creates the controller and navigates to a page. The tests
 * then drive the WebView's client and its JavaScript interface named "bradero", and check the
 * WebViewOnClosed calls, the JavaScript evaluated in the page, and the bodies returned for
 * intercepted requests. Requests under HOST reach SDK commands, dev and iap, that answer as JSONP;
 * other URLs may be served from files named by the synced cache. The closes counter carries across
 * a test, so each close is checked in order.
 */
package com.bradero.ghsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.BillingServiceStandIn;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class WebViewControllerTest extends SdkTestBase {

    /**
     * Requests under this prefix are answered by shouldInterceptRequest, the way the tests read
     * the dev and iap command results.
     */
    private static final String HOST = "https://localhost.sdk-webview.example/";
    /**
     * The product list the page receives for gold, matching the catalogue entry that
     * pageGetsProductInfoAndPurchases installs.
     */
    private static final String GOLD = "[{\"id\":\"gold\",\"title\":\"Gold\",\"description\":\"A bag of gold\","
            + "\"localizedPrice\":\"1.99 EUR\",\"price\":1.99,\"currencyCode\":\"EUR\"}]";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    private WebViewController wv;
    private WebView web;
    /**
     * Number of WebViewOnClosed calls expected so far. closed() increments it and compares only
     * the newest call.
     */
    private int closes;

    @Before
    public void open() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The main activity is set before the controller is created, so its layouts attach to this
        // activity. idle() runs the creation work posted to the main looper before the fields are
        // read.
        Util.setMainActivity(activity);
        wv = jni(WebViewController.class, "_createObjectFromJni");
        idle();
        web = ReflectionHelpers.getField(wv, "_webView");
        go();
    }

    @Test
    public void navigateShowsSpinnerThenPageAndCloseButtonCancels() {
        View content = activity.findViewById(android.R.id.content);
        View page = ReflectionHelpers.getField(wv, "_linLayout");
        // The layout holding the spinner is attached at once, while the page layout is attached
        // only after show(), and the close button stays hidden until then.
        assertSame(content, ((View) ReflectionHelpers.getField(wv, "_relLayout")).getParent());
        assertEquals("https://example.com/page", shadowOf(web).getLastLoadedUrl());
        assertTrue(button().isHidden());

        show();
        assertSame(content, page.getParent());
        assertFalse(button().isHidden());

        button().performClick();
        // A close-button close reports 1, code 0, an empty result, an empty global id object, and
        // the pair 11 and 22 given at navigation.
        closed(1, 0, "", "{}", 11L, 22L);
        assertNull(page.getParent());
    }

    @Test
    public void pageCallsReportTheirResult() throws Exception {
        // A configuration set before done() turns its name and value pairs into the reported
        // object {"a":"1"}. The result "ok" is reported with first value 0.
        js().setGlobalIdConfiguration("[{\"name\":\"a\",\"value\":\"1\"}]");
        js().done("ok");
        closed(0, 0, "ok", "{\"a\":\"1\"}", 11L, 22L);

        go();
        // failed(7) reports 2 with code 7. The configuration from the first page no longer appears
        // in later closes.
        js().failed(7);
        closed(2, 7, "", "{}", 11L, 22L);

        go();
        show();
        // After unlock("u"), the close button reports 0 and "u" rather than the plain close's 1.
        js().unlock("u");
        button().performClick();
        closed(0, 0, "u", "{}", 11L, 22L);

        go();
        show();
        button().performClick();
        closed(1, 0, "", "{}", 11L, 22L);

        go();
        show();
        js().closeButton("hide");
        // The hide request takes effect on the main looper, so idle() comes before the check.
        idle();
        assertTrue(button().isHidden());
    }

    @Test
    public void cachedUrlsAreServedFromFiles() throws Exception {
        File file = tmp.newFile("f.css");
        Files.write(file.toPath(), "body{}".getBytes("UTF-8"));
        // The cache entry maps a URL to a file name inside the given directory, with its MIME type
        // and encoding.
        sync("{\"url\":\"https://cdn.example.com/a.css\",\"fileName\":\"f.css\",\"mimeType\":\"text/css\",\"encoding\":\"utf-8\"}",
                tmp.getRoot().getPath());

        WebResourceResponse response = req("https://cdn.example.com/a.css");
        assertEquals("text/css", response.getMimeType());
        assertEquals("body{}", body(response));
        // A URL with no cache entry gives null, which leaves the WebView to load it itself.
        assertNull(req("https://cdn.example.com/b.css"));
    }

    @Test
    public void devCommandsAnswerJsonp() throws Exception {
        sync("{\"url\":\"u\"}", "d");
        // JSONP answers are the callback name, a space, and the value in parentheses. The cache
        // listing returns the synced entries.
        assertEquals("cb ([{\"url\":\"u\"}])", get("dev/get?action=cache&callback=cb"));

        Logger.warn("t", "hi");
        String logs = get("dev/get?action=logs&callback=cb");
        assertTrue(logs.contains("hi"));
        assertEquals("cb (" + BradeRoSdkLib.LoggerGetLogs("") + ")", logs);

        assertEquals("cb ({ \"result\": true })", get("dev/set?action=purchases&callback=cb"));
        assertEquals("cb ({ \"result\": true })", get("dev/set?action=cache&callback=cb"));
        // Clearing the cache through the dev command reaches the core exactly once.
        assertEquals(1, calls("UrlCacheManagerClear").size());
        assertEquals("cb ({ \"result\": false, \"message\": \"Missing 'action' parameter\" })", get("dev/get?callback=cb"));
        assertEquals("cb ({ \"result\": false, \"message\": \"Unknown action x\" })", get("dev/set?action=x&callback=cb"));
    }

    @Test
    public void pageGetsProductInfoAndPurchases() throws Exception {
        js()._getProductInfo("{\"id\":\"gold\",\"callbackId\":\"4\"}");
        // Without billing set up, the page gets error code "2", "Inventory error", and null
        // products. The code is a string here.
        idle();
        assertEquals("window.bradero._productInfoAvailable('4', {\"code\":\"2\",\"description\":\"Inventory error\"}, null);",
                shadowOf(web).getLastEvaluatedJavascript());
        final BillingServiceStandIn billing = new BillingServiceStandIn().install(RuntimeEnvironment.getApplication())
                .addProduct("gold", "inapp", "Gold", "A bag of gold", 1990000, "EUR");
        // Billing is installed and the SDK initialized only now, so the earlier request shows the
        // uninitialized answer.
        BradeRoSdk.sdkInitialize(activity, "key");
        idle();

        js()._getProductInfo("{\"id\":\"gold\",\"callbackId\":\"5\"}");
        idle();
        assertEquals("window.bradero._productInfoAvailable('5', null, " + GOLD + ");", shadowOf(web).getLastEvaluatedJavascript());

        buy(billing, new Runnable() {
            public void run() {
                js()._purchase("gold");
            }
        });
        // The unpaid purchase screen makes the page purchase fail with code "1".
        assertEquals("window.bradero._purchaseComplete({\"code\":\"1\",\"description\":\"User canceled.\"}, null);",
                shadowOf(web).getLastEvaluatedJavascript());

        // The iap info id is a URL-encoded JSON array of skus.
        assertEquals("cb (" + GOLD + ")", get("iap/info?id=" + URLEncoder.encode("[\"gold\"]", "UTF-8") + "&callback=cb"));

        billing.payNextPurchase();
        final WebResourceResponse[] out = new WebResourceResponse[1];
        buy(billing, new Runnable() {
            public void run() {
                out[0] = req(HOST + "iap/purchase?id=gold&callback=cb");
            }
        });
        // Nothing was owned before, so the paid purchase gets the first token the service hands
        // out, token-1.
        assertEquals("cb ({\"result\":true,\"receipt\":\"token-1\"})", body(out[0]));
    }

    @Test
    public void outsideLinksOpenInTheBrowserOthersInThePage() {
        for (String link : new String[] {"mailto:a@b.c", "https://example.com/?forceopenindefaultbrowser=yes"}) {
            // mailto links and links with forceopenindefaultbrowser=yes are handed to a VIEW
            // intent with the same URI.
            assertTrue(client().shouldOverrideUrlLoading(web, link));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(link), intent.getData());
        }
        // An ordinary link is also overridden (true), but it is loaded in the same WebView, and no
        // activity is started.
        assertTrue(client().shouldOverrideUrlLoading(web, "https://example.com/x"));
        assertEquals("https://example.com/x", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void go() throws Exception {
        // The values 11 and 22 come back as the last two arguments of every close report.
        jni(wv, "_navigateFromJni", "https://example.com/page", 11L, 22L);
        idle();
    }

    private void show() {
        client().onPageFinished(web, "https://example.com/page");
        // Marks the page finished, then advances the main looper clock 350 ms so that work delayed
        // after page load runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
    }

    private void closed(Object... args) {
        // idle() first, so that close reports posted to the main looper are recorded before
        // counting.
        idle();
        List<List<Object>> all = calls("WebViewOnClosed");
        assertEquals(++closes, all.size());
        assertEquals(Arrays.asList(args), all.get(closes - 1));
    }

    /**
     * Runs the page's purchase call on its own thread, so the test thread can keep idling the
     * looper. It waits until the helper holds a purchase listener, which means the buy intent was
     * issued. Only then does it deliver the screen result, and join waits for the page call to
     * return.
     */
    private void buy(BillingServiceStandIn billing, Runnable page) throws Exception {
        Thread thread = new Thread(page);
        thread.start();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ReflectionHelpers.getField(InAppPurchase.instance()._iabHelper, "_purchaseListener") != null;
            }
        });
        Instrumentation.ActivityResult result = billing.purchaseScreenResult();
        BradeRoSdk.onActivityResult(InAppPurchase.RC_REQUEST, result.getResultCode(), result.getResultData());
        thread.join();
        idle();
    }

    private static void sync(String entry, String dir) throws Exception {
        // Wraps the one entry in the {"cache":[...]} object, with dir as the folder the file names
        // refer to.
        jni(WebViewController.class, "_syncCacheDataFromJni", "{\"cache\":[" + entry + "]}", dir);
    }

    private FloatingActionButton button() {
        return ReflectionHelpers.getField(wv, "_closeButton");
    }

    private WebViewController.GhSdkJsInterface js() {
        return (WebViewController.GhSdkJsInterface) shadowOf(web).getJavascriptInterface("bradero");
    }

    private WebViewClient client() {
        return shadowOf(web).getWebViewClient();
    }

    private WebResourceResponse req(String url) {
        return client().shouldInterceptRequest(web, url);
    }

    private String get(String path) throws IOException {
        return body(req(HOST + path));
    }

    private static String body(WebResourceResponse response) throws IOException {
        return new String(response.getData().readAllBytes(), "UTF-8");
    }
}
