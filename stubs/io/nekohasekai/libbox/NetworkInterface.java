// Stand-in for libbox, the proxy engine that HikariVpnService hosts; no registry serves it (see README.md).
package io.nekohasekai.libbox;

public final class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public int type;
    public StringIterator addresses;
    public StringIterator dnsServer;
}
