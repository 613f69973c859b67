/*
 * Shows the report page inside a WebView; its address ends with the user id held in
 * YouGoTourApplication. JavaScript is enabled. The WebViewClient keeps HTTPS navigation inside the
 * view and passes every other link to the system through an ACTION_VIEW intent. Unlike the other
 * screens, it extends Fragment directly rather than BaseNavigationFragment.
 */
package alvedex.it.yougotour;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ReportFragment extends Fragment{


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.informazioni, container, false);
        //in questo modo creo il titolo nella barra
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.addLocale));

        WebView webview = (WebView) rootView.findViewById(R.id.webview);
        WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // Uri.encode escapes the id, so it stays a single path segment even if it holds characters
        // such as a slash.
        String url = "https://travelapp.example/app/mobile/segnala/"+ Uri.encode(String.valueOf(YouGoTourApplication.userId));

        webview.setWebViewClient(new WebViewClient() {

            // HTTPS links are opened inside this WebView, other links by the system
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.toLowerCase().startsWith("https://")) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    // Links with other schemes, such as mailto or tel, go to whatever app handles
                    // them. If none does, the exception is only printed.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // True is returned on every path, so the WebView never loads a non-HTTPS link
                // itself.
                return true;
            }

        });
        // Load the initial URL
        webview.loadUrl(url);


        return rootView;


    }

}
