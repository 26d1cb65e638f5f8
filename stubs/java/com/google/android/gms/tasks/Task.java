/*
 * Stand-in for Play services' tasks API (com.google.android.gms:play-services-tasks), which
 * comes with the Firebase push-messaging service that cannot be had here: a task that has
 * already succeeded and hands its result to each listener on the main thread.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
        return this;
    }
}
