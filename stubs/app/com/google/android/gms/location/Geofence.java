/* Stand-in for Google Play services' Geofence: a circular region with its transitions. */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private final Region region = new Region();

        public Builder setRequestId(String requestId) {
            region.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            region.latitude = latitude;
            region.longitude = longitude;
            region.radius = radius;
            return this;
        }

        /**
         * The duration is ignored, so fences here never expire.
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelayMs) {
            region.loiteringDelay = loiteringDelayMs;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            region.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            // Only the request ID is checked, whereas Play services also throws when the region,
            // transition types or expiration are unset.
            if (region.requestId == null) {
                throw new IllegalArgumentException("Request ID not set.");
            }
            return region;
        }
    }

    /** The values a builder was given. */
    final class Region implements Geofence {
        String requestId;
        double latitude;
        double longitude;
        float radius;
        int loiteringDelay;
        int transitionTypes;

        @Override
        public String getRequestId() {
            return requestId;
        }

        @Override
        public String toString() {
            return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + "]";
        }
    }
}
