// Stand-in for the push client's subscription change (see v1): a() the state before, b() after.
package com.onesignal;

public class o1 {
    private final r1 from;
    private final r1 to;

    o1(r1 from, r1 to) {
        this.from = from;
        this.to = to;
    }

    public r1 a() {
        return from;
    }

    public r1 b() {
        return to;
    }
}
