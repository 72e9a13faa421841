/*
 * Lists the app's screens, each with a display title; HOME and CONNECTION carry the same title.
 */
package com.pelrolio.anticensor.model

enum class AppScreen(val title: String) {
    HOME("连接"),
    PLANS("套餐"),
    RECHARGE("充值"),
    CONNECTION("连接"),
    INVITE("邀请"),
    DIAGNOSTICS("诊断"),
    SETTINGS("设置"),
}
