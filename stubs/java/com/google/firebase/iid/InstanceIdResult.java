package com.google.firebase.iid;

/** Stand-in for Firebase's InstanceIdResult (push service; see FirebaseInstanceId): the app's id and token. */
public interface InstanceIdResult {
    String getId();

    String getToken();
}
