/*
 * Defines a neutral palette of pure black surfaces and white at several opacities, plus three
 * status colours. It also keeps aliases whose old names now point at these neutral values, so code
 * using either name gets the same Color.
 */
package com.pelrolio.anticensor.ui.theme

import androidx.compose.ui.graphics.Color

// 中性色板——纯黑背景 + 白色强调
val Black = Color(0xFF000000)            // 主背景（纯黑）
val SurfaceCard = Color(0xFF111111)      // 卡片容器
val SurfaceRaised = Color(0xFF1C1C1C)    // 抬升层级

val White = Color(0xFFFFFFFF)            // 主文字 / 主强调
val White60 = Color(0x99FFFFFF)          // 次要文字（60% 白）
val White30 = Color(0x4DFFFFFF)          // suffix / hint
val White10 = Color(0x1AFFFFFF)          // 描边（极淡）
val White08 = Color(0x14FFFFFF)          // 分割线

/** 状态色——成功、警告、错误 */
val StatusSuccess = Color(0xFF35E07F)
val StatusWarning = Color(0xFFFFD43B)
val StatusError = Color(0xFFFF4D4D)

// 旧命名别名（语义已变为中性）
val TechBlue = White
/**
 * Each alias is the same value as its target, so changing a base colour also changes every alias
 * that points at it.
 */
val TechBlueSoft = White60
val SurfaceDark = SurfaceCard
val BackgroundDark = Black
val SurfaceElevated = SurfaceRaised
val SuccessGreen = StatusSuccess
val WarningAmber = StatusWarning
val DangerRed = StatusError
