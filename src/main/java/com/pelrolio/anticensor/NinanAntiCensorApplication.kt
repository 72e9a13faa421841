/*
 * Sets up the API endpoint configuration and then error reporting once per process start, before
 * any activity or service is created.
 */
package com.pelrolio.anticensor

import android.app.Application

import com.pelrolio.anticensor.data.ApiEndpointConfig
import com.pelrolio.anticensor.data.ErrorReportService

class NinanAntiCensorApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiEndpointConfig.initialize(this)
        ErrorReportService.initialize(this)
    }
}
