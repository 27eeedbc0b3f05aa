/*
 * Both nodes share the temp directory. After bob subscribes, alice's channel id is taken from her
 * reply and used for the deposit before she pays.
 */
import mobile.*;

// Two nodes in one process: alice opens a channel to bob, deposits and pays.
public class Example {
    public static void main(String[] args) throws Exception {
        String dir = System.getProperty("java.io.tmpdir");
        API alice = Mobile.startUp(dir, "0xa11ce", "", "", "", "", "", null);
        API bob = Mobile.startUp(dir, "0xb0b", "", "", "", "", "", null);
        // Only received transfers are printed; errors, notices and status changes are dropped.
        bob.subscribe(new NotifyHandler() {
            public void onError(long code, String message) {}
            public void onNotify(long code, String channel) {}
            public void onReceivedTransfer(String transfer) { System.out.println("bob received " + transfer); }
            public void onStatusChange(String status) {}
        });
        // Keeps the digits after "id": in the JSON reply, so {"id":5,...} becomes "5"; if nothing
        // matches, the whole reply is passed on unchanged.
        String id = alice.channelFor3rdParty("0xb0b", "0x70ce2").replaceAll(".*\"id\":(\\d+).*", "$1");
        alice.deposit(id, "100", 0, "", false);
        alice.transfers("0xb0b", "secret", "0x70ce2", "30", false, "", "thanks");
        System.out.println("alice's channels " + alice.getChannelList());
    }
}
