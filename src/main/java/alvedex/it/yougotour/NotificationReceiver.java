package alvedex.it.yougotour;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 *
 * In this class the notification will be created and sent to the system
 * notification service.
 *
 **/
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Reassigned on every notification; it is only read inside showNotification.
     */
    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        Bundle extra = intent.getExtras();
        // Only the "gcm" message type leads to a notification; every other type is dropped.
        String messageType = gcm.getMessageType(intent);

        if (!extra.isEmpty()) {  // has effect of unparcelling Bundle

            /**
             * Filter messages based on message type; any other message type
             * is ignored.
             **/
            if ("gcm".equals(messageType)) {
                // Payload keys are "message", "id_evento" and "id_locale"; an absent key arrives
                // here as null.
                showNotification(context, extra.getString("message"), extra.getString("id_evento"), extra.getString("id_locale"));
            }
        }

    }

    /**
     *
     * Creates the notification to be shown in status bar
     *
     * @param context Application/activity context
     * @param text the content of the message to show
     * @param idEvent the event id to show when click on notification
     *
     **/
    private void showNotification(Context context, String text, String idEvent, String idLocale) {
        // Any failure below posts no notification; its stack trace is printed.
        try {

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            SharedPreferences sharedPref = context.getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
            Boolean isLogged = sharedPref.getBoolean("isLogged", false);
            String idUtente = sharedPref.getString("idUtente", "");

            Intent launchNotifyIntent = null;
            // A launch intent is built only in this case. Otherwise it stays null and the
            // notification is posted without one, so tapping it opens nothing.
            if (!FeatureFlags.enableNotifications && isLogged) {
                // Copies the stored user id into the global before MainActivity opens.
                YouGoTourApplication.userId = idUtente;
                launchNotifyIntent = new Intent(context,
                           MainActivity.class);
            }

            // The ids go into the intent only when both are present and non-empty; ISNOTIFY marks
            // a launch that came from a notification.
            if(launchNotifyIntent != null && !TextUtils.isEmpty(idEvent) && !TextUtils.isEmpty(idLocale)){
                launchNotifyIntent.putExtra("idEvento", idEvent);
                launchNotifyIntent.putExtra("idLocale", idLocale);
                launchNotifyIntent.putExtra("ISNOTIFY", true);
            }

            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top is reused and gets the
            // new intent instead of a second copy.
            if (launchNotifyIntent != null)
                launchNotifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The fixed request code 1 with FLAG_UPDATE_CURRENT means each notification replaces
            // the extras of the previous pending intent.
            PendingIntent pendingIntent = launchNotifyIntent == null ? null : PendingIntent.getActivity(context, 1,
                    launchNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context)
                    .setColor(context.getResources().getColor(R.color.DefaultBackground))
                    .setSmallIcon(R.mipmap.icontype)
                    .setContentTitle("YouGoTour")
                    .setContentText(text)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setSound(alarmSound);

            // The fixed id 1 replaces any earlier notification instead of stacking a new one.
            notificationManager.notify(1, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
