/*
 * Holds shared string constants for push notification handling: a log tag, intent action names for
 * registration, unregistration and retry, and the key of the message field.
 */
package com.rentalio.mobile.notification;

public abstract class Constants {
	/**
	 * Not final, so any code can reassign this tag at runtime.
	 */
	public static String TAG = "maestro";
    public static final String SENDER_ID = "YOUR_SENDER_ID";
	public static final String FIELD_REGISTRATION_ID = "YOUR_API_KEY";
    public static final String ACTION_ON_REGISTERED = "com.rentalio.mobile.notification.filter.ON_REGISTERED";
    public static final String ACTION_ON_UNREGISTERED = "com.rentalio.mobile.notification.filter.ON_UNREGISTERED";
    public static final String ACTION_RETRY = "com.google.android.gcm.intent.RETRY";
    public static final String FIELD_MESSAGE = "msg";
}
