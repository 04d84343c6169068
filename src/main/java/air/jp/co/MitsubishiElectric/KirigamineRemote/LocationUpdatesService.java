/*
 * Keeps a service in the foreground while it receives high-accuracy fixes from the fused location
 * provider, and shows the latest fix in its ongoing notification. onCreate builds the client and
 * the fix callback, and from Android O the notification channel. onStartCommand then puts the
 * service in the foreground. A bound caller reaches requestLocationUpdates and
 * removeLocationUpdates through LocalBinder.getService, and both methods record the on/off state
 * through Utils.setRequestingLocationUpdates. Each fix is written to mLocation and the
 * notification is rebuilt from it under the same id, so it replaces the old one rather than
 * stacking.
 */
package air.jp.co.MitsubishiElectric.KirigamineRemote;

import air.jp.co.MitsubishiElectric.KirigamineRemote.utils.Utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Foreground service that keeps location updates flowing while geofences are registered.
 * MainActivity binds to it, and GeofenceService.success starts or stops the updates through it.
 */
public class LocationUpdatesService extends Service {
    private static final String TAG = "LocationUpdatesService";
    private static final String CHANNEL_ID = "channel_01";
    private static final int NOTIFICATION_ID = 12345678;
    /**
     * 10 s between requested fixes; requestLocationUpdates halves this for the fastest interval,
     * so fixes may arrive as often as every 5 s.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;

    /**
     * The service's context while it runs, else null. Utils.getContext prefers it to the activity's.
     */
    public static Context utilsContextLocationUpdatesService = null;

    private final IBinder mBinder = new LocalBinder();
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    /**
     * Latest known fix, written by the update callback and by the one-off last-location lookup and
     * read by getNotification; null until either has produced one.
     */
    private Location mLocation;

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is published rather than the service itself, and onDestroy sets
        // the field back to null.
        utilsContextLocationUpdatesService = getApplicationContext();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Only the newest fix of a delivered batch is kept.
                mLocation = locationResult.getLastLocation();
                Log.v(TAG, "New location: " + Utils.INSTANCE.getLocationText(mLocation));
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Notifying with NOTIFICATION_ID, the id given to startForeground, updates the
                // foreground notification in place with the new location text.
                manager.notify(NOTIFICATION_ID, getNotification());
            }
        };
        // Seeds mLocation asynchronously, so a notification can show a position before the first
        // update arrives.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(location -> mLocation = location);

        // From Android O a notification must name an existing channel, and getNotification uses
        // CHANNEL_ID, so the channel is created here before any start command reaches
        // startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command; a repeated start re-posts the same notification id.
        startForeground(NOTIFICATION_ID, getNotification());
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; this method does not read the intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        utilsContextLocationUpdatesService = null;
        super.onDestroy();
    }

    public void requestLocationUpdates() {
        Log.v(TAG, "Requesting location updates");
        // The flag is stored before the request is made and cleared only after removal, so it
        // reads true for the whole time updates may arrive.
        Utils.INSTANCE.setRequestingLocationUpdates(this, true);
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(UPDATE_INTERVAL_IN_MILLISECONDS / 2);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Callbacks are delivered on the main looper, so onLocationResult runs on the main thread.
        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
    }

    public void removeLocationUpdates() {
        Log.v(TAG, "Removing location updates");
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        Utils.INSTANCE.setRequestingLocationUpdates(this, false);
    }

    private Notification getNotification() {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every rebuild reuse one PendingIntent,
        // replacing its extras with those of the fresh MainActivity intent.
        PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0,
                MainActivity.createIntent(this),
                Utils.INSTANCE.addPendingIntentFlagImmutable(PendingIntent.FLAG_UPDATE_CURRENT));
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(Utils.INSTANCE.getLocationText(mLocation))
                .setContentIntent(activityPendingIntent)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setWhen(System.currentTimeMillis())
                .build();
    }
}
