package mobile;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class MobileTest {
    @Test
    void strings() throws Exception {
        Strings s = new Strings(2L);
        s.set(1, "b");
        assertEquals("b", s.get(1));
        assertEquals("[ b]", s.toString());
        assertEquals(2, Mobile.newStrings(2).size());
        assertThrows(Exception.class, () -> s.get(3));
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
        assertTrue(s.tryStopContract().contains("stopped"));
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

    static API start(String address) throws Exception {
        Strings list = Mobile.newStrings(1);
        list.set(0, "x");
        return Mobile.startUp("target", address, "", "", "", "", "", list);
    }

    static String field(String json, String key) {
        return json.replaceAll(".*?\"" + key + "\":\"?([^,\"}]*).*", "$1");
    }

    static String open(API a, String partner, String token, String amount) {
        String id = field(a.channelFor3rdParty(partner, token), "id");
        a.deposit(id, amount, 0, "", false);
        return id;
    }

    @Test
    void startUp() throws Exception {
        API a = start("start");
        assertEquals("{\"address\":\"start\",\"network\":\"up\",\"registry_debug\":false,\"mesh\":\"\",\"channels\":0,"
            + "\"list\":[\"x\"],\"stopped\":false}", a.getSystemStatus());
        assertThrows(Exception.class, () -> start(""));
        a.stop();
        assertTrue(a.channelFor3rdParty("p", "t").contains("error"));
    }

    @Test
    void channels() throws Exception {
        API a = start("chan");
        String id = open(a, "p", "t", "30");
        assertTrue(a.deposit(id, "1.5", 0, "", false).contains("error"));
        assertTrue(a.settleChannel(id).contains("error"));
        assertEquals("closed", field(a.closeChannel(id, false), "state"));
        assertEquals("settled", field(a.settleChannel(id), "state"));
        assertEquals("30", field(a.withdraw("p", "t", id), "amount"));
        assertEquals("0", field(a.getChannelList(), "balance"));
    }

    @Test
    void tokensAndAssets() throws Exception {
        API a = start("assets");
        open(a, "p", "t", "5");
        open(a, "q", "t", "5");
        open(a, "p", "u", "5");
        assertEquals("[\"u\",\"t\"]", a.tokens());
        assertEquals("[\"q\",\"p\"]", a.tokenPartners("t"));
        assertEquals("10", field(a.getAssetsOnToken("t"), "balance"));
    }

    @Test
    void transfers() throws Exception {
        API a = start("send"), b = start("receive");
        open(a, "receive", "t", "10");
        String sent = a.transfers("receive", "s1", "t", "4", false, "", "hi");
        long block = Long.parseLong(field(sent, "block"));
        assertTrue(a.transfers("receive", "s2", "t", "7", false, "", "").contains("error"));
        assertEquals("[" + sent + "]", a.getSentTransfers("receive", block, block));
        assertEquals("[]", a.getSentTransfers("other", 0, block));
        assertEquals("[" + sent + "]", b.getReceivedTransfers("", 0, block));
        assertEquals("[]", b.getReceivedTransfers("", 0, block - 1));
        assertEquals("received", field(a.getTransferStatus("s1", "receive"), "status"));
        assertEquals("6", field(a.findPath("receive", "t", "6"), "balance"));
    }

    @Test
    void events() throws Exception {
        API a = start("events"), b = start("listener");
        List<String> seen = new ArrayList<>();
        NotifyHandler h = new NotifyHandler() {
            public void onError(long code, String m) { seen.add("error " + code); }
            public void onNotify(long code, String c) { seen.add("notify " + code); }
            public void onReceivedTransfer(String t) { seen.add(field(t, "msg")); }
            public void onStatusChange(String s) { seen.add(field(s, "network")); }
        };
        Subscription sa = a.subscribe(h), sb = b.subscribe(h);
        String id = open(a, "listener", "t", "3");
        a.transfers("listener", "s", "t", "2", false, "", "m");
        a.transfers("listener", "s", "t", "2", false, "", "m");
        a.notifyNetworkDown();
        sa.unsubscribe();
        sb.unsubscribe();
        a.onResume();
        a.closeChannel(id, false);
        assertEquals(List.of("notify 1", "notify 2", "notify 6", "m", "error 3", "down"), seen);
    }

    @Test
    void networkAndMesh() throws Exception {
        API a = start("net");
        assertEquals("down", field(a.notifyNetworkDown(), "network"));
        assertEquals("up", field(a.onResume(), "network"));
        a.switchNetwork(true);
        assertTrue(a.updateMeshNetworkNodes("[\"n\"]").contains("\"registry_debug\":true,\"mesh\":\"[\\u0022n\\u0022]\""));
    }

    @Test
    void queryAndLogfile() throws Exception {
        API a = start("query");
        String first = a.channelFor3rdParty("p", "t"), second = a.channelFor3rdParty("q", "t");
        a.channelFor3rdParty("q", "u");
        assertEquals("[" + second + "]", a.contractCallTXQuery("", Long.parseLong(field(second, "block")), "", "", "t"));
        assertTrue(Files.readString(Path.of(field(a.debugUploadLogfile(), "path"))).contains(first));
    }

    @Test
    void simpleAPI() throws Exception {
        String id = open(start("simple"), "p", "t", "8");
        SimpleAPI s = new SimpleAPI("", "");
        assertEquals("8", field(s.balanceAvailabelOnPhoton(id), "balance"));
        assertTrue(s.balanceAvailabelOnPhoton("0").contains("error"));
        s.stop();
        assertTrue(s.balanceAvailabelOnPhoton(id).contains("error"));
    }
}
