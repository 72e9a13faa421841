package com.pelrolio.anticensor.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Headline and title spacing is negative and shrinks toward zero as size drops: 32sp uses -1.2sp,
 * while 16sp uses -0.1sp. Body text uses zero spacing, and the labels use positive spacing instead.
 * Any style not set here keeps the Material 3 default from the Typography constructor, so omitted
 * roles will not match this scale.
 */
val Typography = Typography(
    headlineLarge = TextStyle(   // 页面大标题
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        letterSpacing = (-1.2).sp,
        lineHeight = 38.sp
    ),
    headlineMedium = TextStyle(  // 区块标题
        fontWeight = FontWeight.Bold,
        fontSize = 26.sp,
        letterSpacing = (-0.8).sp,
        lineHeight = 32.sp
    ),
    headlineSmall = TextStyle(   // 对话框标题
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
        letterSpacing = (-0.5).sp,
        lineHeight = 28.sp
    ),
    titleLarge = TextStyle(      // 状态卡产品名
        fontWeight = FontWeight.SemiBold,
        fontSize = 18.sp,
        letterSpacing = (-0.3).sp,
        lineHeight = 24.sp
    ),
    titleMedium = TextStyle(     // 状态文字
        fontWeight = FontWeight.Medium,
        fontSize = 16.sp,
        letterSpacing = (-0.1).sp,
        lineHeight = 22.sp
    ),
    bodyLarge = TextStyle(       // 正文
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp,
        letterSpacing = 0.sp,
        lineHeight = 22.sp
    ),
    bodyMedium = TextStyle(      // 二级说明
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp,
        letterSpacing = 0.sp,
        lineHeight = 19.sp
    ),
    labelLarge = TextStyle(      // 按钮
        fontWeight = FontWeight.Medium,
        fontSize = 13.sp,
        letterSpacing = 0.6.sp,
        lineHeight = 18.sp
    ),
    labelMedium = TextStyle(     // Chip
        fontWeight = FontWeight.Normal,
        fontSize = 11.sp,
        letterSpacing = 0.4.sp,
        lineHeight = 16.sp
    ),
    labelSmall = TextStyle(      // 区块小标签
        fontWeight = FontWeight.Normal,
        fontSize = 10.sp,
        letterSpacing = 0.6.sp,
        lineHeight = 14.sp
    )
)
