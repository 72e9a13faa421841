// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

/** Takes the answer of one LocalDNSTransport call: addresses (one per line) or a DNS response code. */
public class ExchangeContext {
    private String addresses;
    private int errorCode;

    public void success(String addresses) { this.addresses = addresses; }

    public void errorCode(int code) { errorCode = code; }
}
