/*
 * The start command's host: it starts the app in Robolectric as Android would (the application
 * from the manifest, then MainActivity from its launcher intent through create, start and
 * resume), then plays the rest of Android and of JS for the steps in -Dsteps, in order, and
 * prints the app's log (tags UmyApp and UmyApp:). What the app sends into JS is printed by the JS
 * runtime stand-in (JsRuntime.kt).
 *
 * Steps, separated by ';':
 *   intent [action=A] key=value ...      a notification tap: the activity is paused, gets onNewIntent
 *                                        and is resumed, as Android delivers it (from_notification is a boolean)
 *   pause | resume                       the activity leaves or comes back to the foreground
 *   permission granted|denied|empty      the answer to the notification permission request
 *   installer PACKAGE|none               the package that installed the app
 *   call MODULE METHOD [ARG ...]         a @ReactMethod called as JS calls it through the bridge
 *   constants MODULE                     the constants that JS reads from a module
 *   wait MS                              time passes
 */
package com.pelvidor.app.stubs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.JsBridge
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.WritableNativeArray
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private var printedLogs = 0

    @Test
    fun run() {
        val activity = launch()
        setInstaller(null) // installed by hand (adb) until a step names an installer
        printLog()
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val words = step.split(Regex("\\s+"))
            when (words[0]) {
                "intent" -> deliver(intent(words.drop(1)))
                "pause" -> controller!!.pause()
                "resume" -> controller!!.resume()
                "permission" -> answerPermission(activity, words[1])
                "installer" -> setInstaller(words[1].takeIf { it != "none" })
                "call" -> call(words[1], words[2], words.drop(3).map(::jsValue))
                "constants" -> println("${words[1]} constants: ${constants(words[1])}")
                "wait" -> passTime(words[1].toLong())
                else -> throw IllegalArgumentException("unknown step: $step")
            }
            idle()
            printLog()
        }
    }

    private fun printLog() {
        val logs = ShadowLog.getLogs()
        logs.drop(printedLogs).filter { it.tag.startsWith("UmyApp") }.forEach { println("${it.tag} ${it.msg}") }
        printedLogs = logs.size
    }

    companion object {
        var controller: ActivityController<out Activity>? = null
        private var nextCallbackId = 1

        val app get() = RuntimeEnvironment.getApplication()

        /** MainActivity from the launcher intent, created, started and resumed, with React up. */
        fun launch(): Activity {
            // React Native draws on every frame; frames run only as host time passes (frame()).
            ShadowChoreographer.setPaused(true)
            // Each launch is a new app process on Android; here the JVM stays, and the splash
            // library keeps its state in a singleton.
            Class.forName("com.zoontek.rnbootsplash.RNBootSplashModuleImpl").getDeclaredField("mThemeResId")
                .apply { isAccessible = true }.setInt(null, -1)
            JsRuntime.calls.clear()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val activityClass = Class.forName(launcher.component!!.className).asSubclass(Activity::class.java)
            controller = Robolectric.buildActivity(activityClass, launcher).setup()
            reactContext()
            return controller!!.get()
        }

        /** The React context that the app's ReactNativeHost creates, started if need be. */
        fun reactContext(): ReactContext {
            val manager = (app as ReactApplication).reactNativeHost.reactInstanceManager
            if (!manager.hasStartedCreatingInitialContext()) manager.createReactContextInBackground()
            val end = System.currentTimeMillis() + 120_000
            while (manager.currentReactContext == null && System.currentTimeMillis() < end) {
                frame()
                Thread.sleep(10)
            }
            repeat(3) { frame() }
            return manager.currentReactContext ?: error("no React context")
        }

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))

        fun passTime(millis: Long) {
            Thread.sleep(millis)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        }

        fun intent(words: List<String>): Intent {
            val intent = Intent()
            for ((key, value) in words.map { it.split('=', limit = 2).let { kv -> kv[0] to kv[1] } }) {
                when (key) {
                    "action" -> intent.action = value
                    "from_notification" -> intent.putExtra(key, value.toBoolean())
                    else -> intent.putExtra(key, value)
                }
            }
            return intent
        }

        /** An intent reaching the running activity as Android delivers it: paused, onNewIntent, resumed. */
        fun deliver(intent: Intent) = controller!!.pause().newIntent(intent).resume()

        fun answerPermission(activity: Activity, answer: String) {
            val request = shadowOf(activity).lastRequestedPermission
            val results = when (answer) {
                "granted" -> intArrayOf(PackageManager.PERMISSION_GRANTED)
                "denied" -> intArrayOf(PackageManager.PERMISSION_DENIED)
                else -> intArrayOf()
            }
            // The result always names POST_NOTIFICATIONS, whatever the request listed; Android
            // hands back the permissions that were requested.
            val permissions = if (results.isEmpty()) arrayOf() else arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            activity.onRequestPermissionsResult(request.requestCode, permissions, results)
        }

        /**
         * Sets the initiating and the installing package to the same value; on Android the two can
         * differ.
         */
        fun setInstaller(installer: String?) =
            shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, installer, installer)

        fun jsValue(word: String): Any = word.toDoubleOrNull() ?: word.toBooleanStrictOrNull() ?: word

        /** The module's constants as JS receives them when it first reads the module. */
        fun constants(module: String): Map<String, Any?> =
            (JsBridge(reactContext().catalystInstance, module).constants as ReadableNativeMap).toHashMap()

        /**
         * Calls a @ReactMethod as the bridge does: on the native modules thread, with JS's
         * arguments, each callback (two for a promise) given an id that JsRuntime prints it under.
         * Returns once that thread is done, without running the main thread, with the number of
         * calls into JS made before.
         */
        fun callOnBridge(module: String, method: String, args: List<Any>): Int {
            val before = JsRuntime.calls.size
            val context = reactContext()
            val bridge = JsBridge(context.catalystInstance, module)
            val methodId = bridge.methodId(method)
            val jsArgs = WritableNativeArray()
            val given = args.iterator()
            val named = mutableListOf<String>()
            for (type in bridge.parameterTypes(method)) {
                val callbacks = when (type) {
                    Promise::class.java -> listOf("resolve", "reject")
                    Callback::class.java -> listOf("callback")
                    else -> emptyList()
                }
                for (name in callbacks) {
                    named += "$name = callback $nextCallbackId"
                    jsArgs.pushDouble((nextCallbackId++).toDouble())
                }
                // Arguments past the method's parameters are dropped, and too few throw
                // NoSuchElementException; React Native's bridge rejects any count mismatch
                // instead.
                if (callbacks.isEmpty()) when (val arg = given.next()) {
                    is Double -> jsArgs.pushDouble(arg)
                    is Boolean -> jsArgs.pushBoolean(arg)
                    else -> jsArgs.pushString(arg.toString())
                }
            }
            println("JS -> $module.$method${args} (${named.joinToString()})")
            val done = CountDownLatch(1)
            context.runOnNativeModulesQueueThread {
                try {
                    bridge.invoke(methodId, jsArgs)
                } finally {
                    done.countDown()
                }
            }
            done.await()
            return before
        }

        /** [callOnBridge], then the main thread runs what the call posted there; returns the calls into JS. */
        fun call(module: String, method: String, args: List<Any> = emptyList()): List<JsCall> {
            val before = callOnBridge(module, method, args)
            idle()
            return JsRuntime.calls.drop(before)
        }
    }
}
