/*
 * Stand-in for Firebase's instance id (com.google.firebase:firebase-iid), part of the
 * push-messaging service that cannot be had here.
 */
package com.google.firebase.iid;

public class InstanceIdResult {
    final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
