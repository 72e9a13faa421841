package com.pelrolio.anticensor.service

import android.net.ConnectivityManager
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.LocalDNSTransport
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Resolves names for sing-box's "local" DNS server on the active network, outside the core, and
 * hands the addresses back as text.
 */
class AndroidLocalDnsTransport(
    private val connectivity: ConnectivityManager
) : LocalDNSTransport {
    companion object {
        // DNS response codes reported through ExchangeContext.errorCode.
        private const val RCODE_SERVER_FAILURE = 2
        private const val RCODE_NAME_ERROR = 3
        private const val RCODE_NOT_IMPLEMENTED = 4
    }

    /**
     * False: the core calls lookup with a name, never exchange with a raw DNS message.
     */
    override fun raw(): Boolean = false

    /**
     * Asks the active network, or the process default when there is none. The addresses go back
     * one per line; an unknown name reports NXDOMAIN and any other failure SERVFAIL.
     */
    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
        runCatching {
            connectivity.activeNetwork?.getAllByName(domain) ?: InetAddress.getAllByName(domain)
        }.onSuccess { addresses ->
            ctx.success(addresses.mapNotNull { it.hostAddress }.joinToString("\n"))
        }.onFailure {
            ctx.errorCode(if (it is UnknownHostException) RCODE_NAME_ERROR else RCODE_SERVER_FAILURE)
        }
    }

    /**
     * Raw messages are not handled, since raw() is false.
     */
    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
        ctx.errorCode(RCODE_NOT_IMPLEMENTED)
    }
}
