// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

/** Resolves names for the core's "local" DNS server. With raw() false the core calls lookup, else exchange. */
public interface LocalDNSTransport {
    boolean raw();

    void lookup(ExchangeContext ctx, String network, String domain);

    void exchange(ExchangeContext ctx, byte[] message);
}
