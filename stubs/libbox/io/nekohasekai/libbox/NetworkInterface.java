// Stand-in for sing-box's libbox (gomobile binding io.nekohasekai.libbox), written from the app's calls.
package io.nekohasekai.libbox;

/** One interface as the platform reports it to the core. */
public class NetworkInterface {
    private String name;
    private int index;
    private int mtu;
    private StringIterator addresses;
    private StringIterator dnsServer;
    private int type;
    private int flags;
    private boolean metered;

    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public int getIndex() { return index; }
    public void setIndex(int value) { index = value; }
    public int getMTU() { return mtu; }
    public void setMTU(int value) { mtu = value; }
    public StringIterator getAddresses() { return addresses; }
    public void setAddresses(StringIterator value) { addresses = value; }
    public StringIterator getDNSServer() { return dnsServer; }
    public void setDNSServer(StringIterator value) { dnsServer = value; }
    public int getType() { return type; }
    public void setType(int value) { type = value; }
    public int getFlags() { return flags; }
    public void setFlags(int value) { flags = value; }
    public boolean getMetered() { return metered; }
    public void setMetered(boolean value) { metered = value; }
}
