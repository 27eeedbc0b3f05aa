/*
 * Wraps a native record whose nine fields stay on the native side and are read and written through
 * paired native getters and setters. Nothing is cached in Java, so each getter call crosses into
 * native code and sees the current value. equals, hashCode and toString are all built from the
 * nine getters in the same fixed order, so adding a field means updating all three. Like the other
 * proxies, the constructors register the instance with Seq by its reference number.
 */
package mobile;

import go.Seq;

import java.util.Arrays;

public final class IncomeDetail implements Seq.Proxy {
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
     * Wraps an existing native record by number, as when native code returns one. The public
     * constructor instead asks __New for a fresh record.
     */
    IncomeDetail(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public IncomeDetail() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getKey();
    public final native void setKey(String v);

    public final native String getAddress();
    public final native void setAddress(String v);

    public final native String getIncome();
    public final native void setIncome(String v);

    public final native long getBlockNumber();
    public final native void setBlockNumber(long v);

    public final native String getDate();
    public final native void setDate(String v);

    public final native long getTimestamp();
    public final native void setTimestamp(long v);

    public final native String getTotalFund();
    public final native void setTotalFund(String v);

    public final native String getFund();
    public final native void setFund(String v);

    public final native String getProportion();
    public final native void setProportion(String v);

    /**
     * Compares field values and not refnum, so proxies for two different native records are equal
     * when all nine values match. It returns at the first field that differs and reads each field
     * once per side, up to eighteen native calls.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof IncomeDetail)) {
            return false;
        }
        IncomeDetail that = (IncomeDetail)o;
        String thisKey = getKey();
        String thatKey = that.getKey();
        // A null field matches only another null. Otherwise String.equals decides.
        if (thisKey == null) {
            if (thatKey != null) {
                return false;
            }
        } else if (!thisKey.equals(thatKey)) {
            return false;
        }
        String thisAddress = getAddress();
        String thatAddress = that.getAddress();
        if (thisAddress == null) {
            if (thatAddress != null) {
                return false;
            }
        } else if (!thisAddress.equals(thatAddress)) {
            return false;
        }
        String thisIncome = getIncome();
        String thatIncome = that.getIncome();
        if (thisIncome == null) {
            if (thatIncome != null) {
                return false;
            }
        } else if (!thisIncome.equals(thatIncome)) {
            return false;
        }
        // Numeric fields are compared by value, with no null case to handle.
        if (getBlockNumber() != that.getBlockNumber()) {
            return false;
        }
        String thisDate = getDate();
        String thatDate = that.getDate();
        if (thisDate == null) {
            if (thatDate != null) {
                return false;
            }
        } else if (!thisDate.equals(thatDate)) {
            return false;
        }
        if (getTimestamp() != that.getTimestamp()) {
            return false;
        }
        String thisTotalFund = getTotalFund();
        String thatTotalFund = that.getTotalFund();
        if (thisTotalFund == null) {
            if (thatTotalFund != null) {
                return false;
            }
        } else if (!thisTotalFund.equals(thatTotalFund)) {
            return false;
        }
        String thisFund = getFund();
        String thatFund = that.getFund();
        if (thisFund == null) {
            if (thatFund != null) {
                return false;
            }
        } else if (!thisFund.equals(thatFund)) {
            return false;
        }
        String thisProportion = getProportion();
        String thatProportion = that.getProportion();
        if (thisProportion == null) {
            if (thatProportion != null) {
                return false;
            }
        } else if (!thisProportion.equals(thatProportion)) {
            return false;
        }
        return true;
    }

    /**
     * The long fields are boxed to Long and any null string counts as 0, so two records that are
     * equal under equals hash alike. Each call makes nine native reads.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {
            getKey(),
            getAddress(),
            getIncome(),
            getBlockNumber(),
            getDate(),
            getTimestamp(),
            getTotalFund(),
            getFund(),
            getProportion()
        });
    }

    /**
     * Every field, the last one included, is followed by a comma, e.g.
     * IncomeDetail{Key:k,Address:a,...,Proportion:p,}. A null string field prints as null.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("IncomeDetail").append("{");
        b.append("Key:").append(getKey()).append(",");
        b.append("Address:").append(getAddress()).append(",");
        b.append("Income:").append(getIncome()).append(",");
        b.append("BlockNumber:").append(getBlockNumber()).append(",");
        b.append("Date:").append(getDate()).append(",");
        b.append("Timestamp:").append(getTimestamp()).append(",");
        b.append("TotalFund:").append(getTotalFund()).append(",");
        b.append("Fund:").append(getFund()).append(",");
        b.append("Proportion:").append(getProportion()).append(",");
        return b.append("}").toString();
    }
}
