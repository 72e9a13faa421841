/*
 * Declares four animation phases, in order: drawing, failing, retracting and done.
 */
package com.pelrolio.anticensor.ui.globe

enum class Phase { DRAWING, FAILING, RETRACTING, DONE }
