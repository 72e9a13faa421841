// Stand-in backend for tests and local runs, not the real service. It keeps its state in memory,
// reads plans, nodes, routes and the app update manifest from standin-data.json, answers the
// HTTP API the app calls under /api/v1 (envelope {"success":true,"data":…}, errors
// {"success":false,"message":…,"error":{"code":…,"message":…}}) and binds to 127.0.0.1 only.
// It answers and reads under the keys the app uses, the blank "" one included. Billing is
// unpaid: orders stay pending and subscriptions inactive unless test code calls setUser.
// Device signatures are not checked.
package com.pelrolio.anticensor.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every request runs dispatch while holding this object's monitor, and setUser and ssoCode take
 * the same monitor, so the maps below and each User's fields are changed by one caller at a time;
 * the response body is written after the monitor is released.
 */
class StandInServer private constructor(private val http: HttpServer) {
    private val host: String = http.address.address.hostAddress
    val origin = "http://$host:${http.address.port}"
    val baseUrl = "$origin/api/v1"
    /**
     * Parsed once at construction, after each {origin} in the resource text is replaced with this
     * server's origin so URLs in the data point back here; a missing resource fails with a
     * NullPointerException from the !! above.
     */
    private val data = JSONObject(
        StandInServer::class.java.getResourceAsStream("/standin-data.json")!!.reader(Charsets.UTF_8)
            .use { it.readText() }.replace("{origin}", origin),
    )

    /** The last code issued by /auth/send-verification-code (it is printed to the log as well). */
    @Volatile var lastVerificationCode: String? = null
        private set

    /** Sent back by heartbeats when set ("udp" or "tcp"). */
    @Volatile var transportHint: String? = null

    /** Error reports received, oldest first. */
    val errorReports: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    /**
     * Mutable account state, changed only under the server monitor; expiresAt null or in the past
     * means no active subscription.
     */
    private class User(
        val id: String, val username: String, val nickname: String, val email: String,
        val password: String, val inviteCode: String, val createdAt: Instant,
    ) {
        var points = 0
        var paid = false
        var expiresAt: Instant? = null
        var planName: String? = null
        var inviterId: String? = null
        // Set together with inviterId by bindInvite; boundSameDevice makes every reward this
        // invitee later produces void_same_device.
        var boundAt: Instant? = null
        var boundSameDevice = false
        // Counts every grant, with or without an inviter, so a user who binds after buying already
        // gets rateBp rather than firstRateBp for the inviter's reward.
        var purchases = 0
        // Hardware hashes this user has sent; bindInvite and the precheck test another user's hash
        // against this set.
        val hardware = mutableSetOf<String>()
        val rewards = mutableListOf<JSONObject>()
        // Strictly after now, so a subscription ending exactly now counts as inactive.
        fun active() = expiresAt?.isAfter(Instant.now()) == true
    }

    /**
     * json is the body handed to the app; renew updates it in place, so its connectionToken and
     * expiresAt are what liveSession and authorizeNode check.
     */
    private class Session(val userId: String, val json: JSONObject)
    /**
     * Thrown by handlers; handle turns it into its HTTP status and the error envelope carrying
     * this code.
     */
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)
    /**
     * A result sent as is with its own content type, without the success envelope.
     */
    private class Raw(val type: String, val body: String)

    /**
     * Keyed by id; insertion order makes findUser and byInviteCode return the earliest registered
     * match.
     */
    private val users = linkedMapOf<String, User>()
    /**
     * Bearer token to user id; each sign-in adds a new token and none is ever removed, so older
     * tokens keep working.
     */
    private val tokens = mutableMapOf<String, String>()
    /**
     * Lowercased email to its latest code; a new send replaces the old one and a successful
     * register removes it.
     */
    private val codes = mutableMapOf<String, String>()
    /**
     * One-time code to user id and challenge; exchange removes the entry before checking the
     * verifier, so a wrong verifier also uses up the code.
     */
    private val ssoCodes = mutableMapOf<String, Pair<String, String>>()
    /**
     * Device id to owning user id, looked up by checkDevice with the X-Ninan-Device-Id header.
     */
    private val devices = mutableMapOf<String, String>()
    /**
     * Out-trade number to owner id and order body; order() changes the body in place when it turns
     * paid.
     */
    private val orders = linkedMapOf<String, Pair<String, JSONObject>>()
    private val sessions = mutableMapOf<String, Session>()
    /**
     * One counter for user, reward, device, order and session ids, so ids of one kind skip
     * numbers, e.g. user-1 then device-2.
     */
    private var serial = 0

    /**
     * A delay of 0 stops without waiting for exchanges in progress.
     */
    fun stop() = http.stop(0)

    /** For test code only (the app never calls it): sets a registered user's points, subscription and payment state. */
    @Synchronized
    fun setUser(usernameOrEmail: String, points: Int? = null, active: Boolean? = null, paid: Boolean? = null) {
        val user = findUser(usernameOrEmail) ?: error("no such user: $usernameOrEmail")
        points?.let { user.points = it }
        // false clears the expiry; true keeps an expiry that is still in the future, else sets now
        // plus 30 days: 5 days left stays 5, an expired or null date becomes 30 days ahead.
        active?.let { user.expiresAt = if (!it) null else user.expiresAt.takeIf { user.active() } ?: Instant.now().plus(30, ChronoUnit.DAYS) }
        // The flag alone changes no order; pending orders turn paid only when the user next reads
        // them through order().
        paid?.let { user.paid = it }
    }

    /** For test code playing the external sign-in app: a one-time code for exchangeSsoCode, bound to the PKCE S256 challenge. */
    @Synchronized
    fun ssoCode(usernameOrEmail: String, codeChallenge: String): String {
        val user = findUser(usernameOrEmail) ?: error("no such user: $usernameOrEmail")
        // A random UUID as the code; the challenge is stored as given and only compared later in
        // exchange.
        return UUID.randomUUID().toString().also { ssoCodes[it] = user.id to codeChallenge }
    }

    private fun handle(ex: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val body = try {
            // Any result that is not Raw, a JSONArray included, is wrapped under data.
            when (val result = synchronized(this) { dispatch(ex) }) {
                is Raw -> result.body.also { type = result.type }
                else -> JSONObject().put("success", true).put("data", result).toString()
            }
        } catch (e: Fail) {
            status = e.status
            failBody(e.code, e.message.orEmpty())
        } catch (e: JSONException) {
            status = 400
            failBody("BAD_REQUEST", "请求格式不正确")
        } catch (e: Exception) {
            log("error in ${ex.requestURI}: $e")
            status = 500
            failBody("INTERNAL_ERROR", "服务器内部错误")
        }
        log("${ex.requestMethod} ${ex.requestURI.path} -> $status")
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", type)
        // Length -1 sends headers only; since dispatch checks the method on every /api/v1 route,
        // only /downloads/ and /pay/ answer a HEAD with 200.
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(status, -1)
        } else {
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    private fun failBody(code: String, message: String) = JSONObject().put("success", false).put("message", message)
        .put("error", JSONObject().put("code", code).put("message", message)).toString()

    private fun dispatch(ex: HttpExchange): Any {
        val m = ex.requestMethod
        val path = ex.requestURI.path.trimEnd('/')
        // The body is parsed before routing, so even a GET carrying non-JSON text gets 400; a
        // blank body becomes an empty object.
        val b = ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        when {
            // These paths skip /api/v1 and any token check.
            path.startsWith("/downloads/") -> return Raw("application/vnd.android.package-archive", "stand-in apk\n")
            path.startsWith("/pay/") ->
                return Raw("text/html; charset=utf-8", "<p>Stand-in payment page: order ${path.substringAfterLast('/')} stays pending.</p>")
            m == "POST" && path == "/node/authorize" -> return authorizeNode(ex, b)
            !path.startsWith("/api/v1/") -> throw Fail(404, "NOT_FOUND", "接口不存在")
        }
        val p = path.removePrefix("/api/v1")
        // E.g. /payments/orders/SI1/check gives [payments, orders, SI1, check], which the size
        // checks below match against.
        val s = p.trim('/').split('/')
        // Lazy so routes that never read u need no Authorization header; the first read throws 401
        // for an unknown token.
        val u by lazy { user(ex) }
        return when {
            m == "POST" && p == "/auth/send-verification-code" -> sendCode(b)
            m == "POST" && p == "/auth/register" -> register(b)
            m == "POST" && p == "/auth/login" -> login(b)
            m == "POST" && p == "/auth/sso/exchange" -> exchange(b)
            m == "GET" && p == "/users/me" -> userJson(u)
            m == "GET" && p == "/anti-censor/plans" -> JSONArray(data.getJSONArray("plans").objects().map { blankId(it) })
            m == "GET" && p == "/anti-censor/purchase-settings" -> data.getJSONObject("purchaseSettings")
            m == "GET" && p == "/anti-censor/me/status" -> statusJson(u)
            m == "POST" && p == "/anti-censor/purchase-days" -> purchaseDays(u, b)
            m == "POST" && p == "/anti-censor/purchase" -> purchasePlan(u, b)
            m == "POST" && p == "/payments/orders" -> createOrder(u, b, null)
            m == "POST" && p == "/anti-censor/orders" -> createOrder(u, b, plan(b.optString("planId")))
            m == "POST" && s.size == 4 && p.startsWith("/payments/orders/") && s[3] == "check" -> {
                val order = order(u, s[2])
                val paid = order.optString("status") == "paid"
                JSONObject().put("paid", paid).put("status", order.optString("status"))
                    .put("message", if (paid) JSONObject.NULL else "订单尚未支付")
            }
            m == "GET" && s.size == 3 && p.startsWith("/payments/orders/") -> order(u, s[2])
            m == "POST" && p == "/anti-censor/me/devices/register" -> registerDevice(u, b)
            m == "POST" && p == "/anti-censor/me/hardware-sighting" -> JSONObject().also { addHardware(u, b) }
            m == "GET" && p == "/anti-censor/me/invite" -> inviteJson(u)
            m == "POST" && p == "/anti-censor/me/invite/bind" -> bindInvite(u, b)
            m == "POST" && p == "/anti-censor/me/invite/claim" -> claimInvite(u, b)
            m == "POST" && p == "/anti-censor/invite/precheck" -> {
                val inviter = byInviteCode(b.optString("code"))
                JSONObject().put("valid", inviter != null)
                    .put("sameDevice", inviter != null && b.optString("hardwareHash") in inviter.hardware)
            }
            m == "POST" && p == "/anti-censor/me/connect-sessions" -> connect(u, ex, b)
            m == "POST" && s.size == 5 && p.startsWith("/anti-censor/me/connect-sessions/") -> sessionAction(u, ex, s[3], s[4])
            // u.let forces the lazy user, so these lists need a valid token though their content
            // does not depend on it.
            m == "GET" && p == "/anti-censor/me/nodes" -> u.let { nodes() }
            m == "GET" && p == "/anti-censor/me/routes" -> u.let { routes() }
            m == "GET" && p == "/anti-censor/ip-geo" -> u.let {
                val ip = ex.remoteAddress.address.hostAddress
                // Copies geo through text so the loaded data is not changed, then adds the
                // caller's address.
                JSONObject(data.getJSONObject("geo").toString()).put("ip", ip).put("", ip)
            }
            m == "GET" && s.size == 3 && s[0] == "app-updates" && s[2] == "check" -> appUpdate(s[1])
            m == "POST" && p == "/app-error-logs/report" -> {
                // The id is the list size after adding, so the first report gets 1.
                errorReports += b
                JSONObject().put("id", errorReports.size)
            }
            else -> throw Fail(404, "NOT_FOUND", "接口不存在")
        }
    }

    // ---- sign-in ----

    private fun sendCode(b: JSONObject): Any {
        // Trimmed and lowercased as register does, so the codes key matches; the only format check
        // is an @ somewhere.
        val email = b.optString("email").trim().lowercase()
        if ('@' !in email) throw Fail(400, "INVALID_EMAIL", "邮箱格式不正确")
        // Only type register refuses a taken email; any other type still issues a code.
        if (b.optString("type") == "register" && users.values.any { it.email == email }) {
            throw Fail(409, "EMAIL_TAKEN", "邮箱已被注册")
        }
        // nextInt's upper bound is exclusive, so the code is always six digits, 100000 to 999999.
        val code = Random.nextInt(100000, 1000000).toString()
        codes[email] = code
        lastVerificationCode = code
        log("verification code for $email: $code")
        return JSONObject()
    }

    private fun register(b: JSONObject): Any {
        val username = b.optString("username").trim()
        val email = b.optString("email").trim().lowercase()
        val password = b.optString("password")
        if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
            throw Fail(422, "VALIDATION_ERROR", "请填写用户名、邮箱和密码")
        }
        // A wrong code leaves the stored one in place, so the user can retry with the right code.
        if (codes[email] == null || codes[email] != b.optString("code").trim()) {
            throw Fail(400, "INVALID_CODE", "验证码错误或已过期")
        }
        // Usernames clash ignoring case; emails are already lowercased, so plain equality
        // suffices.
        if (users.values.any { it.username.equals(username, ignoreCase = true) }) {
            throw Fail(409, "USERNAME_TAKEN", "用户名已被使用")
        }
        if (users.values.any { it.email == email }) throw Fail(409, "EMAIL_TAKEN", "邮箱已被注册")
        codes.remove(email)
        val id = "user-${++serial}"
        // Eight symbols from INVITE_CHARS, redrawn until no user holds the same code.
        val inviteCode = generateSequence { (1..8).map { INVITE_CHARS.random() }.joinToString("") }
            .first { byInviteCode(it) == null }
        val nickname = b.optString("nickname").trim().ifEmpty { username }
        val user = User(id, username, nickname, email, password, inviteCode, Instant.now())
        users[id] = user
        return signedIn(user)
    }

    private fun login(b: JSONObject): Any {
        val name = b.optString("usernameOrEmail").trim()
        if (name.isEmpty() || b.optString("password").isEmpty()) throw Fail(400, "VALIDATION_ERROR", "请输入账号和密码")
        // findUser matches the username ignoring case or the lowercased email; the password is
        // compared exactly and not trimmed.
        val user = findUser(name)?.takeIf { it.password == b.optString("password") }
            ?: throw Fail(401, "INVALID_CREDENTIALS", "用户名或密码错误")
        return signedIn(user)
    }

    private fun exchange(b: JSONObject): Any {
        val (userId, challenge) = ssoCodes.remove(b.optString("code"))
            ?: throw Fail(400, "INVALID_CODE", "登录授权码无效或已使用")
        // The verifier's ASCII bytes are hashed with SHA-256 and encoded as unpadded base64url
        // before comparing with the stored challenge.
        val digest = MessageDigest.getInstance("SHA-256").digest(b.optString("codeVerifier").toByteArray(Charsets.US_ASCII))
        if (Base64.getUrlEncoder().withoutPadding().encodeToString(digest) != challenge) {
            throw Fail(400, "INVALID_CODE_VERIFIER", "登录校验失败")
        }
        return signedIn(users.getValue(userId))
    }

    private fun signedIn(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return JSONObject().put("token", token).put("user", userJson(user))
    }

    /**
     * A header without the Bearer prefix is looked up whole as the token.
     */
    private fun user(ex: HttpExchange): User =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)?.let(users::get)
            ?: throw Fail(401, "UNAUTHORIZED", "登录已失效，请重新登录")

    /**
     * The input is not trimmed here; login trims it, setUser and ssoCode do not.
     */
    private fun findUser(usernameOrEmail: String) = users.values.firstOrNull {
        it.username.equals(usernameOrEmail, ignoreCase = true) || it.email == usernameOrEmail.lowercase()
    }

    private fun userJson(u: User) = JSONObject().put("id", u.id).put("", u.id).put("username", u.username)
        .put("nickname", u.nickname).put("email", u.email).put("points", u.points).put("avatarUrl", JSONObject.NULL)

    // ---- billing ----

    private fun statusJson(u: User): JSONObject {
        val active = u.active()
        // Seconds left, which can be negative after expiry; only used when active.
        val seconds = u.expiresAt?.let { it.epochSecond - Instant.now().epochSecond } ?: 0
        return JSONObject().put("isActive", active).put("expiresAt", u.expiresAt?.toString() ?: JSONObject.NULL)
            .put("remainingDays", if (active) (seconds + 86399) / 86400 else 0)
            .put("currentPlan", u.planName?.let { JSONObject().put("name", it) } ?: JSONObject.NULL)
            .put("currentNode", JSONObject.NULL).put("configVersion", 1)
    }

    /**
     * Only plans marked isActive can be bought or ordered, though the plan list sent to the app
     * includes inactive ones.
     */
    private fun plan(id: String) = data.getJSONArray("plans").objects()
        .firstOrNull { it.optString("id") == id && it.optBoolean("isActive") }
        ?: throw Fail(404, "PLAN_NOT_FOUND", "套餐不存在")

    private fun spendPoints(u: User, cost: Int) {
        // Checked before subtracting, so points never go below zero here; a cost of 0 always
        // passes.
        if (u.points < cost) throw Fail(402, "INSUFFICIENT_POINTS", "积分不足")
        u.points -= cost
    }

    private fun purchaseDays(u: User, b: JSONObject): Any {
        val settings = data.getJSONObject("purchaseSettings")
        val days = b.optInt("days")
        // Bounds are inclusive and a missing key reads 0; 7 days at 10 points a day then costs 70
        // points.
        if (days < settings.optInt("minDays") || days > settings.optInt("maxDays")) throw Fail(400, "INVALID_DAYS", "购买天数无效")
        spendPoints(u, days * settings.optInt("pointsPerDay"))
        grant(u, days, null, "points_paid")
        return statusJson(u)
    }

    private fun purchasePlan(u: User, b: JSONObject): Any {
        val plan = plan(b.optString("planId"))
        // A plan with pointsPrice 0 or less can only be bought through an order.
        if (plan.optInt("pointsPrice") <= 0) throw Fail(400, "POINTS_NOT_ACCEPTED", "该套餐不支持积分购买")
        spendPoints(u, plan.optInt("pointsPrice"))
        grant(u, plan.optInt("durationDays"), plan.optString("name"), "points_paid")
        return statusJson(u)
    }

    // Extends the subscription and, for a bound invitee, gives the inviter a reward (void when bound on the inviter's device).
    private fun grant(u: User, days: Int, planName: String?, kind: String) {
        val now = Instant.now()
        // Time is added to the expiry only while active, else counted from now: 10 days left plus
        // 30 gives 40, an expired subscription gets now plus 30.
        u.expiresAt = (u.expiresAt?.takeIf { u.active() } ?: now).plus(days.toLong(), ChronoUnit.DAYS)
        planName?.let { u.planName = it }
        u.inviterId?.let(users::get)?.let { inviter ->
            val cfg = data.getJSONObject("invite")
            // firstRateBp applies only while purchases is still 0, i.e. to the invitee's first
            // grant.
            val rateBp = cfg.optInt(if (u.purchases == 0) "firstRateBp" else "rateBp")
            val id = "reward-${++serial}"
            // rewardHours = days * 24 * rateBp / 10000 with integer division: 30 days at 1000
            // gives 72 hours, 1 day at 300 gives 7 (7.2 rounded down).
            inviter.rewards += JSONObject().put("id", id).put("", id).put("inviteeNickname", u.nickname)
                .put("purchaseKind", kind).put("isFirst", u.purchases == 0).put("rateBp", rateBp)
                .put("rewardHours", days * 24 * rateBp / 10000)
                .put("status", if (u.boundSameDevice) "void_same_device" else "pending")
                .put("claimedPoints", JSONObject.NULL).put("createdAt", now.toString()).put("claimedAt", JSONObject.NULL)
        }
        u.purchases++
    }

    private fun createOrder(u: User, b: JSONObject, plan: JSONObject?): Any {
        // Plan orders ignore the points field and record 0 points; recharge orders need a positive
        // count.
        val points = if (plan == null) b.optInt("points") else 0
        if (plan == null && points <= 0) throw Fail(400, "INVALID_POINTS", "充值积分无效")
        // orderId and outTradeNo share this serial value; the clock keeps out-trade numbers from
        // repeating across restarts of the counter.
        val no = "SI${System.currentTimeMillis()}${++serial}"
        // A recharge is priced at points / pointsPerYuan (10 if absent) as a double: 150 points
        // cost 15.0.
        val order = JSONObject().put("orderId", "order-$serial").put("outTradeNo", no)
            .put("amount", plan?.optDouble("priceAmount") ?: (points.toDouble() / data.optInt("pointsPerYuan", 10)))
            .put("points", points).put("orderType", if (plan == null) "points_recharge" else "anti_censor_plan")
            .put("payUrl", "$origin/pay/$no").put("status", "pending")
        plan?.let { order.put("plan", JSONObject().put("name", it.optString("name")).put("durationDays", it.optInt("durationDays"))) }
        orders[no] = u.id to order
        return order
    }

    // An order turns paid only once test code has set its user paid; then its points or plan are applied once.
    private fun order(u: User, no: String): JSONObject {
        // An order of another user answers 404 just like an unknown number.
        val order = orders[no]?.takeIf { it.first == u.id }?.second ?: throw Fail(404, "ORDER_NOT_FOUND", "订单不存在")
        // Checked on each GET or check; the move to paid makes the credit happen once per order.
        if (u.paid && order.optString("status") == "pending") {
            order.put("status", "paid")
            val plan = order.optJSONObject("plan")
            // Plan orders go through grant with kind cash, so they too can give the inviter a
            // reward.
            if (plan == null) u.points += order.optInt("points") else grant(u, plan.optInt("durationDays"), plan.optString("name"), "cash")
        }
        return order
    }

    // ---- invite ----

    private fun byInviteCode(code: String): User? {
        // Drops everything but letters and digits and uppercases, so "abcd-2345" matches ABCD2345.
        val normalized = code.filter { it.isLetterOrDigit() }.uppercase()
        return users.values.firstOrNull { it.inviteCode == normalized }
    }

    private fun addHardware(u: User, b: JSONObject) {
        // Blank hashes are ignored; the set keeps one copy of each.
        b.optString("hardwareHash").takeIf { it.isNotBlank() }?.let { u.hardware += it }
    }

    /**
     * Counted from registration; with bindWindowDays missing it is 0 and the deadline is the
     * creation instant, so binding is never allowed.
     */
    private fun bindDeadline(u: User) = u.createdAt.plus(data.getJSONObject("invite").optLong("bindWindowDays"), ChronoUnit.DAYS)

    private fun inviteJson(u: User): JSONObject {
        val cfg = data.getJSONObject("invite")
        // Only pending rewards count; void and claimed ones are still listed under rewards.
        val pending = u.rewards.filter { it.optString("status") == "pending" }
        return JSONObject().put("enabled", true).put("code", u.inviteCode).put("shareUrl", JSONObject.NULL)
            .put("pendingHours", pending.sumOf { it.optInt("rewardHours") }).put("pointsPerDay", cfg.optInt("pointsPerDay"))
            .put("canBind", u.inviterId == null && Instant.now().isBefore(bindDeadline(u)))
            .put("bindDeadline", bindDeadline(u).toString())
            .put("inviter", u.inviterId?.let(users::get)?.let { JSONObject().put("nickname", it.nickname) } ?: JSONObject.NULL)
            .put("invitees", JSONArray(users.values.filter { it.inviterId == u.id }
                .map { JSONObject().put("nickname", it.nickname).put("boundAt", it.boundAt.toString()) }))
            .put("rewards", JSONArray(u.rewards.map { JSONObject(it.toString()) }))
    }

    /**
     * Checks run in order: unknown code (404), own code, already bound, deadline passed.
     */
    private fun bindInvite(u: User, b: JSONObject): Any {
        val inviter = byInviteCode(b.optString("code")) ?: throw Fail(404, "INVITE_NOT_FOUND", "邀请码无效")
        if (inviter.id == u.id) throw Fail(400, "INVITE_SELF", "不能绑定自己的邀请码")
        if (u.inviterId != null) throw Fail(409, "INVITE_ALREADY_BOUND", "已经绑定过邀请人")
        // The deadline itself is already too late.
        if (!Instant.now().isBefore(bindDeadline(u))) throw Fail(409, "INVITE_BIND_EXPIRED", "已超过邀请绑定期限")
        u.inviterId = inviter.id
        u.boundAt = Instant.now()
        // Judged against the inviter's hashes as they stand now; the invitee's own hash is added
        // only afterwards.
        u.boundSameDevice = b.optString("hardwareHash").let { it.isNotBlank() && it in inviter.hardware }
        addHardware(u, b)
        return inviteJson(u)
    }

    private fun claimInvite(u: User, b: JSONObject): Any {
        // The claim mode is read under the blank key and must be days or points.
        val claimAs = b.optString("")
        if (claimAs != "days" && claimAs != "points") throw Fail(400, "INVALID_CLAIM", "领取方式无效")
        val pending = u.rewards.filter { it.optString("status") == "pending" }
        if (pending.isEmpty()) throw Fail(409, "NOTHING_TO_CLAIM", "没有可领取的奖励")
        val hours = pending.sumOf { it.optInt("rewardHours") }
        val perDay = data.getJSONObject("invite").optInt("pointsPerDay")
        var points = 0
        for (reward in pending) {
            // Rounded down per reward before summing: 72 hours at 10 points a day gives 72 * 10 /
            // 24 = 30, but two 30-hour rewards give 12 + 12 = 24 where 60 hours at once would give
            // 25.
            val rewardPoints = reward.optInt("rewardHours") * perDay / 24
            // Every pending reward is marked claimed; claimedPoints is filled only for the points
            // mode.
            reward.put("status", "claimed_$claimAs").put("claimedAt", Instant.now().toString())
                .put("claimedPoints", if (claimAs == "points") rewardPoints else JSONObject.NULL)
            points += rewardPoints
        }
        if (claimAs == "days") {
            // Adds hours, on the current expiry if active or from now otherwise, as grant does
            // with days.
            u.expiresAt = (u.expiresAt?.takeIf { u.active() } ?: Instant.now()).plus(hours.toLong(), ChronoUnit.HOURS)
        } else {
            u.points += points
        }
        return JSONObject().put("claimedHours", if (claimAs == "days") hours else 0)
            .put("claimedPoints", if (claimAs == "points") points else 0).put("invite", inviteJson(u))
    }

    // ---- devices, nodes and connect sessions ----

    private fun registerDevice(u: User, b: JSONObject): Any {
        // Only the presence of publicKey is checked; the key is not stored, and each call makes a
        // new device id while older ones stay valid.
        if (b.optString("publicKey").isBlank()) throw Fail(400, "INVALID_PUBLIC_KEY", "设备公钥为空")
        addHardware(u, b)
        val id = "device-${++serial}"
        devices[id] = u.id
        return JSONObject().put("id", id).put("", id)
    }

    /**
     * Searches the full data, reality and fallback included, and ignores the online flag.
     */
    private fun node(id: String) = data.getJSONArray("nodes").objects().firstOrNull { it.optString("id") == id }
        ?: throw Fail(404, "NODE_NOT_FOUND", "节点不存在")

    /**
     * Strips reality and fallback from the copy and sets entryDomain to this host; lastHeartbeatAt
     * is now for online nodes, else null.
     */
    private fun nodes() = JSONArray(data.getJSONArray("nodes").objects().map { node ->
        blankId(node).apply { remove("reality"); remove("fallback") }.put("entryDomain", host)
            .put("lastHeartbeatAt", if (node.optBoolean("online")) Instant.now().toString() else JSONObject.NULL)
    })

    /**
     * An unknown hop id fails the whole list with NODE_NOT_FOUND.
     */
    private fun routes() = JSONArray(data.getJSONArray("routes").objects().map { route ->
        blankId(route).put("hops", JSONArray(route.getJSONArray("hops").strings().map { id ->
            val n = node(id)
            JSONObject().put("id", id).put("", id).put("name", n.optString("name")).put("region", n.optString("region"))
                .put("latitude", n.opt("latitude")).put("longitude", n.opt("longitude"))
        }))
    })

    private fun connect(u: User, ex: HttpExchange, b: JSONObject): Any {
        // Device ownership and an active subscription are checked before the body is read.
        checkDevice(u, ex)
        // Precedence is routeId, then entryNodeId (which also needs exitNodeId), then nodeId, then
        // the first online node.
        val hops = when {
            b.has("routeId") -> {
                val route = data.getJSONArray("routes").objects().firstOrNull { it.optString("id") == b.optString("routeId") }
                    ?: throw Fail(404, "ROUTE_NOT_FOUND", "线路不存在")
                if (!route.optBoolean("available")) throw Fail(409, "ROUTE_UNAVAILABLE", route.optString("unavailableReason"))
                route.getJSONArray("hops").strings().map(::node)
            }
            b.has("entryNodeId") -> listOf(node(b.optString("entryNodeId")), node(b.optString("exitNodeId")))
            b.has("nodeId") -> listOf(node(b.optString("nodeId")))
            else -> listOf(data.getJSONArray("nodes").objects().first { it.optBoolean("online") })
        }
        // One offline hop rejects the whole route.
        if (hops.any { !it.optBoolean("online") }) throw Fail(409, "NODE_OFFLINE", "节点暂不可用")
        val entry = hops.first()
        // The entry node must carry a reality object; without one getJSONObject throws and the
        // caller gets 400.
        val reality = entry.getJSONObject("reality")
        val id = "session-${++serial}"
        val json = JSONObject().put("sessionId", id).put("", id).put("uuid", UUID.randomUUID().toString())
            .put("nodeAuthorizeUrl", "$origin/node/authorize")
            .put("renewAfterSeconds", data.getJSONObject("session").optInt("renewAfterSeconds"))
            .put("node", JSONObject().put("server", host).put("port", entry.optInt("port"))
                .put("publicKey", reality.optString("publicKey")).put("sni", reality.optString("sni")).put("", reality.optString("sni"))
                .put("shortId", reality.optString("shortId")).put("fingerprint", reality.optString("fingerprint"))
                .put("name", entry.optString("name")).put("region", entry.optString("region")))
        // route is added only for two or more hops.
        if (hops.size > 1) json.put("route", JSONObject().put("hops", JSONArray(hops.map { JSONObject().put("name", it.optString("name")) })))
        // The fallback is copied so setting server to this host leaves the data unchanged.
        entry.optJSONObject("fallback")?.let { json.put("fallback", JSONObject(it.toString()).put("server", host)) }
        // renew writes token and expiry into this same json, so the stored session and the
        // returned body carry them both.
        sessions[id] = Session(u.id, renew(json))
        return json
    }

    /**
     * The expiry is now plus ttlSeconds; with the key missing it is 0 and the session is dead at
     * once.
     */
    private fun renew(json: JSONObject) = json.put("connectionToken", UUID.randomUUID().toString())
        .put("expiresAt", Instant.now().plusSeconds(data.getJSONObject("session").optLong("ttlSeconds")).toString())

    private fun checkDevice(u: User, ex: HttpExchange) {
        // A missing header finds no device and a device of another user does not match, both 403.
        if (devices[ex.requestHeaders.getFirst("X-Ninan-Device-Id")] != u.id) throw Fail(403, "DEVICE_NOT_REGISTERED", "设备未注册")
        if (!u.active()) throw Fail(403, "SUBSCRIPTION_INACTIVE", "订阅未生效，请先购买套餐。")
    }

    /**
     * Expired sessions stay in the map but are treated as absent here.
     */
    private fun liveSession(id: String) = sessions[id]?.takeIf { Instant.parse(it.json.optString("expiresAt")).isAfter(Instant.now()) }

    private fun sessionAction(u: User, ex: HttpExchange, id: String, action: String): Any {
        // An expired session answers 404 to every action, disconnect included, so it is never
        // removed from the map.
        val session = liveSession(id)?.takeIf { it.userId == u.id } ?: throw Fail(404, "SESSION_NOT_FOUND", "连接会话不存在或已结束")
        // disconnect skips checkDevice; heartbeat and renew require the registered device and an
        // active subscription.
        return when (action) {
            "disconnect" -> JSONObject().also { sessions.remove(id) }
            "heartbeat" -> { checkDevice(u, ex); JSONObject().put("transportHint", transportHint ?: JSONObject.NULL) }
            "renew" -> { checkDevice(u, ex); renew(session.json) }
            else -> throw Fail(404, "NOT_FOUND", "接口不存在")
        }
    }

    // The node's authorize URL: accepts the connection token of a live session.
    private fun authorizeNode(ex: HttpExchange, b: JSONObject): Any {
        // The header token and the body token must both equal a session's current token; an older
        // token stops working after renew.
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        sessions.values.firstOrNull { it.json.optString("connectionToken") == token && token == b.optString("token") }
            ?.takeIf { liveSession(it.json.optString("sessionId")) != null }
            ?: throw Fail(401, "INVALID_CONNECTION_TOKEN", "节点连接 token 无效")
        return JSONObject().put("authorized", true)
    }

    // ---- app update ----

    private fun appUpdate(slug: String): Any {
        val update = data.getJSONObject("appUpdate")
        // Only the one app described in appUpdate is known.
        if (slug != update.optString("slug")) throw Fail(404, "APP_NOT_FOUND", "应用不存在")
        return JSONObject().put("manifest", update.getJSONObject("manifest"))
    }

    /**
     * Copies through text so later puts on the result do not alter the loaded data.
     */
    private fun blankId(item: JSONObject) = JSONObject(item.toString()).put("", item.optString("id"))
    /**
     * getJSONObject throws for any element that is not an object.
     */
    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings() = (0 until length()).map { getString(it) }

    companion object {
        private const val INVITE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        private fun log(line: String) = println("[stand-in server] $line")

        /** Starts on 127.0.0.1 at the given port (0: a free one). */
        fun start(port: Int = 0): StandInServer {
            // Backlog 0 leaves the queue length to the system default.
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = StandInServer(http)
            // One context takes every path; dispatch does the routing.
            http.createContext("/") { server.handle(it) }
            http.start()
            log("listening, base URL ${server.baseUrl}")
            return server
        }

        @JvmStatic
        fun main(args: Array<String>) {
            // The first argument is the port, and a non-number fails with NumberFormatException;
            // the base URL is printed on stdout.
            println(start(args.firstOrNull()?.toInt() ?: 0).baseUrl)
        }
    }
}
