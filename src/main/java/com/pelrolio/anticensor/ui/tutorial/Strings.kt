package com.pelrolio.anticensor.ui.tutorial

// 多跳教程引导弹窗与播放器的文案
internal object Strings {
    const val MULTI_HOP_WELCOME_TITLE = "试试多跳线路"
    const val MULTI_HOP_WELCOME_BODY = "看一段短动画：多跳解决什么问题、代价是什么、怎样开启。"
    const val MULTI_HOP_WELCOME_CONFIRM = "开始观看"
    // Also the close button's content description in the player.
    const val MULTI_HOP_WELCOME_DISMISS = "关闭"
}
