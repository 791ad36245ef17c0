/*
 * Gives JS a fixed ENV_MODE constant through the module named EnvModule, read from the module's
 * constants rather than through a method call.
 */
package com.pelvidor.app.module

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

// 把应用的环境模式交给 JS（与 MainApplication.onCreate 输出的 ENV_MODE 相同）
class EnvModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String = "EnvModule"

    /**
     * A literal, so every build reports "prod" here whatever mode the app runs in.
     */
    override fun getConstants(): Map<String, Any> = mapOf("ENV_MODE" to "prod")
}
