// Stand-in for the Urban Airship client library (com.urbanairship.push), not served here: the push
// manager keeps the intent receiver class and the on/off state; there is no network. The real one
// broadcasts ACTION_NOTIFICATION_OPENED to the receiver class when the user taps a push notification.
package com.urbanairship.push;

public class PushManager {
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";

    private static final PushManager sShared = new PushManager();
    private static boolean sPushEnabled = true;
    private Class mIntentReceiver = null;

    public static PushManager shared() {
        return sShared;
    }

    public void setIntentReceiver(Class receiver) {
        mIntentReceiver = receiver;
    }

    public Class getIntentReceiver() {
        return mIntentReceiver;
    }

    /**
     * Only flips a flag; the library also registers or unregisters the device for push.
     */
    public static void enablePush() {
        sPushEnabled = true;
    }

    public static void disablePush() {
        sPushEnabled = false;
    }

    public static boolean isPushEnabled() {
        return sPushEnabled;
    }
}
