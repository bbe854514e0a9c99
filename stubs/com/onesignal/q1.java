// Stand-in for the push client's permission and subscription state (see v1): a() the subscription.
package com.onesignal;

public class q1 {
    private final r1 subscriptionStatus;

    q1(r1 subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public r1 a() {
        return subscriptionStatus;
    }
}
