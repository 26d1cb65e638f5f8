/*
 * Stand-in for Firebase's messaging service (com.google.firebase:firebase-messaging), a
 * push-messaging service that cannot be had here. As the real one, it takes the intents the push
 * client sends it and hands them over one at a time on a thread of its own: action
 * com.google.firebase.MESSAGING_EVENT (the message's data as string extras) to onMessageReceived,
 * or to onDeletedMessages when message_type is "deleted_messages";
 * com.google.firebase.messaging.NEW_TOKEN (extra "token") to onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                        onNewToken(intent.getStringExtra("token"));
                    } else if ("com.google.firebase.MESSAGING_EVENT".equals(intent.getAction())) {
                        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
                        if ("deleted_messages".equals(extras.getString("message_type")))
                            onDeletedMessages();
                        else
                            onMessageReceived(new RemoteMessage(extras));
                    }
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
