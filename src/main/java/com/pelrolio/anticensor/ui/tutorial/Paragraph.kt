/*
 * One caption paragraph with its appear time, optional colour bar and step number.
 */
package com.pelrolio.anticensor.ui.tutorial

import androidx.compose.ui.graphics.Color

internal class Paragraph(val at: Float, val text: String, val mark: Color? = null, val step: Int = 0)
