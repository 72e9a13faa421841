/*
 * Lists the three icon shapes the tutorial diagram can draw at a node.
 */
package com.pelrolio.anticensor.ui.tutorial

internal enum class IconKind { LAPTOP, SERVER, GLOBE }
