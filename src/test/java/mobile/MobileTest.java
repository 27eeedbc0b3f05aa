package mobile;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MobileTest {
    @Test
    void strings() throws Exception {
        Strings s = new Strings(3L);
        s.set(0, "a");
        s.set(2, "c");
        assertEquals("c", s.get(2));
        assertEquals("[a  c]", s.toString());
        assertEquals(2, Mobile.newStrings(2).size());
        assertThrows(Exception.class, () -> s.get(3));
        assertThrows(Exception.class, () -> s.set(-1, "x"));
    }

    static IncomeDetail income(String proportion) {
        IncomeDetail d = new IncomeDetail();
        d.setKey("k");
        d.setAddress("0xa");
        d.setIncome("5");
        d.setBlockNumber(7);
        d.setDate("d");
        d.setTimestamp(9);
        d.setTotalFund("100");
        d.setFund("20");
        d.setProportion(proportion);
        return d;
    }

    @Test
    void incomeDetail() {
        assertEquals(income("0.2"), income("0.2"));
        assertEquals(income("0.2").hashCode(), income("0.2").hashCode());
        assertNotEquals(income("0.2"), income(null));
        assertEquals("IncomeDetail{Key:k,Address:0xa,Income:5,BlockNumber:7,Date:d,Timestamp:9,TotalFund:100,Fund:20,"
            + "Proportion:null,}", income(null).toString());
    }

    @Test
    void snmFunds() throws Exception {
        SNM s = new SNM("", "", "", "", "", "10");
        s.addFunds("5");
        assertEquals("{\"funds\":15,\"reserved\":12,\"state\":\"running\"}", s.preSubFunds("12"));
        assertTrue(s.preSubFunds("4").contains("error"));
        s.subFunds();
        assertEquals("{\"funds\":3}", s.getFunds());
        assertEquals("{\"funds\":3}", s.tryStopContract());
        assertTrue(s.addFunds("1").contains("error"));
        assertThrows(Exception.class, () -> Mobile.newSNM("", "", "", "", "", "-1"));
    }

    @Test
    void minerFromSignature() throws Exception {
        String hash = "0x01080f161d242b323940474e555c636a71787f868d949ba2a9b0b7bec5ccd3da";
        String sign = "0xd63acdd79e95f78f891bad8796daf47cf23b693d9c6fd09b713dd721b37702f6"
            + "2c147a25f95c165f5a62e6a74dd813ccef756301fc76d1b61002ee1f807eb3fe1c";
        assertEquals("0x7e5f4552091a69125d5dfcb7b8c2659029395bdf", Mobile.getMinerFromSignature(hash, sign));
        assertThrows(Exception.class, () -> Mobile.getMinerFromSignature(hash, "0x12"));
    }
}
