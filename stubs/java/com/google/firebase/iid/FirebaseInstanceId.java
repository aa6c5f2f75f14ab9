package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase's instance id, the app's registration with the push service (Google's
 * backend can't be reached here; the served library only asks that backend): the push service
 * gives this app installation an id and a registration token, kept until deleteInstanceId. The
 * start's `push` line delivers messages to the app's messaging service directly.
 */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String id;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The id and registration token, made on first use, as a task that has already succeeded. */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        final String currentId = id;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return currentId;
            }

            @Override
            public String getToken() {
                return "push-token-" + currentId;
            }
        });
    }

    /** Forgets the id; the next getInstanceId makes a new id and token. */
    public synchronized void deleteInstanceId() throws java.io.IOException {
        id = null;
    }
}
