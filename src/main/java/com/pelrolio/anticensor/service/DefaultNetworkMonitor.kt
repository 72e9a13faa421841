/*
 * Keeps a libbox InterfaceUpdateListener told which non-VPN network interface is the current
 * default, by name and index. start registers a NetworkCallback for unrestricted,
 * internet-capable, non-VPN networks on one shared background handler. It then reports right away
 * the best validated network found by scanning all networks. Each callback event runs report,
 * which polls link properties and NetworkInterface until a positive index appears, and onLost
 * reports an empty interface. Callbacks are kept per listener so that stop can unregister them,
 * and start calls stop first so that a restart replaces the earlier registration.
 */
package com.pelrolio.anticensor.service

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface
import java.util.concurrent.ConcurrentHashMap

class DefaultNetworkMonitor(
    private val connectivity: ConnectivityManager,
    private val log: (String) -> Unit
) {
    companion object {
        private const val MAX_REPORT_ATTEMPTS = 10
        private const val RETRY_DELAY_MS = 100L
        /** One thread for the whole process, so the report retries never sleep on the main looper. */
        private val callbackHandler by lazy { Handler(HandlerThread("NinanNetworkMonitor").apply { start() }.looper) }
    }

    /**
     * Holds one callback per listener; remove in stop is atomic, so two concurrent stops cannot
     * both unregister the same callback.
     */
    private val callbacks = ConcurrentHashMap<InterfaceUpdateListener, ConnectivityManager.NetworkCallback>()

    /**
     * NOT_VPN filters VPN networks out of callback matching, and findBestUnderlyingNetwork does
     * the same with its transport check.
     */
    private val request: NetworkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()

    /**
     * Returns null when no network is validated, has internet and is not a VPN.
     */
    private fun findBestUnderlyingNetwork(): Network? {
        return connectivity.allNetworks
            .mapNotNull { network ->
                connectivity.getNetworkCapabilities(network)
                    ?.takeUnless { capabilities ->
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    }
                    ?.takeIf { capabilities ->
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    }
                    ?.let { capabilities ->
                        val score = when {
                            // The lowest score wins, and ties go to the first in allNetworks
                            // order; with validated Wi-Fi and cellular both present, Wi-Fi (0)
                            // beats cellular (1).
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                            else -> 2
                        }
                        score to network
                    }
            }
            .minByOrNull { it.first }
            ?.second
    }

    private fun report(
        network: Network,
        listener: InterfaceUpdateListener,
        reason: String
    ) {
        // Link properties or the interface index may not be ready yet. Up to 10 tries with 100 ms
        // sleeps in between block the calling thread for up to about 900 ms. For callbacks that
        // thread is the monitor's own.
        for (attempt in 0 until MAX_REPORT_ATTEMPTS) {
            val interfaceName = connectivity.getLinkProperties(network)
                ?.interfaceName
                ?.takeIf { it.isNotBlank() }
            // Lookup errors become null, so they lead to another try rather than an exception.
            val interfaceIndex = interfaceName?.let { name ->
                runCatching { NetworkInterface.getByName(name)?.index }.getOrElse { null }
            }
            // An index of 0 or below, or a missing one, counts as not ready and falls through to
            // the next attempt.
            if (interfaceName != null && interfaceIndex != null && interfaceIndex > 0) {
                listener.updateDefaultInterface(
                    interfaceName,
                    interfaceIndex,
                    false,
                    false
                )
                log(
                    "default network reported: " +
                        "network=$network, interface=$interfaceName, index=$interfaceIndex, reason=$reason"
                )
                return
            }
            if (attempt < MAX_REPORT_ATTEMPTS - 1) {
                Thread.sleep(RETRY_DELAY_MS)
            }
        }
        // Reached only when all attempts fail; the listener is not told anything in that case.
        log("default network report failed: network=$network, reason=$reason")
    }

    fun start(listener: InterfaceUpdateListener) {
        stop(listener)
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                report(network, listener, "available")
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                report(network, listener, "capabilities changed")
            }

            override fun onLinkPropertiesChanged(
                network: Network,
                linkProperties: LinkProperties
            ) {
                report(network, listener, "link properties changed")
            }

            override fun onLost(network: Network) {
                log("default network lost: $network")
                // Sends an empty name with index -1 instead of a real interface.
                listener.updateDefaultInterface("", -1, false, false)
            }
        }
        // Stored before registration, so a stop that follows finds and unregisters it.
        callbacks[listener] = callback
        // From API 31 the callback only tracks the best match; older versions use requestNetwork,
        // which also files a network request with the system.
        if (Build.VERSION.SDK_INT >= 31) {
            connectivity.registerBestMatchingNetworkCallback(
                request,
                callback,
                callbackHandler
            )
        } else {
            connectivity.requestNetwork(request, callback, callbackHandler)
        }
        // This initial report runs on the caller's thread, not the handler, so start itself may
        // block through the retry loop.
        val network = findBestUnderlyingNetwork()
        if (network != null) {
            report(network, listener, "initial")
        } else {
            log("default network monitor started without an available underlying network")
        }
    }

    fun stop(listener: InterfaceUpdateListener) {
        val callback = callbacks.remove(listener) ?: return
        // Unregister errors are swallowed; the map entry is already gone, so the listener counts
        // as stopped either way.
        runCatching {
            connectivity.unregisterNetworkCallback(callback)
        }
        log("default network monitor stopped")
    }
}
