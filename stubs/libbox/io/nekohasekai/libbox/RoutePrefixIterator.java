// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public class RoutePrefixIterator {
    private final Iterator<RoutePrefix> iterator;

    RoutePrefixIterator(List<RoutePrefix> prefixes) { iterator = prefixes.iterator(); }

    public boolean hasNext() { return iterator.hasNext(); }

    public RoutePrefix next() { return iterator.next(); }
}
