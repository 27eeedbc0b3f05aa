/*
 * Wraps a native object built from an RPC URL and a data directory, and exposes a channel balance
 * query and stop. Its constructors, Seq registration and reference counting follow the same
 * pattern as API.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class SimpleAPI implements Seq.Proxy {
    static {
        Mobile.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public SimpleAPI(String rpcURL, String dataDirInTheMobile) {
        this.refnum = __NewSimpleAPI(rpcURL, dataDirInTheMobile);
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewSimpleAPI(String rpcURL, String dataDirInTheMobile);

    SimpleAPI(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public native String balanceAvailabelOnPhoton(String channelID);
    public native void stop();

    /**
     * Compares no fields, so all SimpleAPI instances are equal and all hash to 1.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof SimpleAPI)) {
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
        b.append("SimpleAPI").append("{");
        return b.append("}").toString();
    }
}
