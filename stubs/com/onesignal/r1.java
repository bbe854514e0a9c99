// Stand-in for the push client's subscription state (see v1): b() subscribed, c() the push token.
package com.onesignal;

public class r1 {
    private final boolean subscribed;
    private final String pushToken;

    r1(boolean subscribed, String pushToken) {
        this.subscribed = subscribed;
        this.pushToken = pushToken;
    }

    public boolean b() {
        return subscribed;
    }

    public String c() {
        return pushToken;
    }
}
