/*
 * Stand-in for Google Play services' ActivityTransitionResult: the transition events that an
 * intent carries under the extra named by EXTRA_KEY.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult implements Serializable {
    static final String EXTRA_KEY = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT";

    private final ArrayList<ActivityTransitionEvent> transitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        this.transitionEvents = new ArrayList<>(transitionEvents);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_KEY);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        // The result must be put in as a Serializable extra, whereas Play services stores it in
        // parcelable form.
        return hasResult(intent) ? (ActivityTransitionResult) intent.getSerializableExtra(EXTRA_KEY) : null;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return transitionEvents;
    }
}
