/*
 * Wraps a native object built from six string arguments, either by the public constructor or by
 * Mobile.newSNM. Its fund and status calls return strings from native code. The package-private
 * constructor wraps an object the native side already made. Like the other proxies, it registers
 * with Seq by reference number. It compares equal to every other SNM and hashes to 1.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class SNM implements Seq.Proxy {
    static {
        Mobile.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * The native object is created first and tracked only afterwards, because the reference number
     * comes from __NewSNM.
     */
    public SNM(String tokenNetworkAddress, String tokenAddress, String walletFrom, String minerTo, String url, String amountPrePay) {
        this.refnum = __NewSNM(tokenNetworkAddress, tokenAddress, walletFrom, minerTo, url, amountPrePay);
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewSNM(String tokenNetworkAddress, String tokenAddress, String walletFrom, String minerTo, String url, String amountPrePay);

    SNM(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public native String addFunds(String value);
    public native String getFunds();
    public native String preSubFunds(String c);
    public native String status();
    public native String subFunds();
    public native String tryStopContract();

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof SNM)) {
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
        b.append("SNM").append("{");
        return b.append("}").toString();
    }
}
