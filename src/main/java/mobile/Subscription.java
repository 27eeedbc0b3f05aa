/*
 * Handle for a native subscription, created by API.subscribe or by __New through the public
 * constructor. unsubscribe is forwarded to native code.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class Subscription implements Seq.Proxy {
    static {
        Mobile.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    Subscription(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public Subscription() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void unsubscribe();

    /**
     * Holds no compared state, so any two Subscription instances are equal and all hash to 1.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Subscription)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Subscription").append("{");
        return b.append("}").toString();
    }
}
