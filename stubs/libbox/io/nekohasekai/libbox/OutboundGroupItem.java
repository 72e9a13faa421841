// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

public class OutboundGroupItem {
    private final String tag;
    private final int urlTestDelay;

    OutboundGroupItem(String tag, int urlTestDelay) {
        this.tag = tag;
        this.urlTestDelay = urlTestDelay;
    }

    public String getTag() { return tag; }

    public int getUrlTestDelay() { return urlTestDelay; }
}
