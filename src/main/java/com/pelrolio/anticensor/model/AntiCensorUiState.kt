/*
 * Holds, in one immutable value, everything the app's screens read: session and account data,
 * loaded plans, nodes and routes, connection and diagnostic progress, form inputs, payment and
 * update progress, and the user's proxy and node choices. Because it is a data class, a changed
 * state is built with copy(), which keeps every field not named in the call, and equality compares
 * all fields.
 */
package com.pelrolio.anticensor.model

/**
 * The defaults describe the state before anything has loaded: isBootstrapping starts true, there
 * is no token or user, lists are empty and the connection stage is IDLE. Numeric form inputs such
 * as rechargePointsInput ("100") and purchaseDaysInput ("30") are held as raw text, so they can
 * hold any typed characters and must be parsed where they are used. Both rechargeChannel and
 * planPurchaseMethod start as "alipay".
 */
data class AntiCensorUiState(
    val isBootstrapping: Boolean = true,
    val isBusy: Boolean = false,
    val currentScreen: AppScreen = AppScreen.HOME,
    val authMode: AuthMode = AuthMode.LOGIN,
    val antiCensorToken: String? = null,
    val user: UserProfile? = null,
    val status: AntiCensorStatus? = null,
    val plans: List<AntiCensorPlan> = emptyList(),
    val nodes: List<NodeSummary> = emptyList(),
    val routes: List<RouteSummary> = emptyList(),
    val config: AntiCensorConfig? = null,
    val activeTransport: String? = null,
    val transportNotice: String? = null,
    val runtimeProfile: PreparedRuntimeProfile? = null,
    val connectionStage: ConnectionStage = ConnectionStage.IDLE,
    val diagnostics: DiagnosticsSnapshot = DiagnosticsSnapshot(),
    val connectionCheck: ConnectionCheckSnapshot = ConnectionCheckSnapshot(),
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val busyMessage: String? = null,

    // 登录/注册表单
    val authError: AuthFormError? = null,
    val usernameOrEmail: String = "",
    val password: String = "",

    val registerUsername: String = "",
    val registerNickname: String = "",
    val registerEmail: String = "",
    val registerCode: String = "",
    val registerPassword: String = "",
    val registerInviteCode: String = "",

    val registerInviteError: String? = null,
    val showSameDeviceInviteDialog: Boolean = false,

    // 邀请信息
    val invite: InviteInfo? = null,
    val inviteError: String? = null,
    val inviteBindInput: String = "",
    val inviteBindError: String? = null,

    val verificationCountdown: Int = 0,

    val rechargePointsInput: String = "100",
    val purchaseDaysInput: String = "30",
    val manualOrderNoInput: String = "",
    val rechargeChannel: String = "alipay",
    val planPurchaseMethod: String = "alipay",
    val latestRechargeOrder: RechargeOrderSummary? = null,
    val isPaymentWatching: Boolean = false,
    val paymentWatchOutTradeNo: String? = null,
    val purchaseSettings: AntiCensorPurchaseSettings = AntiCensorPurchaseSettings(0, 1, 365),
    val lastTicket: String? = null,
    val debugSsoCode: String? = null,

    // 应用更新
    val updateInfo: AppUpdateInfo? = null,
    val updateDownloadProgress: Int? = null,
    val isCheckingUpdate: Boolean = false,
    val isDownloadingUpdate: Boolean = false,

    // 选择
    val proxyMode: ProxyMode = ProxyMode.NORMAL,
    val trafficMode: TrafficMode = TrafficMode.OVERSEAS_ONLY,
    val selectedNodeId: String? = null,
    val selectedRouteId: String? = null,
    val multiHopEntryNodeId: String? = null,
    val multiHopExitNodeId: String? = null,
    val clientGeo: ClientGeo? = null

)
