/*
 * Callbacks given to API.subscribe, each receiving a code with text, or text alone.
 */
package mobile;

public interface NotifyHandler {
    public void onError(long code, String message);
    public void onNotify(long code, String channel);
    public void onReceivedTransfer(String transfer);
    public void onStatusChange(String status);
}
