/*
 * Declares an interface of eight abstract methods over string sets, lists and entry objects; it
 * holds no state, default bodies or required call order.
 */
package com.onesignal.k3.j;

import com.onesignal.y1;

import java.util.List;
import java.util.Set;

public interface a {
    void a(Set<String> values);

    void b(com.onesignal.k3.k.b entry);

    void c(com.onesignal.k3.k.b entry);

    List<com.onesignal.j3.f.a> d(String name, List<com.onesignal.j3.f.a> entries);

    void e(String name, int count, com.onesignal.k3.k.b entry, y1 listener);

    void f(com.onesignal.k3.k.b entry);

    Set<String> g();

    List<com.onesignal.k3.k.b> h();
}
