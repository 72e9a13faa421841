// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public class OutboundGroupIterator {
    private final Iterator<OutboundGroup> iterator;

    OutboundGroupIterator(List<OutboundGroup> groups) { iterator = groups.iterator(); }

    public boolean hasNext() { return iterator.hasNext(); }

    public OutboundGroup next() { return iterator.next(); }
}
