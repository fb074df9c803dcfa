// Stand-in for libbox, the proxy engine that HikariVpnService hosts; no registry serves it (see README.md).
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/** The tun settings of a config's tun inbound; every iterator read gives a new iterator. */
public final class TunOptions {
    public int mtu;
    public boolean autoRoute;
    public final StringBox dnsServerAddress = new StringBox();
    private final List<RoutePrefix> address = new ArrayList<>();
    private final List<RoutePrefix> routeAddress = new ArrayList<>();
    private final List<RoutePrefix> routeExcludeAddress = new ArrayList<>();

    TunOptions(JSONObject inbound) throws Exception {
        mtu = inbound.optInt("mtu", 9000);
        autoRoute = inbound.optBoolean("auto_route");
        read(inbound.optJSONArray("address"), address);
        read(inbound.optJSONArray("route_address"), routeAddress);
        read(inbound.optJSONArray("route_exclude_address"), routeExcludeAddress);
        for (RoutePrefix prefix : address) {
            if (!prefix.isIPv6()) {
                // the engine answers DNS on the address after its own
                byte[] dns = InetAddress.getByName(prefix.address()).getAddress();
                for (int i = dns.length - 1; i >= 0 && ++dns[i] == 0; i--) { }
                dnsServerAddress.value = InetAddress.getByAddress(dns).getHostAddress();
                break;
            }
        }
    }

    private static void read(JSONArray array, List<RoutePrefix> into) throws Exception {
        for (int i = 0; array != null && i < array.length(); i++) {
            into.add(new RoutePrefix(array.getString(i)));
        }
    }

    private static RoutePrefixIterator iterate(List<RoutePrefix> prefixes, boolean ipv6) {
        List<RoutePrefix> family = new ArrayList<>();
        for (RoutePrefix prefix : prefixes) {
            if (prefix.isIPv6() == ipv6) family.add(prefix);
        }
        Iterator<RoutePrefix> iterator = family.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public RoutePrefix next() {
                return iterator.next();
            }
        };
    }

    public RoutePrefixIterator getInet4Address() {
        return iterate(address, false);
    }

    public RoutePrefixIterator getInet6Address() {
        return iterate(address, true);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return iterate(routeAddress, false);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return iterate(routeAddress, true);
    }

    public RoutePrefixIterator getInet4RouteExcludeAddress() {
        return iterate(routeExcludeAddress, false);
    }

    public RoutePrefixIterator getInet6RouteExcludeAddress() {
        return iterate(routeExcludeAddress, true);
    }

    /** The routes for systems without excluded routes: the route addresses, else the default route. */
    public RoutePrefixIterator getInet4RouteRange() {
        // Both range methods here return the route addresses, or else the default route, unchanged
        // and never look at route_exclude_address, whereas libbox builds this range from the route
        // addresses with the excluded prefixes removed, so a config with excluded addresses gets
        // wider routes from this stub than from libbox.
        return getInet4RouteAddress().hasNext() ? getInet4RouteAddress() : iterate(List.of(new RoutePrefix("0.0.0.0/0")), false);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return getInet6RouteAddress().hasNext() ? getInet6RouteAddress() : iterate(List.of(new RoutePrefix("::/0")), true);
    }
}
