package com.pelrolio.anticensor.ui

// Mutable holder for the most recently shown snack entry.
internal class SnackHolder { var last: SnackEntry? = null }
