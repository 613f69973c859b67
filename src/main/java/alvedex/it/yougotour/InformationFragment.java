package alvedex.it.yougotour;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page whose address comes from the caller's arguments.
 */
public class InformationFragment extends BaseNavigationFragment {

    /**
     * Inizializza la view del fragment
     * @param inflater  :  layouInflater di sistema
     * @param container  :  contenitore del fragment
     * @return  :  view inizializzata
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        /*
            Inflate la view dal layout del fragment
         */
        View view = inflater.inflate(R.layout.informazioni, container, false);
        setHasOptionsMenu(true);
        setHomeEnabled(true);

        /*
            Legge l'url passato dal fragment chiamante
         */
        Bundle arguments = getArguments();
        if (arguments != null) {
            String url = arguments.getString("URL");
        }

        return view;
    }

    /**
     * Configura il WebView e carica l'url ricevuto
     */
    @Override
    public void onStart() {
        super.onStart();

        String url = "";

        Bundle arguments = getArguments();

        // "URL" takes precedence, and "EventURL" is the fallback. With no arguments the url stays
        // "".
        if (arguments != null) {
            url = arguments.getString("URL");
            if (url == null) {
                url = arguments.getString("EventURL");
            }
        }

        WebView wv = (WebView) getView().findViewById(R.id.webview);

        WebSettings settings = wv.getSettings();
        // Wide viewport together with overview mode fits the page to the screen width. JavaScript
        // and DOM storage are on for every page loaded here.
        settings.setJavaScriptEnabled(true);

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowContentAccess(true);

        wv.setWebViewClient(new LinkWebViewClient());

        wv.loadUrl(url);

    }

    public class LinkWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Gestisce il caricamento di un nuovo url nel webview
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning true after loading the link here keeps navigation inside this WebView
            // instead of passing it to another app.
            view.loadUrl(url);
            return true;
        }

    }
}
