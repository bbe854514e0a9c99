// Stand-in for the push client's subscription observer (see v1).
package com.onesignal;

public interface n1 {
    void onOSSubscriptionChanged(o1 stateChanges);
}
