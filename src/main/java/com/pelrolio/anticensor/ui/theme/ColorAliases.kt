package com.pelrolio.anticensor.ui.theme

// 小写别名（界面文件按此名导入）。与大写名分文件放，免得两者的 getter 在同一个类里重名。
val black = Black
val white = White
val white60 = White60
val white30 = White30
val statusSuccess = StatusSuccess
val statusWarning = StatusWarning
val statusError = StatusError
