/*
 * Stand-in for Play services' tasks API (com.google.android.gms:play-services-tasks), which
 * comes with the Firebase push-messaging service that cannot be had here.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
