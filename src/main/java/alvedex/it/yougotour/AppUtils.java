/*
 * Static helpers for the screens: a connectivity check, a one-button alert, turning plain text
 * into HTML line breaks, showing HTML with tappable links, and a 24-hour recency test for
 * notification dates. Apart from the recency window constant, nothing here keeps state.
 */
package alvedex.it.yougotour;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Date;

/**
 * Small helpers shared by the screens.
 */
public class AppUtils {

    /** A notification younger than this counts as recent. */
    private static final long RECENT_NOTIFICATION_MILLIS = 24L * 60 * 60 * 1000;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static void showAlert(Context context, String title, String msg) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Prepares plain text for Html.fromHtml: line breaks become <br>. */
    public static String formatString(String text) {
        if (text == null) {
            return "";
        }
        // "\r\n" is replaced first, because replacing "\n" first would leave a stray "\r" before
        // each "<br>". Example: "a\r\nb\nc" gives "a<br>b<br>c".
        return text.replace("\r\n", "<br>").replace("\n", "<br>");
    }

    public static void makeLinksClickable(TextView view, String html, Context context) {
        view.setText(Html.fromHtml(html));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static boolean isRecentNotification(Date date) {
        // Example: a date 23 hours old gives true and one exactly 24 hours old gives false. A
        // future date gives a negative difference, so it also gives true.
        return System.currentTimeMillis() - date.getTime() < RECENT_NOTIFICATION_MILLIS;
    }
}
