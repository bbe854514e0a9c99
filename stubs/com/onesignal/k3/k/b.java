// Stand-in for a push client type that com.onesignal.k3.j.a names; nothing calls its members.
package com.onesignal.k3.k;

public class b {
}
