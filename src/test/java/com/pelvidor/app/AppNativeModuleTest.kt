package com.pelvidor.app

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.pelvidor.app.stubs.AppHost
import com.pelvidor.app.stubs.JsCall
import com.pelvidor.app.stubs.JsRuntime
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppNativeModuleTest {
    /** The arguments of the one callback that JS got from the call. */
    private fun callback(calls: List<JsCall>): List<Any?> = calls.single { it.target.startsWith("callback") }.args

    @Test
    fun getDeviceInfoResolvesTheSdkLevel() {
        // Robolectric's configured SDK level, so the expected text follows whatever level the test
        // runs under.
        assertEquals(listOf("Android Device - SDK Level: ${Build.VERSION.SDK_INT}"),
            callback(AppHost.call("AppNativeModule", "getDeviceInfo")))
    }

    @Test
    fun setDeviceNameCallsBackWithTheName() {
        assertEquals(listOf("Device name set to: Pixel 9"),
            callback(AppHost.call("AppNativeModule", "setDeviceName", listOf("Pixel 9"))))
    }

    @Test
    fun setNightModeResolvesOnlyAfterTheMainThreadAppliedIt() {
        // callOnBridge returns the size of JsRuntime.calls before the call, so dropping that many
        // leaves only this call's traffic.
        val before = AppHost.callOnBridge("AppNativeModule", "setNightMode", listOf(AppCompatDelegate.MODE_NIGHT_YES.toDouble()))
        assertEquals(emptyList<JsCall>(), JsRuntime.calls.drop(before).filter { it.target.startsWith("callback") })
        // Still the unset default, so the mode change itself was posted to the main thread and not
        // applied on the bridge thread.
        assertEquals(AppCompatDelegate.MODE_NIGHT_UNSPECIFIED, AppCompatDelegate.getDefaultNightMode())

        AppHost.idle()
        // The answer carries one null argument, which the recorded array reads back as [null].
        assertEquals(listOf(null), callback(JsRuntime.calls.drop(before)))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun getInstallChannelRejectsAFailedLookupAndResolvesTheInstallerOrUnknown() {
        // With the app's own package removed, the installer lookup fails, and the failure reaches
        // JS as a single map with code ERROR.
        shadowOf(AppHost.app.packageManager).removePackage(AppHost.app.packageName)
        val error = callback(AppHost.call("AppNativeModule", "getInstallChannel")).single() as Map<*, *>
        assertEquals("ERROR", error["code"])
        assertEquals("获取安装渠道失败", error["message"])

        AppHost.setInstaller("com.android.vending")
        assertEquals(listOf("com.android.vending"), callback(AppHost.call("AppNativeModule", "getInstallChannel")))

        // A null installer is answered with the string "unknown", not with null.
        AppHost.setInstaller(null)
        assertEquals(listOf("unknown"), callback(AppHost.call("AppNativeModule", "getInstallChannel")))
    }
}
