/*
 * Plays the phone's part in the VPN setup, which Robolectric lacks: the Builder's String forms,
 * which need Android's own address parser, go to the InetAddress forms, apps are looked up in the
 * package manager, and establish() hands
 * back a descriptor after copying the addresses and routes into the builder's VpnConfig, as the
 * phone does. The last settings and descriptor established stay readable in [config] and [tun].
 */
package app.getlux.com.sakuracat.app

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.InetAddress
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    companion object {
        var config: VpnConfig? = null
        var tun: ParcelFileDescriptor? = null
    }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
        builder.addAddress(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
        builder.addRoute(InetAddress.getByName(address), prefixLength)

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.addDnsServer(InetAddress.getByName(address))

    @Implementation
    fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        val established = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
        established.addresses = ReflectionHelpers.getField(builder, "mAddresses")
        established.routes = ReflectionHelpers.getField(builder, "mRoutes")
        config = established
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE).also { Companion.tun = it }
    }
}
