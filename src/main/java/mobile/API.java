/*
 * Holds an integer reference to an object that lives on the native side, and forwards each listed
 * call to it through native methods. The static block loads Mobile first, so package setup has run
 * before any proxy exists. Both constructors register the instance with Seq under its reference
 * number. incRefnum raises that count again each time the proxy is handed back across the
 * boundary. Instances come from Mobile.startUp or from the no-argument constructor, which asks
 * __New for a fresh native object.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class API implements Seq.Proxy {
    static {
        Mobile.touch();
    }

    private final int refnum;

    /**
     * Called when this proxy is passed back to native code: it raises the count for refnum so the
     * native object stays alive, then returns the number that identifies it.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an object that native code already made, such as the result of Mobile.startUp, so it
     * only registers and creates nothing new.
     */
    API(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public API() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native String address();
    public native String channelFor3rdParty(String partner, String settleToken);
    public native String closeChannel(String channelID, boolean noncloser);
    public native String contractCallTXQuery(String contractAddress, long filterBlockNumber, String rpcPoint, String userAddress, String filterToken);
    public native String debugUploadLogfile();
    public native String deposit(String channelID, String amount, long amountType, String reason, boolean autoUnlock);
    public native String findPath(String target, String settleToken, String amount);
    public native String getAssetsOnToken(String settleToken);
    public native String getChannelList();
    public native String getOneChannel(String channelID);
    public native String getReceivedTransfers(String target, long from, long to);
    public native String getSentTransfers(String target, long from, long to);
    public native String getSystemStatus();
    public native String getTransferStatus(String target, String targetAddress);
    public native String notifyNetworkDown();
    public native String onResume();
    public native String settleChannel(String channelID);
    public native void stop();
    /**
     * Registers handler for callbacks. The returned Subscription carries its own unsubscribe call.
     */
    public native Subscription subscribe(NotifyHandler handler) throws Exception;
    public native void switchNetwork(boolean registryDebug);
    public native String tokenPartners(String settleToken);
    public native String tokens();
    public native String transfers(String targetAddress, String secret, String settleToken, String amount, boolean rpcPoint, String userAddress, String msg);
    public native String updateMeshNetworkNodes(String nodes);
    public native String version();
    public native String withdraw(String partner, String settleToken, String channelID);

    /**
     * Compares no fields and not refnum, so any two API instances are equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof API)) {
            return false;
        }
        return true;
    }

    /**
     * Arrays.hashCode of an empty array is 1, so every instance hashes to 1, which agrees with
     * equals.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
        });
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("API").append("{");
        return b.append("}").toString();
    }
}
