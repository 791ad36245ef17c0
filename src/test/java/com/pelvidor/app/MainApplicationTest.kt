/*
 * Checks MainApplication's startup. It looks for the ENV_MODE log line, then the app's and
 * libraries' native modules in the running React instance, then the JS bundle chosen by
 * HotUpdater. It also checks that reactHost is built once and that EnvModule's constants reach JS.
 */
package com.pelvidor.app

import com.hotupdater.HotUpdater
import com.pelvidor.app.stubs.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun startsReactWithTheAppsPackagesAndHotUpdatersBundle() {
        assertTrue(ShadowLog.getLogsForTag("UmyApp").any { it.msg == "ENV_MODE=prod" })
        val catalyst = AppHost.reactContext().catalystInstance
        assertTrue(catalyst.nativeModules.map { it.name }
            .containsAll(listOf("AppNativeModule", "EnvModule", "RNBootSplash", "HotUpdater")))
        // The expected value is whatever HotUpdater itself returns for this app, so the test holds
        // for any bundle path HotUpdater picks.
        assertEquals(HotUpdater.getJSBundleFile(AppHost.app), catalyst.sourceURL)
    }

    @Test
    fun newArchitectureHostIsBuiltOnceFromTheSameHost() {
        val app = AppHost.app as MainApplication
        // Two reads giving the same object show that the getter caches the host instead of
        // building a new one on each access.
        assertSame(app.reactHost, app.reactHost)
    }

    @Test
    fun envModuleGivesJsTheEnvMode() {
        assertEquals(mapOf("ENV_MODE" to "prod"), AppHost.constants("EnvModule"))
    }
}
