package mobile;

/**
 * Event callbacks. API.subscribe takes an implementation of this interface.
 */
public interface NotifyHandler {
    public void onError(long p0, String p1);
    public void onNotify(long p0, String p1);
    public void onReceivedTransfer(String p0);
    public void onStatusChange(String p0);
}
