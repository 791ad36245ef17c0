/*
 * Stand-in for React Native's native JavaScript runtime (Hermes and the C++ bridge, which can't
 * run on a JVM). Native libraries load as no-ops, so the real ReactInstanceManager and
 * CatalystInstanceImpl run; each call that the app makes into JS (a JS module's function, or a
 * callback that JS handed to a native module) lands here, is recorded and printed.
 */
package com.pelvidor.app.stubs

import android.content.Context
import com.facebook.react.bridge.CatalystInstanceImpl
import com.facebook.react.bridge.NativeArray
import com.facebook.react.bridge.ReadableNativeArray
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.jni.HybridData
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.NativeLoaderToSoLoaderDelegate
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** One call into JS: `RCTDeviceEventEmitter.emit`, or `callback 3` for callback id 3. */
data class JsCall(val target: String, val args: List<Any?>) {
    override fun toString() = "JS <- $target$args"
}

object JsRuntime {
    val calls = CopyOnWriteArrayList<JsCall>()

    fun record(target: String, arguments: NativeArray) {
        val call = JsCall(target, (arguments as ReadableNativeArray).toArrayList())
        calls += call
        println(call)
    }
}

@Implements(CatalystInstanceImpl::class)
class ShadowCatalystInstanceImpl {
    @Implementation protected fun jniCallJSFunction(module: String, method: String, arguments: NativeArray) =
        JsRuntime.record("$module.$method", arguments)

    @Implementation protected fun jniCallJSCallback(callbackId: Int, arguments: NativeArray) =
        JsRuntime.record("callback $callbackId", arguments)
}

/** Hermes for the new architecture: its runtime factory gets a native half that holds nothing. */
@Implements(HermesInstance::class)
class ShadowHermesInstance {
    companion object {
        @JvmStatic @Implementation protected fun initHybrid(config: Any?, allocInOldGenBeforeTTI: Boolean) = HybridData()
    }
}

/**
 * SoLoader finds no native library directory on the JVM; in test mode loading is a no-op, for
 * SoLoader's callers and (as SoLoader.init sets it up) for NativeLoader's.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic @Implementation fun init(context: Context, mapping: ExternalSoMapping?) = init(context, false)

        /**
         * Both init overloads ignore their second argument and look for no library directory,
         * unlike SoLoader's own init.
         */
        @JvmStatic @Implementation fun init(context: Context, nativeExopackage: Boolean) {
            SoLoader.setInTestMode()
            NativeLoader.initIfUninitialized(NativeLoaderToSoLoaderDelegate())
        }
    }
}
