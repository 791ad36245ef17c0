/*
 * Exposes a React Native bridge module whose methods answer JavaScript through a promise or a
 * callback. It reports the SDK level, echoes back a given name, switches the app-wide night mode
 * and looks up which package installed the app. Each method settles its promise or callback once.
 * setNightMode moves to the main thread when it is called from another thread, and
 * getInstallChannel picks the install-source API by SDK level.
 */
package com.pelvidor.app

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppNativeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName(): String {
        // JavaScript looks up this module by the string returned here.
        return "AppNativeModule"
    }

    // 示例方法：获取设备信息
    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        try {
            promise.resolve("Android Device - SDK Level: ${Build.VERSION.SDK_INT}")
        } catch (e: Exception) {
            promise.reject("ERROR", e)
        }
    }

    // 示例方法：设置设备名称
    @ReactMethod
    fun setDeviceName(name: String, callback: Callback) {
        // 这里可以添加设置设备名称的逻辑
        callback.invoke("Device name set to: $name")
    }

    // 示例方法：设置夜间模式
    @ReactMethod
    fun setNightMode(mode: Int, promise: Promise) {
        // If the call is not on the main looper's thread, the mode change and the promise
        // resolution are posted there together, so the promise only settles after the mode is set.
        val runInMain = Looper.getMainLooper().thread == Thread.currentThread()
        if (runInMain) {
            AppCompatDelegate.setDefaultNightMode(mode)
            promise.resolve(null)
        } else {
            Handler(Looper.getMainLooper()).post {
                AppCompatDelegate.setDefaultNightMode(mode)
                promise.resolve(null)
            }
        }
    }

    // 获取安装渠道：读取安装来源包名
    @ReactMethod
    fun getInstallChannel(promise: Promise) {
        try {
            val pm = reactApplicationContext.packageManager
            val pkg = reactApplicationContext.packageName
            // API 30 (R) and above use getInstallSourceInfo; older levels fall back to the
            // deprecated getInstallerPackageName.
            val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                pm.getInstallSourceInfo(pkg).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                pm.getInstallerPackageName(pkg)
            }
            // When no installer is recorded the name is null, and JavaScript receives "unknown"
            // instead.
            promise.resolve(installer ?: "unknown")
        } catch (e: Exception) {
            promise.reject("ERROR", "获取安装渠道失败", e)
        }
    }
}
