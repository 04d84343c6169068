/*
 * Stand-in for Google Play services' GeofencingClient. While fences are registered it follows the
 * device's locations through Android's LocationManager and sends each fence's PendingIntent an
 * intent that GeofencingEvent.fromIntent reads back: on entering, on leaving, and on staying
 * inside for the fence's loitering delay. The request's initial triggers apply at registration.
 * With the device's location off, registration fails with GEOFENCE_NOT_AVAILABLE.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("MissingPermission")
public class GeofencingClient {
    private static final String TAG = "GeofencingClient";
    /**
     * Fences live only in this process's memory and are dropped when another Application
     * registers, whereas Play services keeps them across app restarts until reboot, uninstall or
     * data clearing.
     */
    private static final Map<String, Fence> FENCES = new LinkedHashMap<>();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final LocationListener LISTENER = GeofencingClient::onLocation;
    private static LocationManager listening;
    private static Context appContext;

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** One registered fence, with what is known of the device's place towards it. */
    private static final class Fence {
        final Geofence.Region region;
        final PendingIntent pendingIntent;
        Boolean inside;
        int initialTrigger;
        Runnable dwell;

        Fence(Geofence.Region region, PendingIntent pendingIntent, int initialTrigger) {
            this.region = region;
            this.pendingIntent = pendingIntent;
            this.initialTrigger = initialTrigger;
        }
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (FENCES) {
            if (appContext != context) {
                // Another application instance (a new host): what the old one registered is gone.
                FENCES.clear();
                listening = null;
                appContext = context;
            }
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Location is checked only at registration, so turning it off later sends nothing,
            // whereas Play services then removes all fences and sends GEOFENCE_NOT_AVAILABLE to
            // their PendingIntents.
            if (!locationManager.isLocationEnabled()) {
                return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)));
            }
            // There is no limit on the count here, whereas Play services fails with
            // GEOFENCE_TOO_MANY_GEOFENCES beyond 100 fences per app.
            List<Fence> added = new ArrayList<>();
            for (Geofence geofence : request.getGeofences()) {
                Fence fence = new Fence((Geofence.Region) geofence, pendingIntent, request.getInitialTrigger());
                Fence old = FENCES.put(geofence.getRequestId(), fence);
                if (old != null && old.dwell != null) {
                    HANDLER.removeCallbacks(old.dwell);
                }
                added.add(fence);
            }
            if (listening == null) {
                listening = locationManager;
                for (String provider : FusedLocationProviderClient.PROVIDERS) {
                    locationManager.requestLocationUpdates(provider, 0L, 0f, LISTENER, Looper.getMainLooper());
                }
            }
            Location location = FusedLocationProviderClient.lastKnownLocation(locationManager);
            if (location != null) {
                update(added, location);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (FENCES) {
            for (String id : requestIds) {
                Fence fence = FENCES.remove(id);
                if (fence != null && fence.dwell != null) {
                    HANDLER.removeCallbacks(fence.dwell);
                }
            }
            if (FENCES.isEmpty() && listening != null) {
                listening.removeUpdates(LISTENER);
                listening = null;
            }
        }
        return Tasks.forResult(null);
    }

    private static void onLocation(Location location) {
        synchronized (FENCES) {
            update(new ArrayList<>(FENCES.values()), location);
        }
    }

    /** Moves each fence to the side of its border that the location is on, sending what that crossing triggers. */
    private static void update(List<Fence> fences, Location location) {
        for (Fence fence : fences) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    fence.region.latitude, fence.region.longitude, distance);
            // Each fix is judged at once by distance alone, ignoring its accuracy, whereas Play
            // services checks location on its own schedule and its alerts can come minutes late.
            boolean inside = distance[0] <= fence.region.radius;
            if (fence.inside != null && fence.inside == inside) {
                continue;
            }
            // The first position after registration is judged by the request's initial triggers.
            int triggers = fence.inside == null ? fence.initialTrigger : fence.region.transitionTypes;
            fence.inside = inside;
            if (inside) {
                if ((triggers & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                    send(fence, Geofence.GEOFENCE_TRANSITION_ENTER, location);
                }
                if ((triggers & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
                    fence.dwell = () -> {
                        synchronized (FENCES) {
                            fence.dwell = null;
                            if (FENCES.get(fence.region.requestId) == fence && fence.inside) {
                                send(fence, Geofence.GEOFENCE_TRANSITION_DWELL, location);
                            }
                        }
                    };
                    HANDLER.postDelayed(fence.dwell, fence.region.loiteringDelay);
                }
            } else {
                if (fence.dwell != null) {
                    HANDLER.removeCallbacks(fence.dwell);
                    fence.dwell = null;
                }
                if ((triggers & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                    send(fence, Geofence.GEOFENCE_TRANSITION_EXIT, location);
                }
            }
        }
    }

    private static void send(Fence fence, int transition, Location location) {
        Intent fillIn = new Intent();
        fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition);
        fillIn.putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new String[]{fence.region.requestId});
        fillIn.putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        try {
            fence.pendingIntent.send(appContext, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "PendingIntent canceled: " + fence.region.requestId);
        }
    }
}
