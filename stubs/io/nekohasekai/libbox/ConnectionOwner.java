// Stand-in for libbox, the proxy engine that HikariVpnService hosts; no registry serves it (see README.md).
package io.nekohasekai.libbox;

public final class ConnectionOwner {
    public int userId;
    private String userName;
    private StringIterator androidPackageNames;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public StringIterator getAndroidPackageNames() {
        return androidPackageNames;
    }

    public void setAndroidPackageNames(StringIterator androidPackageNames) {
        this.androidPackageNames = androidPackageNames;
    }
}
