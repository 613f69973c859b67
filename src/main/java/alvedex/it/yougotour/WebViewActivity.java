/*
 * Opens the URL carried as the launching intent's data in a WebView, with JavaScript and DOM
 * storage on and the page fitted to the screen width. An intent with no data leaves the WebView
 * blank.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows in a WebView the page whose address is the data of the intent it is started with
 * (the home banner link and the event payment page).
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		WebView webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// Together with the wide viewport, overview mode lays out the page at its full width,
		// zoomed out to fit the screen.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		// links open inside this WebView
		webView.setWebViewClient(new WebViewClient());

		Uri data = getIntent().getData();
		if (data != null) {
			webView.loadUrl(data.toString());
		}
	}
}
