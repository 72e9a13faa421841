/*
 * One caption scene: its time span, number, label, title and paragraphs.
 */
package com.pelrolio.anticensor.ui.tutorial

internal class Scene(
    val start: Float,
    val end: Float,
    val no: String,
    val label: String,
    val title: String,
    val paragraphs: List<Paragraph>
)
