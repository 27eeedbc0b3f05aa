package mobile;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class NodeTest {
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
        assertEquals("30", field(a.channelFor3rdParty("p", "t"), "balance"));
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
        assertEquals("[]", b.getReceivedTransfers("", block + 1, block + 9));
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
