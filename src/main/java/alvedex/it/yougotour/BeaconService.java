/*
 * Runs a background service that scans for Bluetooth beacons in one fixed region and, for each
 * beacon sighted, looks up an event through ApiClient and posts a notification. onCreate
 * configures the shared BeaconManager and binds to it. The library then calls
 * onBeaconServiceConnect, which installs the range callback and starts ranging. The callback and
 * showNotification share state through the YouGoTourPreference preferences: showNotification
 * records ISNOTIFY and DATENOTIFY, and the callback reads them to decide whether a later sighting
 * may notify again.
 */
package alvedex.it.yougotour;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import alvedex.it.yougotour.model.EventBeacon;
import alvedex.it.yougotour.util.ApiClient;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

public class BeaconService extends Service implements BeaconConsumer,
        BootstrapNotifier {
    /**
     * Application-wide instance obtained in onCreate and used from both the lifecycle methods and
     * the ranging callback.
     */
    BeaconManager beaconManager;
    /**
     * Key passed to getEventBeacon, built as the beacon's first identifier, a space, then its
     * Bluetooth address. After a callback it holds the last beacon processed.
     */
    public String lastBeaconInfo = "";
    private NotificationManager notificationManager;

    /**
     * The BootstrapNotifier callbacks are empty, so notifications come only from the range
     * callback.
     */
    @Override
    public void didEnterRegion(Region region) {
    }

    @Override
    public void didExitRegion(Region region) {
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
    }

    /**
     * Called once the bind in onCreate completes. Ranging cannot start earlier, which is why the
     * notifier and the start call sit here rather than in onCreate.
     */
    @Override
    public void onBeaconServiceConnect() {
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons,
                                                Region region) {
                // Range callbacks may arrive with an empty collection when nothing is in range,
                // and those are skipped.
                if (beacons.size() > 0) {

                    Iterator<Beacon> it = beacons.iterator();

                    // Each beacon in the batch gets its own lookup and possible notification.
                    // Because showNotification posts with id 1, only the last one posted stays
                    // visible.
                    while (it.hasNext()) {
                        Beacon beacon = it.next();

                        lastBeaconInfo = beacon.getId1().toString() + " "
                                + beacon.getBluetoothAddress();


                        try {
                            // A RemoteException here skips the rest of the steps for this beacon,
                            // but the catch sits inside the loop, so the next beacon is still
                            // processed.
                            beaconManager.stopMonitoringBeaconsInRegion(region);


                            String currentTimeStamp = Calendar.getInstance()
                                    .getTime().toString();

                            ApiClient apiClient = new ApiClient();

                            EventBeacon eventBeacon;

                            SharedPreferences appSharedPrefs = getApplicationContext()
                                    .getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);

                            boolean isReadNotify = appSharedPrefs
                                    .getBoolean("ISNOTIFY", false);
                            String beaconFind = appSharedPrefs
                                    .getString("beaconFind", "");

                            // Defaults to 1 ms after the epoch when nothing has been recorded, so
                            // isRecentNotification is then given a very old date.
                            long dateNotify = appSharedPrefs.getLong("DATENOTIFY",
                                    1);

                            boolean checkDate = false;

                            if (AppUtils.isRecentNotification(new Date(dateNotify)))
                                checkDate = true;

                            // With ISNOTIFY false (nothing recorded yet), the event is looked up
                            // and notified. With ISNOTIFY true, it notifies only when
                            // isRecentNotification accepts the stored DATENOTIFY. Otherwise
                            // nothing is posted.
                            if (checkDate && isReadNotify) {
                                eventBeacon = apiClient.getEventBeacon(lastBeaconInfo);
                                showNotification(
                                        getApplicationContext(),
                                        getString(R.string.yougobeacon),
                                        eventBeacon.getEventId(), eventBeacon.getLocaleId(), lastBeaconInfo);

                            } else if (!isReadNotify) {

                                eventBeacon = apiClient.getEventBeacon(lastBeaconInfo);

                                showNotification(
                                        getApplicationContext(),
                                        getString(R.string.yougobeacon),
                                        eventBeacon.getEventId(), eventBeacon.getLocaleId(), lastBeaconInfo);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    }

                    // next() cannot fail here because the size check above guarantees at least one
                    // beacon.
                    Log.i("RangingActivity", "The first beacon I see is about "
                            + beacons.iterator().next().getDistance()
                            + " meters away.");
                }
            }
        });
        try {
            // Ranges only beacons whose first identifier equals this UUID. The second and third
            // identifiers are null, so they match any value.
            beaconManager.startRangingBeaconsInRegion(new Region(
                    "myRangingUniqueId", Identifier.parse("acfd065e-c3c0-11e3-9bbe-1a514932ac01"), null,
                    null));
        } catch (RemoteException e) {
        }
        beaconManager.getBeaconParsers().add(
                new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        beaconManager = BeaconManager
                .getInstanceForApplication(getApplicationContext());
        // In the layout, bytes 2-3 must equal 0215. Identifiers come from bytes 4-19, 20-21 and
        // 22-23, transmit power from byte 24, and one data byte from byte 25. getId1 in the
        // callback is the 16-byte first identifier.
        beaconManager.getBeaconParsers().add(
                new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));
        // Each foreground scan cycle lasts 20001 ms, so the range callback fires about once per
        // cycle.
        beaconManager.setForegroundScanPeriod(20001);
        // Binding comes last so the parser and scan period are set before onBeaconServiceConnect
        // starts ranging.
        beaconManager.bind(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {
        // Releases the binding made in onCreate so the manager stops delivering callbacks to this
        // service.
        beaconManager.unbind(this);
        super.onDestroy();
    }


    /**
     * Builds the tap intent and records the notification. MainActivity is targeted only when
     * FeatureFlags.enableNotifications is false and the user is logged in; otherwise the
     * notification is posted without a tap intent. Any exception is printed and nothing is posted.
     */
    private void showNotification(Context context, String message,
                                  String idEventoBeacon, String idLocaleBeacon, String codeBeacon) {
        Intent intent = null;

        try {
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


            SharedPreferences appSharedPrefs = context.getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
            Boolean isLogged = appSharedPrefs.getBoolean("isLogged", false);
            String userId = appSharedPrefs.getString("idUtente", "");

            //Se notifiche false e non c'è login, NON apro l'app e non metto l'intent
            if(!FeatureFlags.enableNotifications) {

                if(isLogged) {
                    //Se login, apro APP
                    YouGoTourApplication.userId = userId;
                    intent = new Intent(context, MainActivity.class);
                }
            }

            // Preferences change only when the lookup returned both an event id and a locale id.
            // If either is empty, the notification is still posted but ISNOTIFY and DATENOTIFY
            // keep their old values for the next sighting. A null id makes equals throw, which the
            // catch below handles by posting nothing.
            if (!idEventoBeacon.equals("") && !idLocaleBeacon.equals("")) {

                Date dateCheck = new Date(System.currentTimeMillis());

                if (intent != null) {
                    intent.putExtra("idEvento", idEventoBeacon);
                    intent.putExtra("idLocale", idLocaleBeacon);
                    intent.putExtra("ISNOTIFY", true);
                }

                SharedPreferences.Editor editor = appSharedPrefs.edit();

                editor.putBoolean("ISNOTIFY", true);
                editor.putString("beaconFind", codeBeacon);
                editor.putLong("DATENOTIFY", dateCheck.getTime());
                // commit writes synchronously, so the next range cycle already reads the new
                // values.
                editor.commit();


            }

            // With both flags, an existing MainActivity is brought back and given the extras
            // through onNewIntent instead of a new instance being stacked.
            if (intent != null)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
            // extras, so a tap opens the latest event.
            PendingIntent resultPendingIntent = intent == null ? null : PendingIntent
                    .getActivity(context,
                            1,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                    context)

                    .setColor(context.getResources().getColor(R.color.DefaultBackground))
                    .setSmallIcon(R.mipmap.icontype).setContentTitle("YouGoTour")
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(resultPendingIntent)
                    .setSound(uri);

            // The fixed id 1 replaces any notification posted earlier rather than stacking them.
            notificationManager.notify(1, mBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
