/*
 * Exercises MainViewModel's paid purchase flows through a StandInApp, which starts StandInServer,
 * signs up a fresh user "mona" through the register form before each test and stops everything
 * afterwards. Calls that go to the server run through s.act, which returns only once isBusy
 * clears; guards that refuse locally are called directly and checked at once. An order turns paid
 * only after the test marks the user paid on the server, and then a watcher poll or an explicit
 * check has to pick it up.
 */
package com.pelrolio.anticensor

import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Buying plans, recharging points and checking orders on the stand-in backend, which keeps orders pending. */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    private lateinit var s: StandInApp
    /**
     * Both are getters, so each read sees the current view model and its latest uiState rather
     * than a snapshot taken earlier.
     */
    private val vm get() = s.vm
    private val state get() = s.vm.uiState

    @Before
    fun start() {
        // A new StandInApp per test keeps server data and view model state from carrying across
        // tests.
        s = StandInApp()
        s.register("mona")
    }

    @After
    fun stop() = s.stop()

    /** The payment page the app opened last. */
    private fun openedPage() = shadowOf(s.app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.data

    /** Lets the payment watcher make its next poll (every 4 s) and come back. */
    private fun poll() {
        // Advancing the looper clock by 4 s makes the watcher's delayed poll fire; the idle rounds
        // that follow, about 0.5 s in all, let the server's reply come back to the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    }

    @Test
    fun buyPlanByOrderStaysUnpaidUntilServerConfirms() {
        vm.updatePlanPurchaseMethod("points")
        vm.purchasePlan("plan-month")
        // The newly registered user has 0 points, so paying with points is refused before any
        // order exists.
        assertEquals("积分不足，需要 300 积分。", state.errorMessage)

        vm.updatePlanPurchaseMethod("alipay")
        // With a payment channel an order is created instead of spending points, and its payUrl is
        // opened in a view intent.
        s.act { purchasePlan("plan-month") }
        val order = state.latestRechargeOrder!!
        assertEquals("anti_censor_plan", order.orderType)
        assertEquals(Uri.parse(order.payUrl), openedPage())
        // The watcher's poll and the check both leave the pending order unpaid.
        poll()
        assertTrue(state.isPaymentWatching)
        assertEquals(false, state.status?.isActive)
        s.act { checkLatestRechargeOrder() }
        assertEquals("订单尚未支付", state.statusMessage)
        assertEquals("pending", state.latestRechargeOrder?.status)
        assertEquals(false, state.status?.isActive)

        // Only the server's word makes it paid: the watcher's next poll picks it up.
        s.server.setUser("mona", paid = true)
        poll()
        // The watcher stops once it has seen the order paid, so the test waits for that before
        // checking status.
        s.waitFor { !state.isPaymentWatching }
        assertEquals("paid", state.latestRechargeOrder?.status)
        assertEquals(true, state.status?.isActive)
        assertEquals("支付成功，套餐已生效。", state.statusMessage)
    }

    @Test
    fun rechargeOrderOpensPaymentAndChecksOnCallback() {
        // An order for 100 points is created through the wxpay channel.
        vm.updateRechargePointsInput("100")
        vm.updateRechargeChannel("wxpay")
        s.act { createRechargeOrder(s.app) }
        val order = state.latestRechargeOrder!!
        assertEquals(100, order.points)
        assertEquals("wxpay", order.channel)
        val page = Uri.parse(order.payUrl)
        assertEquals(page, openedPage())
        // Reopening the payment starts the same URL again.
        vm.openLatestRechargePayment(s.app)
        assertEquals(page, openedPage())

        // The purchase callback only asks the server, which still says unpaid.
        vm.handleIntent(Intent(Intent.ACTION_VIEW, Uri.parse("exampleanticensor://purchase/callback")))
        s.waitFor { state.statusMessage == "订单尚未支付" }
        assertEquals("pending", state.latestRechargeOrder?.status)
        // Points stay at 0 while the order is pending.
        assertEquals(0, state.user?.points)

        s.server.setUser("mona", paid = true)
        s.act { checkLatestRechargeOrder() }
        // Once the server reports paid, a check credits the 100 points and stops the watcher.
        assertEquals("充值成功。", state.statusMessage)
        assertEquals(100, state.user?.points)
        assertFalse(state.isPaymentWatching)
    }

    @Test
    fun manualOrderCheck() {
        // A blank order number is refused before any request.
        vm.checkManualOrder()
        assertEquals("请输入订单号。", state.errorMessage)
        // The surrounding spaces are part of the input; an unknown number is only expected to
        // produce some error.
        vm.updateManualOrderNoInput(" SI-NONE ")
        s.act { checkManualOrder() }
        assertNotNull(state.errorMessage)

        s.act { createRechargeOrder(s.app) }
        // Checking a real but unpaid order by its outTradeNo gives the unpaid status and leaves
        // points unchanged.
        vm.updateManualOrderNoInput(state.latestRechargeOrder!!.outTradeNo)
        s.act { checkManualOrder() }
        assertEquals("订单尚未支付", state.statusMessage)
        assertEquals(0, state.user?.points)
    }

    @Test
    fun purchaseGuardsRefuseBeforeAskingServer() {
        // Each guard below is called without act and checked at once, since none of them should
        // reach the server; 0 days falls outside the 1 to 365 range.
        vm.updatePurchaseDaysInput("0")
        vm.purchaseDays()
        assertEquals("购买天数需在 1 到 365 天之间。", state.errorMessage)
        vm.updateRechargePointsInput("0")
        vm.createRechargeOrder(s.app)
        assertEquals("请输入正确的充值积分数量。", state.errorMessage)
        // An id that matches no loaded plan is refused.
        vm.purchasePlan("plan-none")
        assertEquals("套餐不存在，请刷新后重试。", state.errorMessage)
    }
}
