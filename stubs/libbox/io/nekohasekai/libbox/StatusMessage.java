// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

public interface StatusMessage {
    int getConnectionsIn();

    int getConnectionsOut();

    long getUplinkTotal();

    long getDownlinkTotal();
}
