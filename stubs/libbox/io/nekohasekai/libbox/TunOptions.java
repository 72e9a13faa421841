// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

import java.util.Collections;
import java.util.List;

/**
 * The TUN the core asks the platform to open: addresses, MTU and auto_route of the tun inbound.
 * Route, package and HTTP proxy lists are empty. Each getter returns a fresh iterator, as the
 * core does, so a list can be read more than once.
 */
public class TunOptions {
    private static final StringIterator NO_STRINGS = new StringIterator() {
        public int len() { return 0; }
        public boolean hasNext() { return false; }
        public String next() { throw new java.util.NoSuchElementException(); }
    };

    private final int mtu;
    private final List<RoutePrefix> inet4Address;
    private final List<RoutePrefix> inet6Address;
    private final boolean autoRoute;

    TunOptions(int mtu, List<RoutePrefix> inet4Address, List<RoutePrefix> inet6Address, boolean autoRoute) {
        this.mtu = mtu;
        this.inet4Address = inet4Address;
        this.inet6Address = inet6Address;
        this.autoRoute = autoRoute;
    }

    private static RoutePrefixIterator none() { return new RoutePrefixIterator(Collections.emptyList()); }

    public int getMTU() { return mtu; }
    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4Address); }
    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6Address); }
    public boolean getAutoRoute() { return autoRoute; }
    public RoutePrefixIterator getInet4RouteAddress() { return none(); }
    public RoutePrefixIterator getInet6RouteAddress() { return none(); }
    public RoutePrefixIterator getInet4RouteExcludeAddress() { return none(); }
    public RoutePrefixIterator getInet6RouteExcludeAddress() { return none(); }
    public RoutePrefixIterator getInet4RouteRange() { return none(); }
    public RoutePrefixIterator getInet6RouteRange() { return none(); }
    public StringIterator getIncludePackage() { return NO_STRINGS; }
    public StringIterator getExcludePackage() { return NO_STRINGS; }
    public boolean isHTTPProxyEnabled() { return false; }
    public String getHTTPProxyServer() { return ""; }
    public int getHTTPProxyServerPort() { return 0; }
    public StringIterator getHTTPProxyBypassDomain() { return NO_STRINGS; }
}
