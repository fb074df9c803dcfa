package routing

import android.net.IpPrefix
import io.nekohasekai.libbox.RoutePrefix
import java.net.InetAddress

/**
 * The libbox prefix as the IpPrefix that VpnService.Builder takes for routes on API 33+.
 */
fun RoutePrefix.toIpPrefix(): IpPrefix = IpPrefix(InetAddress.getByName(address()), prefix())
