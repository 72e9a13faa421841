package com.pelrolio.anticensor.ui
