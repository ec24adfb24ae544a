/*
 * Shows the submission web page in a WebView with JavaScript enabled and caching off. Geolocation
 * requests are granted only to pages from the same origin as the submit URL, and links stay inside
 * the view through MyBrowser.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

public class SubmitFragment extends Fragment {

    public static SubmitFragment newInstance() {
        return new SubmitFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_submit, container, false);
        WebView webView = view.findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes every load fetch from the network instead of using cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        final String submitUrl = "https://alerts-portal.example/mobile-submit-v2";
        final Uri submitUri = Uri.parse(submitUrl);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The last argument, retain=false, means the decision is not remembered, so each
                // geolocation request is checked again.
                callback.invoke(origin, isSubmitOrigin(submitUri, origin), false);
            }
        });
        webView.setWebViewClient(new MyBrowser());
        webView.loadUrl(submitUrl);
        return view;
    }

    /**
     * Compares scheme and host ignoring case, and port exactly. Uri.getPort returns -1 when no
     * port is written. An origin with the same scheme and host and no port matches (-1 against
     * -1), but one that writes port 443 explicitly compares 443 against -1 and is refused.
     */
    private static boolean isSubmitOrigin(Uri submitUri, String origin) {
        // A null origin is refused before parsing.
        if (origin == null) {
            return false;
        }
        Uri originUri = Uri.parse(origin);
        return submitUri.getScheme().equalsIgnoreCase(originUri.getScheme())
                && submitUri.getHost().equalsIgnoreCase(originUri.getHost())
                && submitUri.getPort() == originUri.getPort();
    }
}
