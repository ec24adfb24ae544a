/*
 * Keeps navigation inside the WebView: each requested URL is loaded in the same view, and
 * returning true stops any other handler from taking it.
 */
package hk.com.pritatec.ticketalertshk.ticketalertshk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MyBrowser extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
