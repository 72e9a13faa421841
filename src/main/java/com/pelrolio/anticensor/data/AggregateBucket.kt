/*
 * Holds a last-reported timestamp and a mutable count of suppressed entries.
 */
package com.pelrolio.anticensor.data

internal data class AggregateBucket(
    var lastReportedAt: Long,
    var suppressedCount: Int,
)
