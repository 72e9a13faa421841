package com.pelrolio.anticensor.ui

// Mutable holder for the most recently shown snack entry.
private class SnackHolder { var last: SnackEntry? = null }
