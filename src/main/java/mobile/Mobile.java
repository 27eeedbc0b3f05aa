/*
 * Loads the package's native side once: the static block runs Seq.touch and then _init the first
 * time the class is used. Every bound class calls touch from its own static block to force that
 * load. Static factories create proxies such as API, SNM, SimpleAPI and Strings.
 * proxyNotifyHandler lets a handler that lives on the native side be held as a Java NotifyHandler,
 * with each callback forwarded to native code.
 */
package mobile;

import go.Seq;

public abstract class Mobile {
    static {
        // Seq is touched first so that its setup comes before _init.
        Seq.touch();
        _init();
    }

    private Mobile() {} // uninstantiable

    // touch is called by the bound classes to initialize this package
    public static void touch() {}

    private static native void _init();

    public static native String getMinerFromSignature(String hash, String sign) throws Exception;
    public static native SNM newSNM(String tokenNetworkAddress, String tokenAddress, String walletFrom, String minerTo, String url, String amountPrePay) throws Exception;
    public static native SimpleAPI newSimpleAPI(String dataPackageAddress, String key) throws Exception;
    public static native Strings newStrings(long n);
    public static native API startUp(String dataDir, String address, String password, String urls, String registryAddress, String routerAddress, String ropstenRegistryAddress, Strings smartRaiden) throws Exception;

    private static final class proxyNotifyHandler implements Seq.Proxy, NotifyHandler {
        private final int refnum;

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyNotifyHandler(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        public native void onError(long code, String message);
        public native void onNotify(long code, String channel);
        public native void onReceivedTransfer(String transfer);
        public native void onStatusChange(String status);
    }
}
