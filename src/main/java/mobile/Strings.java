/*
 * Wraps a native sequence of strings whose size is given at creation, read and written by index.
 * Mobile.newStrings also creates one, and Mobile.startUp takes one as an argument.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class Strings implements Seq.Proxy {
    static {
        Mobile.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public Strings(long size) {
        this.refnum = __NewStrings(size);
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewStrings(long size);

    Strings(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Both index calls declare Exception, which is raised from the native side.
     */
    public native String get(long index) throws Exception;
    public native void set(long index, String v) throws Exception;
    public native long size();
    public native String string();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Strings)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
        });
    }

    /**
     * Unlike the other proxies, the text comes from the native string() call, so printing makes a
     * native call.
     */
    @Override public String toString() {
        return string();
    }
}
