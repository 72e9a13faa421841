// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

import java.util.List;

public class OutboundGroup {
    private final String tag;
    private final String type;
    private final String selected;
    private final List<OutboundGroupItem> items;

    OutboundGroup(String tag, String type, String selected, List<OutboundGroupItem> items) {
        this.tag = tag;
        this.type = type;
        this.selected = selected;
        this.items = items;
    }

    public String getTag() { return tag; }

    public String getType() { return type; }

    public String getSelected() { return selected; }

    /** A fresh iterator on each call. */
    public OutboundGroupItemIterator getItems() { return new OutboundGroupItemIterator(items); }
}
