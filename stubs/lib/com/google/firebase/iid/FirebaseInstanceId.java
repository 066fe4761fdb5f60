// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase instance id), which no registry
// here serves. A stand-in: the token is a random UUID made on this machine, kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** This process's push token. */
    public String getToken() {
        return token;
    }
}
