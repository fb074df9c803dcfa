// Stand-in for gomobile's go.Seq, the bridge to the libbox engine that HikariVpnService hosts.
// No registry serves it; it keeps the context and holds no Go-side objects.
package go;

public abstract class Seq {
    public static Object context;

    public static void setContext(Object ctx) {
        context = ctx;
    }

    public static void destroyRef(int refnum) {
        // the stand-in keeps no Go-side object under a reference number
    }
}
