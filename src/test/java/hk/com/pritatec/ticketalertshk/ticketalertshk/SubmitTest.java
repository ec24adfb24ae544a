/*
 * Opens the submit screen's WebView and checks how it loads the form, that a followed link opens
 * in the same view, and which origins get location. The test expects the exact https host to be
 * allowed, in any letter case and with or without a trailing slash. It expects any other scheme,
 * port or host, and null, to be refused, and no answer to be retained.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

public class SubmitTest extends AppTestBase {

    @Test
    public void loadsTheFormKeepsLinksInsideAndGrantsLocationToItsOriginOnly() {
        start();
        click(R.id.submit_button);
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("https://alerts-portal.example/mobile-submit-v2", shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());

        // True means the app handled the URL itself; the next assertion shows it loaded the URL in
        // this WebView.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "https://alerts-portal.example/help"));
        assertEquals("https://alerts-portal.example/help", shadow.getLastLoadedUrl());

        List<String> answers = new ArrayList<>();
        for (String origin : new String[]{"https://alerts-portal.example", "https://ALERTS-portal.example/",
                "http://alerts-portal.example", "https://alerts-portal.example:8443", "https://other.example", null}) {
            shadow.getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                    (o, allow, retain) -> answers.add(allow + "/" + retain));
        }
        assertEquals(List.of("true/false", "true/false", "false/false", "false/false", "false/false", "false/false"), answers);
    }
}
