// Stand-in for a push client type that com.onesignal.k3.j.a names; nothing calls its members.
package com.onesignal.j3.f;

public class a {
}
