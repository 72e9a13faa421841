package com.pelrolio.anticensor.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val TimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/**
 * Formats an ISO-8601 instant in the device's time zone. Text that does not parse is returned as
 * it came, so a server format change still shows something.
 */
internal fun formatIsoTime(iso: String): String = try {
    Instant.parse(iso).atZone(ZoneId.systemDefault()).format(TimeFormatter)
} catch (_: Throwable) {
    iso
}
