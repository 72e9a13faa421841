// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

public class SystemProxyStatus {
    private boolean available;
    private boolean enabled;

    public void setAvailable(boolean value) { available = value; }
    public void setEnabled(boolean value) { enabled = value; }
}
