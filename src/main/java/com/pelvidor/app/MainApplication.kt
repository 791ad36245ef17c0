/*
 * Configures the app's React Native host with the autolinked packages plus AppReactPackage and
 * EnvPackage. Hermes is on, while the new architecture and developer support are off, and
 * HotUpdater chooses where the JS bundle is read from. reactHost is derived from that same
 * reactNativeHost each time it is read. onCreate loads native libraries through SoLoader with the
 * merged-library mapping.
 */
package com.pelvidor.app

import android.app.Application
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.hotupdater.HotUpdater
import com.pelvidor.app.module.EnvPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): MutableList<ReactPackage> =
            PackageList(this).packages.apply {
              // Packages that cannot be autolinked yet can be added manually here
              add(AppReactPackage())
              // These are appended after the autolinked list, so they are registered in addition
              // to every autolinked package.
              add(EnvPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, no dev server is contacted and the bundle comes from
        // getJSBundleFile.
        override fun getUseDeveloperSupport(): Boolean = false // 生产环境禁用开发服务器

        override val isNewArchEnabled: Boolean = false

        override val isHermesEnabled: Boolean = true

          // Returning null leaves React Native to load its default bundled asset instead of a file
          // path.
          override fun getJSBundleFile(): String? { // 注意声明为可空类型
              return HotUpdater.getJSBundleFile(applicationContext)
          }
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // 输出环境模式到日志
    Log.i("UmyApp", "ENV_MODE=prod")
    // This runs after super.onCreate and before any React instance needs native libraries.
    SoLoader.init(this, OpenSourceMergedSoMapping)
  }
}
