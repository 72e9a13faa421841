// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

/** What the core asks of the platform it runs on. */
public interface PlatformInterface {
    StringIterator systemCertificates();

    void clearDNSCache();

    void sendNotification(Notification notification);

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean underNetworkExtension();

    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd);

    boolean useProcFS();

    LocalDNSTransport localDNSTransport();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    NetworkInterfaceIterator getInterfaces();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort);
}
