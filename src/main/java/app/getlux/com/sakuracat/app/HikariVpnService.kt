/*
 * Runs the VPN as a foreground Android service and hosts the libbox engine inside it.
 * onStartCommand posts a notification, applies a restart limit and launches startVpn on a
 * background coroutine. startVpn loads the config (from memory, or decrypted from disk),
 * initialises libbox, starts network monitoring and then a CommandServer. While that server runs,
 * libbox calls back into the PlatformInterface methods here to open the tun device, protect
 * sockets, list interfaces and look up connection owners. stopVpn and forceStop undo this setup,
 * and both report each transition through updateVpnState.
 */
package app.getlux.com.sakuracat.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import go.Seq
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import receiver.ScreenReceiver
import routing.toIpPrefix
import state.updateVpnState
import vpn.DefaultNetworkCallback
import vpn.PlatformIterator

/**
 * VPN Service implementation that integrates with libbox.
 *
 * Implements VpnService (for fd/tun handling) and PlatformInterface (for libbox callbacks).
 */
class HikariVpnService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Process-wide state read by other components; instance is set in onCreate and cleared in
     * onDestroy.
     */
    companion object {
        // VPN state exposed as a static property
        @Volatile var state: String = "Stopped"
        // Pending config JSON to be started by the service
        var configJson: String = ""
        /**
         * Holds the running service, or null before onCreate and after onDestroy.
         */
        var instance: HikariVpnService? = null

        // Auto-restart rate limiting
        var lastStartTime = 0L
        /**
         * Counts starts that arrive less than 30 seconds after the previous one; reset whenever a
         * gap is longer.
         */
        var restartCount = 0

        /**
         * Decrypts a stored config: Base64 of a 16-byte salt, a 16-byte IV and the
         * AES-CBC ciphertext; the AES key is derived from [key] with PBKDF2.
         */
        @JvmStatic
        fun decryptConfig(data: String, key: String): String {
            val raw = Base64.decode(data, Base64.DEFAULT)
            // 33 bytes is the 32-byte salt-and-IV header plus at least one byte of ciphertext;
            // shorter input fails before any key derivation.
            if (raw.size < 33) {
                throw IllegalArgumentException("Ciphertext too short")
            }
            // For a 48-byte decode: salt is bytes 0 to 15, IV is bytes 16 to 31, and the remaining
            // 16 bytes form one AES block.
            val salt = raw.copyOfRange(0, 16)
            val iv = raw.copyOfRange(16, 32)
            val ciphertext = raw.copyOfRange(32, raw.size)
            // PBKDF2 with 10000 iterations and a 256-bit output gives a 32-byte AES-256 key.
            val spec = PBEKeySpec(key.toCharArray(), salt, 10000, 256)
            val keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
            // With a wrong key or corrupted data, doFinal throws a padding error; startVpn catches
            // it and keeps the text as read.
            return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        }
    }

    // libbox CommandServer
    var commandServer: CommandServer? = null
    /**
     * Assigned by openTun and closed in stopVpn and forceStop; closing it tears down the VPN
     * interface.
     */
    var tunDescriptor: ParcelFileDescriptor? = null
    /**
     * The listener libbox passes to startDefaultInterfaceMonitor, cleared on close or shutdown.
     */
    var interfaceListener: InterfaceUpdateListener? = null
    /**
     * Non-null also acts as the "already monitoring" flag checked by startNetworkMonitoring.
     */
    var networkCallback: DefaultNetworkCallback? = null
    /**
     * Seeded from activeNetwork in startNetworkMonitoring; openTun and notifyCurrentInterfaceSync
     * read it.
     */
    var defaultNetwork: Network? = null
    var screenReceiver: ScreenReceiver? = null
    var lastNetworkChangeTime = 0L
    /**
     * Set only after Libbox.setup succeeds, so a failed init is retried on the next startVpn.
     */
    var libboxInitialized = false

    /**
     * Lazy because the system service can only be fetched once the service context is attached.
     */
    val connectivityManager by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }

    /**
     * Used both as the notification title and as the tun session name.
     */
    private val sessionName by lazy { packageName }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Create notification channel
        val channel = NotificationChannel(
            "hikari_vpn",
            "VPN Service",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            // The channel id must match the one buildNotification uses, and it must exist before
            // startForeground is called.
            setShowBadge(false)
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    override fun onDestroy() {
        // stopVpn returns at once if the state is already Stopped or Stopping, so this is harmless
        // after a normal stop.
        stopVpn()
        instance = null
        super.onDestroy()
    }

    override fun onRevoke() {
        // Called when the system takes the VPN away, for example when another VPN app is started.
        stopVpn()
    }

    /**
     * Remembered by buildNotification so that a reposted notification keeps the last status text.
     */
    var notificationText: String = "正在连接…"

    @OptIn(DelicateCoroutinesApi::class)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Handle notification re-post (triggered by delete_intent)
        if (intent?.action == "app.getlux.test.VPN_REPOST_NOTIFICATION") {
            // Dismissing the notification triggers this branch, which puts it back only while the
            // VPN is starting or running.
            if (state == "Started" || state == "Starting") {
                startForeground(1, buildNotification(notificationText))
            } else {
                // When the VPN is not active, a repost request ends the service instead of leaving
                // an empty foreground service.
                stopSelf()
                return START_NOT_STICKY
            }
            return START_STICKY
        }

        // Enter foreground immediately, before any blocking work.
        startForeground(1, buildNotification("正在连接…"))

        // Rate limit restarts that are not triggered by VPN_START
        if (intent?.action != "app.getlux.test.VPN_START") {
            // Example: starts at 0s, 10s, 20s and 25s. The first resets the count, the next raise
            // it to 1 and then 2, and the fourth reaches 3 and gives up.
            val now = System.currentTimeMillis()
            // lastStartTime is updated on every counted start, so the 30-second window is measured
            // between consecutive starts.
            if (now - lastStartTime < 30000) {
                restartCount++
                if (restartCount >= 3) {
                    // The count is reset before giving up, so a later start begins fresh.
                    Log.e("HikariVPN", "Too many rapid restarts ($restartCount), giving up")
                    restartCount = 0
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
            } else {
                // A gap of 30 seconds or more counts as a fresh start rather than a restart loop.
                restartCount = 0
            }
            lastStartTime = now
        }

        // Only one startVpn may run at a time; any non-Stopped state makes this a no-op that keeps
        // the service sticky.
        if (state != "Stopped") {
            Log.w("HikariVPN", "Service already running, ignoring start")
            return START_STICKY
        }

        // Marking Starting before launching means a second start command that arrives during setup
        // hits the guard above.
        updateVpnState("Starting")
        // startVpn reads files and blocks in libbox, so it runs on the IO dispatcher rather than
        // the main thread.
        GlobalScope.launch(Dispatchers.IO) { startVpn() }
        return START_STICKY
    }

    fun buildNotification(text: String): Notification {
        // Every build records its text, so notificationText always matches the most recently
        // posted notification.
        notificationText = text
        val launchIntent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }
        // Request codes 0 and 1 keep the activity and service PendingIntents distinct under
        // FLAG_UPDATE_CURRENT.
        val tapIntent = PendingIntent.getActivity(this, 0, launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Fires when the user swipes the notification away, sending the repost action back into
        // onStartCommand.
        val deleteIntent = PendingIntent.getService(this, 1, Intent(this, HikariVpnService::class.java).apply {
            action = "app.getlux.test.VPN_REPOST_NOTIFICATION"
        }, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, "hikari_vpn")
            .setContentTitle(sessionName)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_vpn)
            .setContentIntent(tapIntent)
            .setDeleteIntent(deleteIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    // MARK: - VPN lifecycle

    suspend fun startVpn() {
        try {
            // configJson is filled in-process before a user start; after a system restart it is
            // blank, so the saved file is used.
            var config = configJson
            // Restore config from disk if service was restarted by system
            if (config.isBlank()) {
                val file = File(filesDir, "last_config.json")
                if (file.exists()) {
                    config = file.readText()
                    val keyFile = File(filesDir, "config_key")
                    // Without a key file, the package name serves as the PBKDF2 password.
                    val key = if (keyFile.exists()) keyFile.readText() else packageName
                    try {
                        // On failure, config keeps the raw file text, so a plaintext file still
                        // works.
                        config = decryptConfig(config, key)
                    } catch (e: Exception) {
                        Log.w("HikariVPN", "Decrypt failed, trying as plaintext: ${e.message}")
                    }
                    Log.i("HikariVPN", "Restored config from last_config.json")
                }
            }

            // Covers both a blank in-memory config and a missing or empty saved file.
            if (config.isBlank()) {
                Log.e("HikariVPN", "No configuration available")
                forceStop()
                return
            }

            // Ensure libbox runtime is initialized in the VPN process
            initLibbox()

            // Start network monitoring (initializes defaultNetwork)
            startNetworkMonitoring()
            // Asks libbox to keep its memory use within limits, which matters in the VPN process.
            Libbox.setMemoryLimit(true)

            // Create CommandServer with self as handler
            val server = try {
                // This service fills both constructor arguments, since it implements
                // CommandServerHandler and PlatformInterface.
                CommandServer(this, this).apply { start() }
            } catch (e: Exception) {
                Log.e("HikariVPN", "Failed to create command server: ${e.message}", e)
                forceStop()
                return
            }

            // Start the Go VPN service
            try {
                // While starting, libbox may call back into the methods below, such as openTun and
                // startDefaultInterfaceMonitor, on this thread.
                server.startOrReloadService(config, OverrideOptions())
            } catch (e: Exception) {
                Log.e("HikariVPN", "Failed to start service: ${e.message}", e)
                // The server is closed here because it has not been stored yet, so neither stopVpn
                // nor forceStop would see it.
                try { server.close() } catch (_: Exception) {}
                forceStop()
                return
            }

            // Stored only after a successful start, so stopVpn closes only a fully started server.
            commandServer = server
            updateVpnState("Started")

            withContext(Dispatchers.Main) {
                startForeground(1, buildNotification("已连接"))
            }

            VpnTileService.requestRefresh(this)
            Log.i("HikariVPN", "VPN started successfully")
        } catch (e: Exception) {
            Log.e("HikariVPN", "Unexpected error: ${e.message}", e)
            // Any other failure in the sequence ends in the same rollback as the specific failures
            // above.
            forceStop()
        }
    }

    fun stopVpn() {
        // Makes stopVpn idempotent across onDestroy, onRevoke and libbox's serviceStop, which can
        // all call it.
        if (state == "Stopped" || state == "Stopping") return
        updateVpnState("Stopping")

        // Unregister network callback
        networkCallback?.let {
            // Exceptions are swallowed so a callback that was already unregistered cannot stop the
            // shutdown.
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
            networkCallback = null
        }
        screenReceiver?.let {
            try { unregisterReceiver(it) } catch (_: Exception) {}
            screenReceiver = null
        }
        // Dropping the listener stops network changes from being forwarded to the closing engine.
        interfaceListener = null

        // The tun is closed before the engine so libbox sees its device go away first.
        tunDescriptor?.let {
            try { it.close() } catch (_: Exception) {}
            tunDescriptor = null
        }

        // closeService stops the running engine, and close shuts the server itself.
        commandServer?.let {
            try { it.closeService() } catch (_: Exception) {}
            try {
                it.close()
                // Releases the reference that the gomobile Seq bridge keeps for the Go-side
                // object.
                Seq.destroyRef(it.refnum)
            } catch (_: Exception) {}
            commandServer = null
        }

        updateVpnState("Stopped")
        VpnTileService.requestRefresh(this)
        // Removing foreground status before stopSelf lets the service finish without a lingering
        // notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i("HikariVPN", "VPN stopped")
    }

    /**
     * Resets state to Stopped, releases network monitoring and the tun, and stops the service.
     * Used when startVpn fails.
     */
    fun forceStop() {
        // Reset state
        updateVpnState("Stopped")
        // forceStop resets the state even when it is not yet Stopped, unlike stopVpn's
        // early-return guard.
        VpnTileService.requestRefresh(this)

        // Unregister the network callback and receiver registered in startNetworkMonitoring()
        networkCallback?.let {
            // Mirrors stopVpn's cleanup of the monitoring set up by startNetworkMonitoring.
            try { connectivityManager.unregisterNetworkCallback(it) } catch (_: Exception) {}
            networkCallback = null
        }
        screenReceiver?.let {
            try { unregisterReceiver(it) } catch (_: Exception) {}
            screenReceiver = null
        }
        interfaceListener = null
        // libbox may have opened the tun before its start failed; closing it takes the VPN down.
        tunDescriptor?.let {
            try { it.close() } catch (_: Exception) {}
            tunDescriptor = null
        }

        // Stop foreground and stop service
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            // forceStop is called from the IO coroutine, so the foreground and stop calls are
            // posted to the main thread.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    // MARK: - Init

    fun initLibbox() {
        // libbox setup runs once per process; later starts reuse it.
        if (libboxInitialized) return
        try {
            // The gomobile bridge needs the application context before any libbox call.
            Seq.setContext(this.applicationContext)
            val baseDir = filesDir
            baseDir.mkdirs()
            // Falls back to internal storage when external app storage is unavailable.
            val workingDir = getExternalFilesDir(null) ?: filesDir
            workingDir.mkdirs()
            val tempDir = cacheDir
            tempDir.mkdirs()
            Libbox.setup(SetupOptions().apply {
                basePath = baseDir.path
                workingPath = workingDir.path
                tempPath = tempDir.path
                fixAndroidStack = true
            })
            // Go-side stderr goes to stderr.log in the working directory, which helps diagnose
            // native crashes.
            Libbox.redirectStderr(File(workingDir, "stderr.log").path)
            libboxInitialized = true
            Log.i("HikariVPN", "libbox initialized in VpnService")
        } catch (e: Exception) {
            // Failure is only logged; startVpn goes on and fails later if libbox is unusable.
            Log.e("HikariVPN", "libbox init in VpnService failed: ${e.message}", e)
        }
    }

    // MARK: - PlatformInterface implementation

    override fun autoDetectInterfaceControl(fd: Int) {
        Log.d("HikariVPN", "autoDetectInterfaceControl: protect fd=$fd")
        // A protected socket bypasses the VPN, so libbox's outbound traffic does not loop back
        // into the tun.
        protect(fd)
    }

    override fun openTun(options: TunOptions): Int {
        // prepare returns a non-null consent Intent when this app does not hold VPN permission.
        if (prepare(this) != null) {
            throw IllegalStateException("missing VPN permission")
        }

        val builder = Builder()
            .setSession(sessionName)
            .setMtu(options.mtu)

        // setMetered needs API 29; marking the VPN unmetered keeps it from looking metered to
        // apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        val inet4Address = options.inet4Address
        // libbox iterators are read to the end here; each address is added with its prefix length.
        while (inet4Address.hasNext()) {
            val address = inet4Address.next()
            builder.addAddress(address.address(), address.prefix())
        }

        val inet6Address = options.inet6Address
        while (inet6Address.hasNext()) {
            val address = inet6Address.next()
            builder.addAddress(address.address(), address.prefix())
        }

        // Without autoRoute, the interface gets addresses only, with no DNS server, routes or app
        // exclusion.
        if (options.autoRoute) {
            builder.addDnsServer(options.dnsServerAddress.value)

            // API 33 allows IpPrefix routes and excludeRoute, so libbox's route and exclude lists
            // are used as given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val inet4RouteAddress = options.inet4RouteAddress
                if (inet4RouteAddress.hasNext()) {
                    while (inet4RouteAddress.hasNext()) {
                        builder.addRoute(inet4RouteAddress.next().toIpPrefix())
                    }
                } else if (options.inet4Address.hasNext()) {
                    builder.addRoute("0.0.0.0", 0)
                }

                val inet6RouteAddress = options.inet6RouteAddress
                // The IPv6 side follows the same rule, falling back to ::/0.
                if (inet6RouteAddress.hasNext()) {
                    while (inet6RouteAddress.hasNext()) {
                        builder.addRoute(inet6RouteAddress.next().toIpPrefix())
                    }
                } else if (options.inet6Address.hasNext()) {
                    builder.addRoute("::", 0)
                }

                // Excluded prefixes are cut out of the routes added above, so that traffic uses
                // the underlying network.
                val inet4RouteExcludeAddress = options.inet4RouteExcludeAddress
                while (inet4RouteExcludeAddress.hasNext()) {
                    builder.excludeRoute(inet4RouteExcludeAddress.next().toIpPrefix())
                }

                val inet6RouteExcludeAddress = options.inet6RouteExcludeAddress
                while (inet6RouteExcludeAddress.hasNext()) {
                    builder.excludeRoute(inet6RouteExcludeAddress.next().toIpPrefix())
                }
            } else {
                // Before API 33 there is no excludeRoute, so libbox supplies route ranges with
                // exclusions already applied.
                val inet4RouteRange = options.inet4RouteRange
                if (inet4RouteRange.hasNext()) {
                    while (inet4RouteRange.hasNext()) {
                        val range = inet4RouteRange.next()
                        builder.addRoute(range.address(), range.prefix())
                    }
                }

                val inet6RouteRange = options.inet6RouteRange
                if (inet6RouteRange.hasNext()) {
                    while (inet6RouteRange.hasNext()) {
                        val range = inet6RouteRange.next()
                        builder.addRoute(range.address(), range.prefix())
                    }
                }
            }

            // Exclude this app from the VPN
            try {
                // Keeps this app's own traffic off the tunnel; the exception is ignored because
                // the app's own package name always resolves.
                builder.addDisallowedApplication(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }

        // establish returns null if consent was revoked after prepare or another VPN took over.
        val pfd = builder.establish()
            ?: throw IllegalStateException("android: VPN establish failed — permission may be revoked")

        // Ownership of the descriptor stays here; libbox gets only the raw fd number and stopVpn
        // or forceStop closes it.
        tunDescriptor = pfd

        // Apply the current underlying network
        defaultNetwork?.let { setUnderlyingNetworks(arrayOf(it)) }

        // The fd is valid only while pfd is open.
        return pfd.fd
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun useProcFS(): Boolean {
        // Below Android Q, libbox reads /proc for connection owners; from Q on,
        // findConnectionOwner uses getConnectionOwnerUid, which needs API 29.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner {
        // The UID lookup matches the protocol together with both socket endpoints.
        val uid = connectivityManager.getConnectionOwnerUid(
            ipProtocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort),
        )
        // INVALID_UID means the system could not match the connection to an app.
        if (uid == Process.INVALID_UID) {
            throw IllegalStateException("connection owner not found")
        }

        val result = ConnectionOwner()
        result.userId = uid

        val packages = try {
            packageManager.getPackagesForUid(uid)
        } catch (e: Exception) {
            null
        }
        if (!packages.isNullOrEmpty()) {
            // A shared UID can map to several packages; the first becomes the user name and all
            // are passed on.
            result.setUserName(packages[0])
            result.setAndroidPackageNames(PlatformIterator(packages.toList().iterator()))
        }

        return result
    }

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        Log.i("HikariVPN", "startDefaultInterfaceMonitor called, defaultNetwork=$defaultNetwork")
        interfaceListener = listener
        // The current interface is reported at once, before any change callback, so libbox can
        // bind to it immediately.
        notifyCurrentInterfaceSync(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        interfaceListener = null
    }

    override fun getInterfaces(): NetworkInterfaceIterator {
        // Every known network is listed, including the VPN itself once it is up.
        val networks = connectivityManager.allNetworks
        val boxInterfaces = ArrayList<io.nekohasekai.libbox.NetworkInterface>()

        for (network in networks) {
            // Networks without link properties or capabilities are skipped rather than reported
            // half-filled.
            val linkProperties = connectivityManager.getLinkProperties(network) ?: continue
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
            val javaInterface = try {
                // Lookup by name can fail or return null if the interface disappeared, and either
                // case skips the network.
                NetworkInterface.getByName(linkProperties.interfaceName)
            } catch (_: Exception) {
                continue
            } ?: continue

            val boxInterface = io.nekohasekai.libbox.NetworkInterface()
            boxInterface.name = linkProperties.interfaceName
            boxInterface.index = javaInterface.index
            try {
                // Reading the MTU can throw for a vanishing interface; the field is then left at
                // its default.
                boxInterface.mtu = javaInterface.mtu
            } catch (_: Exception) {}

            // libbox interface type codes: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
            boxInterface.type = when {
                // Checks run in order, so a network with both Wi-Fi and cellular transports is
                // reported as Wi-Fi.
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            }

            val addressList = ArrayList<String>(javaInterface.interfaceAddresses.size)
            for (ia in javaInterface.interfaceAddresses) {
                val prefix = (if (ia.address is Inet6Address) {
                    // Rebuilding from raw bytes drops the IPv6 scope, so fe80::1%wlan0 becomes
                    // fe80::1/64 rather than keeping the %wlan0 suffix.
                    InetAddress.getByAddress(ia.address.address).hostAddress
                } else {
                    ia.address.hostAddress
                }) + "/" + ia.networkPrefixLength
                addressList.add(prefix)
            }
            boxInterface.addresses = PlatformIterator(addressList.iterator())

            val dnsList = ArrayList<String>()
            for (dns in linkProperties.dnsServers) {
                // DNS servers with no host address are left out.
                dns.hostAddress?.let { dnsList.add(it) }
            }
            boxInterface.dnsServer = PlatformIterator(dnsList.iterator())

            boxInterfaces.add(boxInterface)
        }

        return PlatformIterator(boxInterfaces)
    }

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun clearDNSCache() {
        // No-op on Android
    }

    override fun readWIFIState(): WIFIState? {
        return null
    }

    override fun localDNSTransport(): LocalDNSTransport? {
        return null
    }

    @OptIn(ExperimentalEncodingApi::class)
    override fun systemCertificates(): StringIterator {
        val certificates = mutableListOf<String>()
        try {
            // AndroidCAStore exposes the system and user-installed CA certificates; load(null,
            // null) is required before reading it.
            val keyStore = KeyStore.getInstance("AndroidCAStore")
            if (keyStore != null) {
                keyStore.load(null, null)
                val aliases = keyStore.aliases()
                while (aliases.hasMoreElements()) {
                    val alias = aliases.nextElement()
                    val cert = keyStore.getCertificate(alias)
                    // Each certificate is DER bytes Base64-encoded on one line inside PEM markers.
                    val encodedCert = kotlin.io.encoding.Base64.Default.encode(cert.encoded)
                    val pem = "-----BEGIN CERTIFICATE-----\n$encodedCert\n-----END CERTIFICATE-----"
                    certificates.add(pem)
                }
            }
        } catch (_: Exception) {
        }
        // Any exception ends collection quietly, and the certificates gathered so far are
        // returned.
        return PlatformIterator(certificates.iterator())
    }

    override fun getSystemProxyStatus(): SystemProxyStatus {
        val status = SystemProxyStatus()
        // Android system proxy control is not offered, so libbox sees it as unavailable and
        // disabled.
        status.available = false
        status.enabled = false
        return status
    }

    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        // No-op on Android
    }

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
        // libbox notifications are only logged; no user notification is posted.
        Log.d("HikariVPN", "libbox: ${notification.title}")
    }

    override fun serviceReload() {
    }

    override fun serviceStop() {
        // A stop requested by libbox follows the same path as a user stop.
        stopVpn()
    }

    override fun writeDebugMessage(message: String) {
        Log.d("HikariVPN", message)
    }

    // MARK: - Network monitoring

    fun startNetworkMonitoring() {
        // Repeated calls do nothing while a callback is registered.
        if (networkCallback != null) return
        // The network active before the VPN starts becomes the first default, used for underlying
        // networks and interface binding.
        defaultNetwork = connectivityManager.activeNetwork
        Log.d("HikariVPN", "startNetworkMonitoring: defaultNetwork=$defaultNetwork")
        registerNetworkCallback()
        if (screenReceiver == null) {
            registerScreenReceiver()
        }
    }

    fun registerNetworkCallback() {
        // NOT_VPN keeps the tunnel itself from ever being reported as the default network.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        val callback = DefaultNetworkCallback(this)
        try {
            // API 31 has registerBestMatchingNetworkCallback; older versions use requestNetwork.
            // Both deliver callbacks on the main thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                connectivityManager.registerBestMatchingNetworkCallback(
                    request, callback, Handler(Looper.getMainLooper()),
                )
            } else {
                connectivityManager.requestNetwork(request, callback, Handler(Looper.getMainLooper()))
            }
            // Set only after registration succeeds, so a failure leaves monitoring open to retry.
            networkCallback = callback
        } catch (e: Exception) {
            Log.e("HikariVPN", "Failed to register network callback: ${e.message}")
        }
    }

    fun notifyCurrentInterfaceSync(listener: InterfaceUpdateListener) {
        // Up to 10 tries with 100 ms sleeps block the libbox caller for about one second at most
        // while the interface comes up.
        for (attempt in 0 until 10) {
            // Returns without notifying when there is no default network.
            val network = defaultNetwork ?: return
            try {
                val prop = connectivityManager.getLinkProperties(network)
                val iface = prop?.interfaceName
                val javaIface = if (iface != null) NetworkInterface.getByName(iface) else null
                if (javaIface != null) {
                    Log.i("HikariVPN", "notifyCurrentInterfaceSync: $iface index=${javaIface.index}")
                    listener.updateDefaultInterface(iface, javaIface.index, false, false)
                    return
                }
            } catch (_: Exception) {}
            // The sleep also follows exceptions, so a lookup that throws is retried just like a
            // missing interface.
            Thread.sleep(100)
        }
        Log.w("HikariVPN", "notifyCurrentInterfaceSync: interface not ready after 10 attempts")
    }

    private fun registerScreenReceiver() {
        val receiver = ScreenReceiver(2, this)
        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                // Only screen-on and user-present broadcasts are delivered to the receiver.
                addAction(Intent.ACTION_USER_PRESENT)
            }
            registerReceiver(receiver, filter)
            screenReceiver = receiver
        } catch (e: Exception) {
            Log.e("HikariVPN", "Failed to register screen receiver: ${e.message}")
        }
    }
}
