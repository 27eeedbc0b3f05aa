// Stand-in for go.Seq, the Go mobile bindings' runtime: only what the package calls.
package go;

import java.lang.ref.Cleaner;

public final class Seq {
    static {
        System.loadLibrary("gojni");
    }

    private static final Cleaner cleaner = Cleaner.create();

    public static void touch() {}

    public interface Proxy {
        int incRefnum();
    }

    // Adds a hold, for native code that is handed the proxy.
    public static native void incGoRef(int refnum, Proxy obj);

    // Drops a hold; the object is released at none.
    static native void destroyRef(int refnum);

    // Drops the proxy's hold once the proxy is unreachable.
    public static void trackGoRef(int refnum, Proxy obj) {
        cleaner.register(obj, () -> destroyRef(refnum));
    }
}
