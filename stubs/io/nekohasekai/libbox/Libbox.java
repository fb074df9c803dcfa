// Stand-in for libbox, the proxy engine that HikariVpnService hosts; no registry serves it (see README.md).
package io.nekohasekai.libbox;

public abstract class Libbox {
    public static SetupOptions setupOptions;
    public static boolean memoryLimit;

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    public static void redirectStderr(String path) throws Exception {
        new java.io.File(path).createNewFile();
    }

    public static void setMemoryLimit(boolean enabled) {
        memoryLimit = enabled;
    }
}
