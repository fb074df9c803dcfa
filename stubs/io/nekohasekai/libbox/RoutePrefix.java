// Stand-in for libbox, the proxy engine that HikariVpnService hosts; no registry serves it (see README.md).
package io.nekohasekai.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    /** Parses a CIDR string such as 172.19.0.1/30; an address alone is a host route. */
    RoutePrefix(String cidr) {
        int slash = cidr.indexOf('/');
        address = slash < 0 ? cidr : cidr.substring(0, slash);
        prefix = slash < 0 ? (isIPv6() ? 128 : 32) : Integer.parseInt(cidr.substring(slash + 1));
    }

    boolean isIPv6() {
        return address.contains(":");
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
