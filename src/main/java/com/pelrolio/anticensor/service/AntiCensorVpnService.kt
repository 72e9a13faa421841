/*
 * Runs a sing-box core inside an Android VpnService. A connect intent's extras become the
 * activeProfile; onStartCommand enters the foreground and then starts startRuntime on its own
 * thread. startRuntime starts a CommandServer that loads the config and calls back into this class
 * through PlatformInterface methods such as openTun, getInterfaces and the default-network
 * monitor. It also starts a CommandClient whose handler turns core logs, status and proxy-group
 * selection into diagnostic lines and releases the tunnel-verification latch. State reaches the
 * app as package-scoped ACTION_STATE broadcasts, and teardown goes through stopRuntime, which the
 * isStopping flag lets run once per start.
 */
package com.pelrolio.anticensor.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.pelrolio.anticensor.MainActivity
import com.pelrolio.anticensor.R
import com.pelrolio.anticensor.data.ErrorReportService

import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.RoutePrefixIterator
import io.nekohasekai.libbox.ServiceStatusMessage
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.io.File
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.security.KeyStore
import java.time.Instant
import java.util.ArrayDeque
import java.util.Collections
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CommandServer is built with this object as both its handler and its platform, so core callbacks
 * such as openTun, serviceStop and sendNotification all land on this service.
 */
class AntiCensorVpnService : VpnService(), CommandServerHandler, PlatformInterface {

    /**
     * Called by the core when its service stops. It only closes the TUN descriptor, updates the
     * notification and reports disconnected; the command server, client and foreground state are
     * left to stopRuntime.
     */
    override fun serviceStop() {
        recordDiagnostic("sing-box service stopped")
        closeVpnInterface()
        updateNotification(activeProfile, "连接已停止")
        sendState(STATE_DISCONNECTED, "连接已断开")
    }

    /**
     * Reloads the stored profile's config into the running server. Nothing happens when no profile
     * has been set or the server is null.
     */
    override fun serviceReload() {
        val profile = activeProfile ?: return
        commandServer?.startOrReloadService(profile.configJson, OverrideOptions())
    }

    /**
     * Reports system proxy as neither available nor enabled, so the core gets no platform proxy
     * toggle.
     */
    override fun getSystemProxyStatus(): SystemProxyStatus? {
        return SystemProxyStatus().apply {
            setAvailable(false)
            setEnabled(false)
        }
    }

    /**
     * The requested flag is not used; the only effect is a reload of the current config.
     */
    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        serviceReload()
    }

    override fun writeDebugMessage(message: String?) {
        if (!message.isNullOrBlank()) {
            recordDiagnostic("libbox: $message")
            Log.d("sing-box", message)
        }
    }

    /**
     * Exports every entry of the Android CA store as a PEM string. Each DER encoding is Base64'd
     * onto one line and wrapped in BEGIN/END markers. Aliases that return no certificate are
     * skipped.
     */
    override fun systemCertificates(): StringIterator {
        val certificates = mutableListOf<String>()
        val keyStore = KeyStore.getInstance("AndroidCAStore").apply {
            load(null, null)
        }
        val aliases = keyStore.aliases()
        while (aliases.hasMoreElements()) {
            val alias = aliases.nextElement()
            val certificate = keyStore.getCertificate(alias) ?: continue
            val encoded = Base64.encodeToString(certificate.encoded, Base64.NO_WRAP)
            certificates += "-----BEGIN CERTIFICATE-----\n$encoded\n-----END CERTIFICATE-----"
        }
        return StringArray(certificates.iterator())
    }

    override fun clearDNSCache() {}

    /**
     * Posts a core-issued notification. It is dropped only when title and body are both blank. A
     * blank identifier falls back to CHANNEL_ID and a blank type name to "sing-box". Re-creating a
     * channel with an existing id does not duplicate it.
     */
    override fun sendNotification(notification: Notification) {
        val title = notification.title
        val body = notification.body
        if (title.isNullOrBlank() && body.isNullOrBlank()) return

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channelId = notification.identifier.ifBlank { CHANNEL_ID }
        val channelName = notification.typeName.ifBlank { "sing-box" }

        val channel = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_LOW
        )
        manager.createNotificationChannel(channel)

        // A type ID of 0 maps to 1108 (NOTIFICATION_ID + 1), which keeps it off the foreground
        // notification's id 1107; any nonzero type ID is used unchanged.
        val notifId = notification.typeID.takeIf { it != 0 } ?: (NOTIFICATION_ID + 1)

        val built = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle(title.takeIf { !it.isNullOrBlank() } ?: "Ninan 代理")
            .setContentText(body)
            .setOnlyAlertOnce(true)
            .build()

        manager.notify(notifId, built)
    }

    override fun includeAllNetworks(): Boolean {
        return false
    }

    override fun readWIFIState(): WIFIState? {
        return null
    }

    /**
     * Paired with autoDetectInterfaceControl below, which protects each socket descriptor the core
     * passes in.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean {
        return true
    }

    override fun underNetworkExtension(): Boolean {
        return false
    }

    /**
     * Created on first use; the DNS transport and the network monitor below share this one
     * manager.
     */
    private val connectivity by lazy { getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager }
    private val localDnsTransport by lazy { AndroidLocalDnsTransport(connectivity) }
    /**
     * The monitor is given recordDiagnostic as its log sink.
     */
    private val defaultNetworkMonitor by lazy { DefaultNetworkMonitor(connectivity, ::recordDiagnostic) }
    /**
     * Makes stopRuntime run once even when the disconnect action, onRevoke, onDestroy and a failed
     * start all call it. startRuntime sets it back to false on each start.
     */
    private val isStopping = AtomicBoolean(false)
    /**
     * Replaced with a fresh single-count latch on each start. writeGroups counts it down and
     * startRuntime waits on it. It is volatile because the runtime thread and the command-client
     * callbacks read it on different threads.
     */
    @Volatile private var tunnelVerifiedLatch = CountDownLatch(1)
    /**
     * "udp" or "tcp" once the proxy group has been verified on a known outbound. It is reset to
     * null on each start.
     */
    @Volatile private var activeTransport: String? = null

    /**
     * Built from the connect intent's extras. Missing strings become empty and a missing port
     * becomes 443.
     */
    private data class RuntimeProfile(
        val sessionId: String,
        val nodeRemark: String,
        val server: String,
        val port: Int,
        val configJson: String,
    )

    /**
     * Set on each connect and read by openTun, serviceReload, the notifications and startRuntime,
     * whose failure is left to a newer start that has replaced it; nothing here clears it.
     */
    @Volatile private var activeProfile: RuntimeProfile? = null
    private var commandServer: CommandServer? = null
    private var commandClient: CommandClient? = null
    /**
     * Receives the command client's streams and turns them into diagnostics. Only writeGroups
     * changes connection state.
     */
    private val coreLogHandler = object : CommandClientHandler {
        override fun connected() {
            recordDiagnostic("sing-box command log connected")
        }

        override fun disconnected(message: String?) {
            recordDiagnostic("sing-box command log disconnected: ${message.orEmpty()}")
        }

        override fun writeLogs(messageList: LogIterator?) {
            messageList ?: return
            while (messageList.hasNext()) {
                val entry = messageList.next()
                recordDiagnostic("core[${entry.level}]: ${entry.message}")
            }
        }

        override fun writeStatus(message: StatusMessage?) {
            // Idle ticks with no inbound or outbound connections are not logged, so repeated
            // status updates do not push older lines out of the 120-line log.
            if (message == null || (message.connectionsIn == 0 && message.connectionsOut == 0)) return
            recordDiagnostic(
                "core status: in=${message.connectionsIn}, out=${message.connectionsOut}, " +
                    "up=${message.uplinkTotal}, down=${message.downlinkTotal}"
            )
        }

        // Looks only at the group tagged "proxy". Its latency is the URL-test delay of the item
        // whose tag equals the selected one, or 0 if no item matches.
        override fun writeGroups(message: OutboundGroupIterator?) {
            message ?: return
            while (message.hasNext()) {
                val group = message.next()
                if (group.tag != TAG_PROXY_GROUP) continue
                val active = group.selected
                var latency = 0
                val items = group.items
                while (items.hasNext()) {
                    val item = items.next()
                    if (item.tag == active) latency = item.urlTestDelay
                }
                // Only the proxy-udp and proxy-tcp outbounds map to a transport name. Any other
                // selection can still release the latch but never changes activeTransport.
                val transport = when (active) {
                    TAG_UDP -> "udp"
                    TAG_TCP -> "tcp"
                    else -> null
                }
                // A group counts as verified if its selected item has a positive delay, or if the
                // group type is "selector". Example: a non-selector group on proxy-tcp at 180 ms
                // gives verified with transport "tcp"; at 0 ms it is not verified and the latch
                // stays up.
                val verified = latency > 0 || group.type == "selector"
                if (verified) tunnelVerifiedLatch.countDown()
                if (verified && transport != null && transport != activeTransport) {
                    // The first verified transport after a start is only recorded, because
                    // startRuntime includes it in its own connected broadcast.
                    val initialVerification = activeTransport == null
                    activeTransport = transport
                    recordDiagnostic("transport=$transport")
                    // The latch was just counted down, so this fires for every transport change
                    // after the first one. For example, tcp to udp broadcasts connected with the
                    // fallback message and "udp".
                    if (!initialVerification && tunnelVerifiedLatch.count == 0L) {
                        sendState(
                            STATE_CONNECTED,
                            if (transport == "udp") "TCP 通道不可用，已切换到 UDP 备用通道" else "已恢复 TCP 通道",
                            transport,
                        )
                    }
                }
            }
        }

        // The remaining command streams are accepted and ignored.
        override fun clearLogs() = Unit
        override fun writeConnectionEvents(events: ConnectionEvents?) = Unit
        override fun writeServiceStatus(message: ServiceStatusMessage?) = Unit
        override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) = Unit
        override fun updateClashMode(newMode: String?) = Unit
        override fun setDefaultLogLevel(level: Int) = Unit
    }
    /**
     * Owns the TUN descriptor from the last establish. openTun replaces it and closeVpnInterface
     * releases it.
     */
    private var vpnInterface: ParcelFileDescriptor? = null

    /**
     * Runs libbox global setup once per service instance, before any start. A failure is logged
     * and reported as non-fatal, and the service keeps running.
     */
    override fun onCreate() {
        super.onCreate()
        recordDiagnostic("VPN service created")
        runCatching {
            setupLibboxPaths()
            Libbox.setDefaultAppId(packageName)
            Libbox.setLocale(Locale.getDefault().toLanguageTag())
            Libbox.setMemoryLimit(true)
            recordDiagnostic("sing-box version=${Libbox.version()}")
            // The build options are read in a nested runCatching. If they are unavailable, that
            // adds a diagnostic line but is not a setup failure.
            runCatching { recordDiagnostic("sing-box build options=${Libbox.buildOptions()}") }
                .onFailure {
                    recordDiagnostic("sing-box build options unavailable: ${it.message ?: it.javaClass.simpleName}")
                    Log.d(TAG, "sing-box build options unavailable", it)
                }
        }.onFailure {
            Log.w(TAG, "sing-box global setup failed", it)
            ErrorReportService.reportNonFatal(
                it,
                "vpn_service_setup",
                mapOf("phase" to "libbox_global_setup"),
            )
        }
    }

    /**
     * Disconnect tears down on a background thread and returns START_NOT_STICKY. Connect stores
     * the profile and calls startForeground before anything else, as a service started with
     * startForegroundService must. The core then starts on a new thread so this callback never
     * waits out the verification timeout. Any other or null action falls through.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> {
                stopRuntimeAsync(stopService = true)
                return START_NOT_STICKY
            }

            ACTION_CONNECT -> {
                val profile = RuntimeProfile(
                    sessionId = intent.getStringExtra(EXTRA_SESSION_ID).orEmpty(),
                    nodeRemark = intent.getStringExtra(EXTRA_NODE_REMARK).orEmpty(),
                    server = intent.getStringExtra(EXTRA_SERVER).orEmpty(),
                    port = intent.getIntExtra(EXTRA_PORT, 443),
                    configJson = intent.getStringExtra(EXTRA_SING_BOX_CONFIG_JSON).orEmpty(),
                )
                activeProfile = profile
                startForeground(NOTIFICATION_ID, buildNotification(profile, "正在启动 sing-box"))
                Thread({ startRuntime(profile) }, "NinanSingBoxRuntime").start()
            }
        }
        // After a kill, a sticky restart arrives with a null intent, which matches neither branch
        // and starts nothing.
        return START_STICKY
    }

    /**
     * Called when the user or system withdraws VPN permission. Teardown runs asynchronously and
     * the service is not stopped here.
     */
    override fun onRevoke() {
        stopRuntimeAsync()
        super.onRevoke()
    }

    override fun onDestroy() {
        stopRuntimeAsync()
        super.onDestroy()
    }

    /**
     * Runs on the NinanSingBoxRuntime thread. A blank config fails before any core work.
     * isStopping is cleared so a later stop is not skipped. Any earlier server is closed. The new
     * server starts and loads the config, which is when the core may call openTun.
     */
    private fun startRuntime(profile: RuntimeProfile) {
        recordDiagnostic("starting sing-box for ${profile.server}:${profile.port}")
        runCatching {
            if (profile.configJson.isBlank()) {
                throw IllegalArgumentException("sing-box 运行配置为空")
            }
            isStopping.set(false)
            commandServer?.close()
            val server = CommandServer(this, this)
            commandServer = server
            server.start()
            server.startOrReloadService(profile.configJson, OverrideOptions())
            // Verification state is reset before the command client connects. Group updates only
            // arrive through that client, so they count down the new latch and not a stale one.
            activeTransport = null
            tunnelVerifiedLatch = CountDownLatch(1)
            connectCommandClient()
            recordDiagnostic("sing-box core started")
            // Waits only when the config text contains the quoted "proxy-udp" tag. It then allows
            // up to 40 seconds for writeGroups to release the latch, or the start fails; a start that
            // a newer one has replaced fails quietly and leaves the runtime to it. Configs without
            // the tag are reported connected as soon as the core starts.
            if (profile.configJson.contains("\"$TAG_UDP\"")) {
                val verified = tunnelVerifiedLatch.await(TUNNEL_VERIFY_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                if (!verified) {
                    throw IllegalStateException("TCP 与 UDP 通道均无法连通")
                }
            }
            updateNotification(profile, "已连接")
            sendState(STATE_CONNECTED, "已连接 ${profile.nodeRemark}", activeTransport)
        }.onFailure {
            if (activeProfile !== profile) return@onFailure
            val message = it.message ?: "sing-box 核心启动失败"
            recordDiagnostic("sing-box start failed: ${it.javaClass.simpleName}: $message")
            Log.e(TAG, message, it)
            ErrorReportService.reportNonFatal(
                it,
                "vpn_runtime_start",
                mapOf(
                    "server" to profile.server,
                    "port" to profile.port,
                    "nodeRemark" to profile.nodeRemark,
                    "diagnostics" to diagnosticLogSnapshot().takeLast(40).joinToString("\n"),
                ),
            )
            sendState(STATE_ERROR, message)
            updateNotification(profile, message)
            stopRuntime()
            stopSelf()
        }
    }

    /**
     * Base and working paths live under filesDir and the temp path under cacheDir; each directory
     * is created before setup. The core keeps its own 1000-line log cap, separate from the
     * 120-line diagnostic log.
     */
    private fun setupLibboxPaths() {
        val baseDirectory = File(filesDir, "libbox/base").apply { mkdirs() }
        val workDirectory = File(filesDir, "libbox/work").apply { mkdirs() }
        File(cacheDir, "libbox").apply { mkdirs() }
        val options = SetupOptions().apply {
            basePath = baseDirectory.absolutePath
            workingPath = workDirectory.absolutePath
            tempPath = File(cacheDir, "libbox").absolutePath
            fixAndroidStack = true
            logMaxLines = 1000
            debug = true
        }
        Libbox.setup(options)
    }

    /**
     * Any previous client is disconnected first, and failures there are ignored. The status
     * interval is 1000 × 1000 × 1000 = 1,000,000,000.
     */
    private fun connectCommandClient() {
        runCatching { commandClient?.disconnect() }
        val options = CommandClientOptions().apply {
            addCommand(0)
            addCommand(1)
            addCommand(2)
            statusInterval = 1000L * 1000 * 1000
        }
        commandClient = CommandClient(coreLogHandler, options).also { it.connect() }
    }

    /**
     * Called by the core during the service load and fails at once if VPN permission is not
     * granted. The MTU is clamped to 1280–1500, the IPv6 minimum up to the usual Ethernet size: a
     * request of 9000 gives 1500, 1000 gives 1280 and 1400 stays. The session name falls back when
     * there is no profile or its remark is blank.
     */
    override fun openTun(options: TunOptions): Int {
        check(VpnService.prepare(this) == null) { "Android VPN 权限未授权" }
        val profile = activeProfile
        val tunnelMtu = options.mtu.coerceIn(MIN_TUN_MTU, MAX_TUN_MTU)
        val builder = Builder()
            .setSession(profile?.nodeRemark?.ifBlank { "Ninan AntiCensor" } ?: "Ninan AntiCensor")
            .setMtu(tunnelMtu)

        // setMetered exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        addAddresses(builder, options.inet4Address)
        addAddresses(builder, options.inet6Address)
        // With autoRoute, DNS is the fixed ANDROID_VPN_DNS and routes come from the route lists or
        // a default-route fallback. Route exclusion needs API 33. Without autoRoute only the
        // explicit route ranges are added, with no fallback.
        if (options.autoRoute) {
            builder.addDnsServer(ANDROID_VPN_DNS)
            addRoutes(builder, options.inet4RouteAddress, options.inet4Address)
            addRoutes(builder, options.inet6RouteAddress, options.inet6Address)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                excludeRoutes(builder, options.inet4RouteExcludeAddress)
                excludeRoutes(builder, options.inet6RouteExcludeAddress)
            }
        } else {
            addRoutes(builder, options.inet4RouteRange, null)
            addRoutes(builder, options.inet6RouteRange, null)
        }

        applyPackageRules(builder, options.includePackage, true)
        applyPackageRules(builder, options.excludePackage, false)

        // The HTTP proxy requires API 29, and its bypass domains are drained from the iterator
        // into a list.
        if (options.isHTTPProxyEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setHttpProxy(
                ProxyInfo.buildDirectProxy(
                    options.httpProxyServer,
                    options.httpProxyServerPort,
                    options.httpProxyBypassDomain.toList(),
                )
            )
        }

        // Closes the previous descriptor first, so the service never holds two TUN descriptors at
        // once.
        closeVpnInterface()
        val descriptor = builder.establish()
            ?: throw IllegalStateException("Android 没有返回 TUN 文件描述符")
        vpnInterface = descriptor
        recordDiagnostic(
            "Android TUN established, fd=${descriptor.fd}, mtu=$tunnelMtu " +
                "(requested=${options.mtu}), dns=$ANDROID_VPN_DNS, " +
                "autoRoute=${options.autoRoute}"
        )
        // The core receives the raw fd number, while vpnInterface keeps the ParcelFileDescriptor
        // that owns it open until closeVpnInterface.
        return descriptor.fd
    }

    /**
     * protect() keeps this socket out of the VPN's routing, so the core's own outbound traffic
     * does not loop back into the tunnel.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        protect(fd)
    }

    /**
     * True only below API 29.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun localDNSTransport(): LocalDNSTransport = localDnsTransport

    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        recordDiagnostic("starting default network monitor")
        defaultNetworkMonitor.start(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        defaultNetworkMonitor.stop(listener)
    }

    /**
     * Pairs each ConnectivityManager network with the Java NetworkInterface of the same name. A
     * network is skipped if its link properties, capabilities, interface name or matching native
     * interface are missing. A failed MTU read falls back to 1500.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        val values = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        connectivity.allNetworks.forEach { network ->
            val linkProperties = connectivity.getLinkProperties(network) ?: return@forEach
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@forEach
            val name = linkProperties.interfaceName ?: return@forEach
            val nativeInterface = networkInterfaces.firstOrNull { it.name == name } ?: return@forEach
            values += io.nekohasekai.libbox.NetworkInterface().apply {
                this.name = name
                index = nativeInterface.index
                mtu = runCatching { nativeInterface.mtu }.getOrDefault(1500)
                addresses = StringArray(nativeInterface.interfaceAddresses.map { it.toPrefix() }.iterator())
                dnsServer = StringArray(
                    linkProperties.dnsServers.mapNotNull { it.hostAddress }.iterator()
                )
                // libbox interface type: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
                type = when {
                    // Wi-Fi is tested first, so a network reporting both Wi-Fi and cellular
                    // transports is typed 0.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                flags = interfaceFlags(nativeInterface, capabilities)
                // Metered is the inverse of NOT_METERED, so a network without that capability
                // counts as metered.
                metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
        }
        return InterfaceArray(values.iterator())
    }

    /**
     * Every lookup returns an empty owner, whatever the connection.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int,
    ): ConnectionOwner = ConnectionOwner()

    /**
     * Each prefix is passed to the builder exactly as the core gives it.
     */
    private fun addAddresses(builder: Builder, iterator: RoutePrefixIterator) {
        while (iterator.hasNext()) {
            val address = iterator.next()
            builder.addAddress(address.address(), address.prefix())
        }
    }

    private fun addRoutes(
        builder: Builder,
        iterator: RoutePrefixIterator,
        fallbackAddressIterator: RoutePrefixIterator?,
    ) {
        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                val route = iterator.next()
                builder.addRoute(route.address(), route.prefix())
            }
            return
        }
        if (fallbackAddressIterator != null && fallbackAddressIterator.hasNext()) {
            val address = fallbackAddressIterator.next().address()
            if (address.contains(':')) {
                builder.addRoute("::", 0)
            } else {
                builder.addRoute("0.0.0.0", 0)
            }
        }
    }

    /**
     * Each address is parsed with InetAddress.getByName into an IpPrefix before it is excluded.
     */
    private fun excludeRoutes(builder: Builder, iterator: RoutePrefixIterator) {
        while (iterator.hasNext()) {
            val route = iterator.next()
            val prefix = IpPrefix(InetAddress.getByName(route.address()), route.prefix())
            builder.excludeRoute(prefix)
        }
    }

    /**
     * Blank names are skipped. A package that is not installed throws NameNotFoundException, which
     * is logged and skipped so one missing app does not fail openTun.
     */
    private fun applyPackageRules(builder: Builder, iterator: StringIterator, allow: Boolean) {
        while (iterator.hasNext()) {
            val packageName = iterator.next()
            if (packageName.isBlank()) continue
            try {
                if (allow) builder.addAllowedApplication(packageName)
                else builder.addDisallowedApplication(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w(TAG, "VPN package rule ignored for $packageName", e)
            }
        }
    }

    /**
     * compareAndSet lets only the first caller after a start proceed. Teardown order is client,
     * core service, server, TUN, foreground notification, then the disconnected broadcast. Each
     * libbox call is wrapped so one failure does not skip the later steps.
     */
    private fun stopRuntime() {
        if (!isStopping.compareAndSet(false, true)) return
        runCatching { commandClient?.disconnect() }
        commandClient = null
        runCatching { commandServer?.closeService() }
        runCatching { commandServer?.close() }
        commandServer = null
        closeVpnInterface()
        stopForeground(STOP_FOREGROUND_REMOVE)
        sendState(STATE_DISCONNECTED, "连接已断开")
    }

    /**
     * Runs on its own thread so onStartCommand, onRevoke and onDestroy do not wait for core
     * shutdown. Only the disconnect action stops the service afterwards.
     */
    private fun stopRuntimeAsync(stopService: Boolean = false) {
        Thread({
            stopRuntime()
            if (stopService) stopSelf()
        }, "NinanSingBoxStop").start()
    }

    /**
     * A failed close is ignored, and the field is cleared either way.
     */
    private fun closeVpnInterface() {
        runCatching { vpnInterface?.close() }
        vpnInterface = null
    }

    /**
     * The channel is ensured first. Request codes 1 and 2 keep the open and disconnect
     * PendingIntents distinct, and both are immutable. When a profile is present, the expanded
     * text adds node, entry server:port and session lines.
     */
    private fun buildNotification(profile: RuntimeProfile?, statusText: String): android.app.Notification {
        ensureNotificationChannel()
        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val openPendingIntent = PendingIntent.getActivity(
            this,
            1,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val disconnectIntent = Intent(this, AntiCensorVpnService::class.java).apply {
            action = ACTION_DISCONNECT
        }
        val disconnectPendingIntent = PendingIntent.getService(
            this,
            2,
            disconnectIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val title = profile?.nodeRemark?.takeIf { it.isNotBlank() } ?: "Ninan代理 连接"
        val details = buildString {
            append(statusText)
            if (profile != null) {
                append("\n节点：").append(title)
                append("\n入口：").append(profile.server).append(":").append(profile.port)
                append("\n会话：").append(profile.sessionId)
            }
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_shield)
            .setContentTitle("Ninan 代理")
            .setContentText(statusText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(details))
            .setContentIntent(openPendingIntent)
            .setOngoing(true)
            .addAction(0, "断开", disconnectPendingIntent)
            .build()
    }

    /**
     * Reuses NOTIFICATION_ID, so this replaces the foreground notification in place.
     */
    private fun updateNotification(profile: RuntimeProfile?, statusText: String) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, buildNotification(profile, statusText))
    }

    /**
     * Re-creating the channel on each build is harmless, because an existing id is updated rather
     * than duplicated.
     */
    private fun ensureNotificationChannel() {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.vpn_notification_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
    }

    /**
     * setPackage limits delivery to this app's receivers. The transport extra is added only when a
     * transport is known.
     */
    private fun sendState(state: String, message: String, transport: String? = null) {
        recordDiagnostic("state=$state message=$message transport=${transport.orEmpty()}")
        sendBroadcast(
            Intent(ACTION_STATE)
                .setPackage(packageName)
                .putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_MESSAGE, message)
                .apply { if (transport != null) putExtra(EXTRA_TRANSPORT, transport) }
        )
    }

    /**
     * UP and RUNNING come from the network having the INTERNET capability, not from the
     * interface's own state. Example: a Wi-Fi network with internet that supports multicast yields
     * UP | RUNNING | MULTICAST.
     */
    private fun interfaceFlags(
        javaInterface: NetworkInterface,
        capabilities: NetworkCapabilities,
    ): Int {
        var flags = 0
        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
        }
        if (javaInterface.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
        if (javaInterface.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
        if (javaInterface.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
        return flags
    }

    /**
     * An IPv6 address is rebuilt from its raw bytes so the text carries no scope suffix. For
     * example, fe80::1%wlan0 with prefix 64 becomes "fe80::1/64".
     */
    private fun InterfaceAddress.toPrefix(): String =
        if (address is Inet6Address) {
            "${Inet6Address.getByAddress(address.address).hostAddress}/$networkPrefixLength"
        } else {
            "${address.hostAddress}/$networkPrefixLength"
        }

    /**
     * Drains the iterator, so it cannot be read again afterwards.
     */
    private fun StringIterator.toList(): List<String> = buildList {
        while (hasNext()) add(next())
    }

    /**
     * Adapts a one-pass Kotlin iterator to libbox's StringIterator.
     */
    class StringArray(private val iterator: Iterator<String>) : StringIterator {
        override fun len(): Int = 0
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): String = iterator.next()
    }

    /**
     * One-pass adapter that hands the collected interfaces to the core.
     */
    private class InterfaceArray(
        private val iterator: Iterator<io.nekohasekai.libbox.NetworkInterface>,
    ) : NetworkInterfaceIterator {
        override fun hasNext(): Boolean = iterator.hasNext()
        override fun next(): io.nekohasekai.libbox.NetworkInterface = iterator.next()
    }

    companion object {
        private const val TAG = "AntiCensorVpnService"
        private const val CHANNEL_ID = "anti_censor_vpn"
        /**
         * The foreground notification's id; core notifications with type ID 0 use the next id.
         */
        private const val NOTIFICATION_ID = 1107
        const val ACTION_STATE = "com.pelrolio.anticensor.action.VPN_STATE"
        const val EXTRA_STATE = "extra_state"
        const val EXTRA_MESSAGE = "extra_message"
        const val EXTRA_TRANSPORT = "extra_transport"
        const val STATE_CONNECTED = "connected"
        const val STATE_DISCONNECTED = "disconnected"
        const val STATE_ERROR = "error"

        private const val ACTION_CONNECT = "com.pelrolio.anticensor.action.CONNECT"
        private const val ACTION_DISCONNECT = "com.pelrolio.anticensor.action.DISCONNECT"
        private const val EXTRA_SESSION_ID = "extra_session_id"
        private const val EXTRA_NODE_REMARK = "extra_node_remark"
        private const val EXTRA_SERVER = "extra_server"
        private const val EXTRA_PORT = "extra_port"
        private const val EXTRA_SING_BOX_CONFIG_JSON = "extra_sing_box_config_json"
        private const val TAG_PROXY_GROUP = "proxy"
        private const val TAG_TCP = "proxy-tcp"
        private const val TAG_UDP = "proxy-udp"
        /**
         * How long startRuntime waits for proxy-group verification before failing the start.
         */
        private const val TUNNEL_VERIFY_TIMEOUT_SECONDS = 40L
        private const val ANDROID_VPN_DNS = "1.1.1.1"
        private const val MIN_TUN_MTU = 1280
        private const val MAX_TUN_MTU = 1500
        private const val MAX_DIAGNOSTIC_LOG_LINES = 120
        /**
         * Static, so it is shared by every service instance and outlives any one of them. All
         * access is synchronized on the deque itself.
         */
        private val diagnosticLog = ArrayDeque<String>()

        /**
         * Starts the service with startForegroundService, which obliges the ACTION_CONNECT branch
         * to call startForeground promptly.
         */
        fun connect(
            context: Context,
            sessionId: String,
            nodeRemark: String,
            server: String,
            port: Int,
            singBoxConfigJson: String,
        ) {
            val intent = Intent(context, AntiCensorVpnService::class.java).apply {
                action = ACTION_CONNECT
                putExtra(EXTRA_SESSION_ID, sessionId)
                putExtra(EXTRA_NODE_REMARK, nodeRemark)
                putExtra(EXTRA_SERVER, server)
                putExtra(EXTRA_PORT, port)
                putExtra(EXTRA_SING_BOX_CONFIG_JSON, singBoxConfigJson)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Sends ACTION_DISCONNECT, which tears down asynchronously and then stops the service.
         */
        fun disconnect(context: Context) {
            val intent = Intent(context, AntiCensorVpnService::class.java).apply {
                action = ACTION_DISCONNECT
            }
            context.startService(intent)
        }

        /**
         * Drops the oldest lines until fewer than 120 remain, then appends one with a timestamp.
         * At 120 lines, one line is removed and one added, so the size stays at 120.
         */
        fun recordDiagnostic(message: String) {
            synchronized(diagnosticLog) {
                while (diagnosticLog.size >= MAX_DIAGNOSTIC_LOG_LINES) diagnosticLog.removeFirst()
                diagnosticLog.addLast("${Instant.now()} $message")
            }
        }

        /**
         * Copies under the lock so callers can iterate without holding it.
         */
        fun diagnosticLogSnapshot(): List<String> = synchronized(diagnosticLog) {
            diagnosticLog.toList()
        }
    }

}
