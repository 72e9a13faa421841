/*
 * Lists the three sort orders a caller can choose between.
 */
package com.pelrolio.anticensor.ui

enum class NodeSortOrder { DEFAULT, ONLINE_FIRST, LATENCY_ASC }
