/*
 * Describes an available app update; only version, versionCode and downloadUrl must be given, and
 * the other fields default to empty, false, zero or null.
 */
package com.pelrolio.anticensor.model

data class AppUpdateInfo(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val changelog: List<String> = emptyList(),
    val forceUpdate: Boolean = false,
    val minSupportedVersionCode: Int = 0,
    val fileName: String? = null,
)
