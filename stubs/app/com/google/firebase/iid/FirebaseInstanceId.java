/*
 * Stand-in for Firebase Instance ID, whose push service can't be reached here: the token is
 * generated once, on the first request, and kept for the process.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private InstanceIdResult result;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (result == null) {
            byte[] bytes = new byte[96];
            new SecureRandom().nextBytes(bytes);
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            String token = id + ":" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            result = new InstanceIdResult() {
                @Override
                public String getToken() {
                    return token;
                }
            };
        }
        return Tasks.forResult(result);
    }
}
