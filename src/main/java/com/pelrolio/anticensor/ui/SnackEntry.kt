package com.pelrolio.anticensor.ui

// One status or error message as shown in the snackbar; equal entries are shown once.
internal data class SnackEntry(val text: String, val isError: Boolean)
