package com.pelrolio.anticensor

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import com.pelrolio.anticensor.data.AntiCensorRepository
import com.pelrolio.anticensor.data.DeviceKeyStore
import com.pelrolio.anticensor.standin.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * The stand-in backend with the app pointed at it, and MainViewModel as MainActivity's factory creates it. Users are
 * made through the app's own calls: the register form of the view model, or the data layer for someone on another
 * device.
 */
internal class StandInApp {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val server = StandInServer.start()
    private val store = ViewModelStore()
    val vm: MainViewModel

    init {
        app.getSharedPreferences("ninan_api_endpoint", Context.MODE_PRIVATE).edit()
            .putString("backend_base_url", server.baseUrl).commit()
        vm = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[MainViewModel::class.java]
        waitFor { !vm.uiState.isCheckingUpdate && !vm.uiState.isBusy }
    }

    val state get() = vm.uiState

    /** Clears the view model, as the activity's end does, and stops the server. */
    fun stop() {
        store.clear()
        server.stop()
    }

    fun waitFor(condition: () -> Boolean) {
        repeat(1_000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("not reached, busy=${state.isBusy} status=${state.statusMessage} error=${state.errorMessage}")
    }

    /** Runs one busy action of the view model to its end. */
    fun act(action: MainViewModel.() -> Unit) {
        vm.action()
        waitFor { !state.isBusy }
    }

    fun fillRegisterForm(name: String) {
        vm.updateRegisterEmail("$name@example.com")
        act { sendRegisterCode() }
        vm.updateRegisterUsername(name)
        vm.updateRegisterNickname(name)
        vm.updateRegisterCode(server.lastVerificationCode!!)
        vm.updateRegisterPassword("password1")
    }

    fun register(name: String) {
        fillRegisterForm(name)
        act { registerAccount() }
        waitFor { state.antiCensorToken != null }
    }

    fun login(name: String) {
        vm.updateUsername(name)
        vm.updatePassword("password1")
        act { loginWithPassword() }
        waitFor { state.antiCensorToken != null }
    }

    /** Someone who signed up on another device; seenHere: they have also used this device. Returns their invite code. */
    fun otherDeviceUser(name: String, seenHere: Boolean = false): String = runBlocking {
        val repository = AntiCensorRepository()
        repository.sendVerificationCode("$name@example.com")
        val session = repository.register(name, name, "$name@example.com", "password1", server.lastVerificationCode!!)
        if (seenHere) repository.reportHardwareSighting(session.token, DeviceKeyStore(app).hardwareHash())
        repository.getInvite(session.token).code
    }
}
