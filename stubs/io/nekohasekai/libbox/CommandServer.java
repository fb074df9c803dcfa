// Stand-in for libbox, the proxy engine that HikariVpnService hosts; no registry serves it (see README.md).
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a config the way the engine starts it on the platform: finds its tun inbound, starts the
 * default-interface monitor, has the platform open the tun and then binds the ports of the
 * listening inbounds. It forwards no traffic.
 */
public final class CommandServer {
    private static int nextRefnum = 1;

    public final int refnum = nextRefnum++;
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private InterfaceUpdateListener monitor;
    private int tunFd = -1;
    private String defaultInterface;
    private final List<ServerSocket> listeners = new ArrayList<>();

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() {
    }

    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        closeService();
        JSONArray inbounds = new JSONObject(config).optJSONArray("inbounds");
        JSONObject tun = null;
        for (int i = 0; inbounds != null && i < inbounds.length() && tun == null; i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) tun = inbound;
        }
        if (tun == null) throw new Exception("config has no tun inbound");
        if (platform.usePlatformAutoDetectInterfaceControl()) {
            monitor = (name, index, isExpensive, isConstrained) -> {
                defaultInterface = name;
                platform.writeDebugMessage("default interface: " + name + " index=" + index);
            };
            platform.startDefaultInterfaceMonitor(monitor);
        }
        tunFd = platform.openTun(new TunOptions(tun));
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (inbound.has("listen_port")) {
                InetAddress address = InetAddress.getByName(inbound.optString("listen", "127.0.0.1"));
                listeners.add(new ServerSocket(inbound.getInt("listen_port"), 50, address));
            }
        }
    }

    public void closeService() throws Exception {
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        tunFd = -1;
        for (ServerSocket listener : listeners) listener.close();
        listeners.clear();
    }

    public void close() throws Exception {
        closeService();
    }
}
