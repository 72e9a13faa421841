package com.pelrolio.anticensor

import com.pelrolio.anticensor.model.GeoSource
import com.pelrolio.anticensor.model.InviteClaimAs
import com.pelrolio.anticensor.model.ProxyMode
import com.pelrolio.anticensor.model.TrafficMode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Register with an invite, the dashboard, connection choices and invites, on the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private lateinit var s: StandInApp
    private val vm get() = s.vm
    private val state get() = s.vm.uiState

    @Before
    fun start() {
        s = StandInApp()
    }

    @After
    fun stop() = s.stop()

    @Test
    fun registerChecksTypedInviteCodeAndBindsIt() {
        val code = s.otherDeviceUser("erin")
        s.fillRegisterForm("frank")
        vm.updateRegisterInviteCode("ZZZZ-ZZZZ")
        s.waitFor { state.registerInviteError != null }
        vm.updateRegisterInviteCode(code.lowercase())
        assertNull(state.registerInviteError)
        s.act { registerAccount() }
        s.waitFor { state.invite != null }
        assertEquals("erin", state.invite?.inviterNickname)
        assertFalse(state.showSameDeviceInviteDialog)
        assertEquals("", state.registerInviteCode)
    }

    @Test
    fun sameDeviceInviteNeedsConfirmationAtRegister() {
        val code = s.otherDeviceUser("carol", seenHere = true)
        s.fillRegisterForm("dave")
        vm.updateRegisterInviteCode(code)
        s.waitFor { state.showSameDeviceInviteDialog }
        vm.dismissSameDeviceInvite()
        assertFalse(state.showSameDeviceInviteDialog)
        assertEquals("", state.registerInviteCode)

        vm.updateRegisterInviteCode(code)
        s.waitFor { state.showSameDeviceInviteDialog }
        // Submitting checks again: no account is made until the user confirms.
        s.act { registerAccount() }
        assertTrue(state.showSameDeviceInviteDialog)
        assertNull(state.antiCensorToken)
        vm.confirmSameDeviceInvite()
        s.waitFor { state.antiCensorToken != null && state.invite != null }
        assertEquals("carol", state.invite?.inviterNickname)
    }

    @Test
    fun dashboardAfterLoginAndRefreshes() {
        s.register("gina")
        assertEquals("gina", state.user?.username)
        assertEquals(false, state.status?.isActive)
        assertEquals(2, state.plans.size)
        assertEquals(3, state.nodes.size)
        assertEquals(2, state.routes.size)
        assertEquals(10, state.purchaseSettings.pointsPerDay)
        s.waitFor { state.clientGeo?.source == GeoSource.BACKEND }
        assertEquals("上海", state.clientGeo?.city)

        s.server.setUser("gina", points = 50)
        s.act { refreshDashboard() }
        assertEquals(50, state.user?.points)
        assertEquals("已刷新。", state.statusMessage)
        s.server.setUser("gina", active = true)
        s.act { refreshConfig() }
        assertEquals(true, state.status?.isActive)
        assertEquals("已刷新订阅和可用节点", state.diagnostics.lastAction)
    }

    @Test
    fun connectionChoicesChangeState() {
        s.register("hugo")
        vm.setProxyMode(ProxyMode.MULTI_HOP)
        vm.setTrafficMode(TrafficMode.GLOBAL)
        vm.selectNode("node-jp")
        assertEquals(ProxyMode.MULTI_HOP, state.proxyMode)
        assertEquals(TrafficMode.GLOBAL, state.trafficMode)
        assertEquals("node-jp", state.selectedNodeId)

        vm.selectEntryNode("node-hk")
        vm.selectExitNode("node-jp")
        vm.selectRoute("route-hk-jp")
        assertEquals("route-hk-jp", state.selectedRouteId)
        assertNull(state.multiHopEntryNodeId)
        // An unavailable route is refused and the choice stays.
        vm.selectRoute("route-hk-us")
        assertEquals("route-hk-jp", state.selectedRouteId)
        assertNotNull(state.errorMessage)
        // A manual pick drops the route; entry and exit never hold the same node.
        vm.selectEntryNode("node-jp")
        vm.selectExitNode("node-jp")
        assertNull(state.selectedRouteId)
        assertNull(state.multiHopEntryNodeId)
        assertEquals("node-jp", state.multiHopExitNodeId)
    }

    @Test
    fun inviteShowsCopiesAndBinds() {
        val code = s.otherDeviceUser("ivan")
        s.register("judy")
        vm.refreshInvite()
        s.waitFor { state.invite != null }
        assertEquals(8, state.invite!!.code.length)
        vm.onInviteCodeCopied()
        assertEquals("邀请码已复制。", state.statusMessage)

        vm.updateInviteBindInput(state.invite!!.code)
        s.act { bindInviteCode() }
        assertEquals("不能绑定自己的邀请码", state.inviteBindError)
        vm.updateInviteBindInput(code)
        s.act { bindInviteCode() }
        assertEquals("ivan", state.invite?.inviterNickname)
        assertEquals("已绑定邀请人。", state.statusMessage)
        assertNull(state.inviteBindError)
    }

    @Test
    fun inviteRewardClaimedOnlyWhenPending() {
        val code = s.otherDeviceUser("kate")
        s.register("liam")
        s.waitFor { state.invite != null }
        vm.claimInvite(InviteClaimAs.DAYS)
        assertEquals("没有可领取的返利。", state.errorMessage)

        // Liam, invited by Kate, buys 30 days with points: Kate gets a pending reward.
        vm.updateInviteBindInput(code)
        s.act { bindInviteCode() }
        s.server.setUser("liam", points = 300)
        s.act { refreshDashboard() }
        vm.updatePurchaseDaysInput("30")
        s.act { purchaseDays() }
        assertEquals(true, state.status?.isActive)
        assertEquals(0, state.user?.points)

        vm.logout()
        s.login("kate")
        s.waitFor { (state.invite?.pendingHours ?: 0) > 0 }
        s.act { claimInvite(InviteClaimAs.POINTS) }
        assertEquals("已领取 60 积分", state.statusMessage)
        assertEquals(60, state.user?.points)
        assertEquals(0, state.invite?.pendingHours)
    }
}
