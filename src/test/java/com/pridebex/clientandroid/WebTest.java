/*
 * Robolectric tests of how the activity's WebView reacts to the service and the user. start()
 * launches through AppHost, sets forms properties on the service as key/value pairs, then sets
 * FORMS/WEBSERVER-STARTED to URL, idles the host and returns the WebView's shadow. It also fills
 * the activity and view fields that pauseResume, back and sslError read, so it must run first in
 * each test. The tests then call the view's WebViewClient, WebChromeClient and DownloadListener
 * directly and check loads, finishing, SSL decisions, download requests and file chooser results.
 */
package com.pridebex.clientandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Base64;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * Serves both as the address the webserver reports and as the page URL given with each SSL
     * error.
     */
    static final String URL = "https://127.0.0.1:8443/ui/index.html";
    // Self-signed EC certificate made once with openssl.
    static final String CERT = "MIIBATCBqAIBATAKBggqhkjOPQQDAjAMMQowCAYDVQQDDAF4MCAXDTI2MTIxNzIxMDk1OFoYDzIxMjYxMTIzMjEwOTU4WjAMMQowCAYDVQQDDAF4MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtTgJALAOKAVmE3AOhUbX3uNQOjHJQK/2H+NJWpIHj/8IIla48GhvUHR9ysnIBsivzx8H4nOCmalIzTo6c9qcoDAKBggqhkjOPQQDAgNIADBFAiB2dFg9GZW/nI97FQLPPgFVZf+NTEXYrqBwdbJCHzJ5RwIhALzuM7oyLCi3+4v1geCy5eNvgTVrIkfK9cMqGv3ARaOq";
    PhoneAndroidActivity activity;
    WebView view;

    /**
     * props alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private ShadowWebView start(AppHost host, String... props) {
        activity = host.launch();
        PhoneAndroidService service = host.serviceController.get();
        for (int i = 0; i < props.length; i += 2)
            service.forms_set_forms_property(0, props[i], props[i + 1]);
        service.forms_set_forms_property(0, "FORMS/WEBSERVER-STARTED", URL);
        host.idle();
        view = activity.findViewById(R.id.webview);
        return shadowOf(view);
    }

    /**
     * Loading about:blank first makes the last loaded URL show whether resume reloaded; lowering
     * onPauseTimestamp by seconds makes the pause look that long without waiting.
     */
    private void pauseResume(AppHost host, long seconds) {
        view.loadUrl("about:blank");
        host.activityController.pause();
        activity.onPauseTimestamp -= seconds;
        host.activityController.resume();
    }

    /**
     * Sends a down and an up event, as a real key press does, so the activity sees whichever one
     * it handles.
     */
    private void back() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
    }

    @Test
    public void webserverStartedLoadsUrlWithAgentReloadsAfterLongPauseAndBackWalksHistory() throws Exception {
        AppHost host = new AppHost();
        ShadowWebView w = start(host, "FORMS/USER-AGENT", "PridebexUI/1");
        assertEquals(URL, w.getLastLoadedUrl());
        assertTrue(view.getSettings().getUserAgentString().endsWith(" PridebexUI/1"));
        // A 290-second pause leaves about:blank and a 299-second one reloads URL, so the reload
        // limit lies between the two.
        pauseResume(host, 290);
        assertEquals("about:blank", w.getLastLoadedUrl());
        pauseResume(host, 299);
        assertEquals(URL, w.getLastLoadedUrl());
        // With history, back goes back once and the activity stays; without it, back finishes the
        // activity.
        w.setCanGoBack(true);
        back();
        assertEquals(1, w.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        w.setCanGoBack(false);
        back();
        assertTrue(activity.isFinishing());
    }

    /**
     * Records which of proceed or cancel the client called; stays null if it called neither.
     */
    static class Handler extends SslErrorHandler {
        String result;
        @Override public void proceed() { result = "proceed"; }
        @Override public void cancel() { result = "cancel"; }
    }

    private String sslError(ShadowWebView w, InputStream cert, int error) throws Exception {
        X509Certificate x509 = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(cert);
        Handler handler = new Handler();
        // The error is built with the given primary error code and URL, then handed straight to
        // the client the activity installed.
        w.getWebViewClient().onReceivedSslError(view, handler, new SslError(error, new SslCertificate(x509), URL));
        return handler.result;
    }

    @Test
    public void sslErrorProceedsOnlyForPinnedOrSystemTrustedCertificateOfTheHost() throws Exception {
        AppHost host = new AppHost();
        ShadowWebView w = start(host, "FORMS/CERTIFICATE", CERT);
        // The pinned certificate proceeds even though the error says untrusted; the raw
        // localhostca certificate, which is not the pinned one, is cancelled.
        assertEquals("proceed", sslError(w, new ByteArrayInputStream(Base64.decode(CERT, 0)), SslError.SSL_UNTRUSTED));
        assertEquals("cancel", sslError(w, activity.getResources().openRawResource(R.raw.localhostca), SslError.SSL_UNTRUSTED));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore initialises the factory from the JVM's default trust store, whose first
        // accepted issuer is used here as a system-trusted certificate.
        factory.init((KeyStore)null);
        byte[] trusted = ((X509TrustManager)factory.getTrustManagers()[0]).getAcceptedIssuers()[0].getEncoded();
        assertEquals("proceed", sslError(w, new ByteArrayInputStream(trusted), SslError.SSL_UNTRUSTED));
        // The same trusted certificate is cancelled when the error is a host mismatch, so trust
        // alone is not enough.
        assertEquals("cancel", sslError(w, new ByteArrayInputStream(trusted), SslError.SSL_IDMISMATCH));
    }

    @Test
    public void pageOriginDownloadGoesToFixCertOriginWithCookieAndAgent() throws Exception {
        AppHost host = new AppHost();
        ShadowWebView w = start(host, "FORMS/START-FIX-CERT-URL", "http://127.0.0.1:8080/fixcert", "FORMS/USER-AGENT", "UI/1");
        CookieManager.getInstance().setCookie("http://127.0.0.1:8080/", "s=1");
        w.getDownloadListener().onDownloadStart("https://127.0.0.1:8443/files/a.pdf", "", "attachment; filename=a.pdf", "application/pdf", 9);
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        DownloadManager.Request r = shadowOf(dm).getRequest(0);
        assertEquals("http://127.0.0.1:8080/files/a.pdf", shadowOf(r).getUri().toString());
        // Headers carry the cookie CookieManager holds for the fix-cert origin and the view's full
        // user agent string, not only the UI/1 suffix.
        assertEquals("[Pair{cookie s=1}, Pair{User-Agent " + view.getSettings().getUserAgentString() + "}]", shadowOf(r).getRequestHeaders().toString());
        // The toast takes the filename from the Content-Disposition text.
        assertEquals("Downloading File a.pdf", activity.toast_text);
        // A URL from another origin is downloaded as given.
        w.getDownloadListener().onDownloadStart("https://ex.com/b.txt", "", "", "text/plain", 9);
        assertEquals("https://ex.com/b.txt", shadowOf(shadowOf(dm).getRequest(1)).getUri().toString());
    }

    // The system WebView parses a chooser's result; Robolectric has no WebView provider.
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // Returns the data Uri as a one-element array only for RESULT_OK with data; a cancel
            // or an empty result gives null.
            return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] {data.getData()};
        }
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserHandsPickedUriOrNullOnCancel() throws Exception {
        AppHost host = new AppHost();
        ShadowWebView w = start(host);
        List<Object> got = new ArrayList<>();
        // Wraps each delivered array in a list so results compare with equals; null stays null.
        ValueCallback<Uri[]> files = value -> got.add(value == null ? null : Arrays.asList(value));
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        Uri uri = Uri.parse("content://x/1");
        // True means the client took the callback and started the params' own intent for a result.
        assertTrue(w.getWebChromeClient().onShowFileChooser(view, files, params));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", picker.getAction() + " " + picker.getType());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        w.getWebChromeClient().onShowFileChooser(view, files, params);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(Arrays.asList(uri), null), got);

        ValueCallback<Uri> callback = got::add;
        // openFileChooser is not declared on WebChromeClient, so it is found on the client's class
        // by reflection.
        Method open = w.getWebChromeClient().getClass().getMethod("openFileChooser", ValueCallback.class, String.class);
        open.invoke(w.getWebChromeClient(), callback, "image/*");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // This path starts a chooser that wraps a GET_CONTENT intent for the given type.
        Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", get.getAction() + " " + get.getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        open.invoke(w.getWebChromeClient(), callback, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // This callback receives a bare Uri, so its results append uri and null after the earlier
        // list and null.
        assertEquals(Arrays.asList(Arrays.asList(uri), null, uri, null), got);
    }
}
