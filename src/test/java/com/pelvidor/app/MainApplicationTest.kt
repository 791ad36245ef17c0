package com.pelvidor.app

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.ReactContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun startsReactWithTheAppsPackages() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val manager = app.reactNativeHost.reactInstanceManager
        manager.createReactContextInBackground()
        var ctx: ReactContext? = null
        val end = System.currentTimeMillis() + 60000
        while (ctx == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); ctx = manager.currentReactContext
        }
        println(ctx)
        println(ctx!!.catalystInstance.nativeModules.map { it.name })
        ShadowLog.getLogsForTag("UmyApp").forEach { println(it.msg) }
    }
}
