// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public class OutboundGroupItemIterator {
    private final Iterator<OutboundGroupItem> iterator;

    OutboundGroupItemIterator(List<OutboundGroupItem> items) { iterator = items.iterator(); }

    public boolean hasNext() { return iterator.hasNext(); }

    public OutboundGroupItem next() { return iterator.next(); }
}
