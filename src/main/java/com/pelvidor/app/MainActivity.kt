/*
 * Hosts the React Native root component "Umy", shows a boot splash at creation and asks for
 * notification permission on Android 13+. Notification taps arrive either as the current intent
 * seen in onResume or through onNewIntent, and both paths go through handleNotificationIntent.
 * That method skips an intent object it has already handled. For intents flagged
 * from_notification, it also drops a repeat of the same notification_data within 2000 ms. Each
 * accepted tap becomes a "FirebaseNotificationOpened" event emitted to JavaScript, but only if a
 * React context exists at that moment; otherwise the tap is just logged.
 */
package com.pelvidor.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.Arguments
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.zoontek.rnbootsplash.RNBootSplash

class MainActivity : ReactActivity() {
    
    // 用于防止重复触发
    private var lastNotificationTimestamp = 0L
    /**
     * Null data is stored as the empty string so it compares against (notificationData ?: "").
     * Because the timestamp starts at 0, the first tap is never treated as a repeat.
     */
    private var lastNotificationData = ""
    /** The intent last handled; getIntent returns it again on later resumes, and it is not sent twice. */
    private var handledIntent: Intent? = null

    companion object {
        /**
         * onRequestPermissionsResult matches this code to pick out the result of the request made
         * here.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1001
        private const val TAG = "UmyApp:"
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "Umy"

    /**
     * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
     * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

    /**
     * Override RN Bootsplash (MUST be first)
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        RNBootSplash.init(this, R.style.BootTheme)
        // Passing null instead of savedInstanceState means the superclass restores no saved state
        // when the activity is recreated.
        super.onCreate(null)
        
        // 请求通知权限
        requestNotificationPermission()
    }

    /**
     * 在应用从通知启动或重新启动时调用
     * 这是处理通知点击的关键方法
     */
    override fun onResume() {
        // onResume runs after onNewIntent, so a notification tap on a running activity reaches
        // handleNotificationIntent twice; it skips the intent it has already handled.
        super.onResume()
        
        Log.i(TAG, "onResume")
        
        // 检查当前 Intent 是否来自通知
        // getIntent keeps its extras across resumes, so the same notification intent is seen again
        // on every later resume, and skipped there.
        handleNotificationIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        
        // Replacing the activity's intent before handling it means the onResume that follows sees
        // this same object, which handleNotificationIntent then skips by identity.
        Log.i(TAG, "onNewIntent: ${intent.action}")
        
        // 更新当前 Intent
        setIntent(intent)
        
        // 处理来自通知的 Intent
        handleNotificationIntent(intent)
    }

    /**
     * 处理来自通知的 Intent
     */
    private fun handleNotificationIntent(intent: Intent) {
        // This is an identity check, not equality. A new Intent with identical extras passes it,
        // and only the 2000 ms data check below catches such repeats, for from_notification
        // intents alone.
        if (intent === handledIntent) return
        handledIntent = intent
        // 检查是否来自通知
        val fromNotification = intent.getBooleanExtra("from_notification", false)
        
        if (fromNotification) {
            Log.d(TAG, "App opened from notification")
            Log.d(TAG, "Intent action: ${intent.action}")
            Log.d(TAG, "Intent extras: ${intent.extras?.keySet()?.joinToString()}")
            
            val notificationData = intent.getStringExtra("notification_data")
            Log.d(TAG, "Notification data: $notificationData")
            
            // 检查是否为重复的点击事件
            val currentTimestamp = System.currentTimeMillis()
            // Example: taps with notification_data "x" at t=10000 and t=11500 ms; the second is
            // skipped (1500 < 2000), while one at t=12500 would pass. Only accepted taps move the
            // timestamp forward.
            if ((notificationData ?: "") == lastNotificationData && 
                (currentTimestamp - lastNotificationTimestamp) < 2000) {
                Log.d(TAG, "跳过重复的通知事件")
                return
            }
            
            // 记录这次通知事件
            lastNotificationTimestamp = currentTimestamp
            lastNotificationData = notificationData ?: ""
            
            // 提取通知数据
            val notificationType = intent.getStringExtra("type")
            // These values are only logged; triggerFirebaseNotificationEvent reads the extras
            // again from the intent.
            val orderId = intent.getStringExtra("order_id")
            val messageId = intent.getStringExtra("message_id")
            
            Log.d(TAG, "Notification clicked - Type: $notificationType, OrderId: $orderId, MessageId: $messageId")
            
            // 手动触发 Firebase 通知打开事件
            triggerFirebaseNotificationEvent(intent)
            // Returning here means an intent that is from_notification and also carries the
            // NOTIFICATION_CLICKED action is emitted only once.
            return
        }
        
        // 也处理其他可能的通知Intent
        if (intent.action == "com.pelvidor.app.NOTIFICATION_CLICKED") {
            Log.d(TAG, "收到通知点击Intent: ${intent.action}")
            Log.d(TAG, "Intent extras: ${intent.extras?.keySet()?.joinToString()}")
            
            val notificationData = intent.getStringExtra("notification_data")
            val notificationType = intent.getStringExtra("type")
            val messageId = intent.getStringExtra("message_id")
            
            Log.d(TAG, "NotificationModule通知点击 - Type: $notificationType, MessageId: $messageId, Data: $notificationData")
            
            // 手动触发 Firebase 通知打开事件
            triggerFirebaseNotificationEvent(intent)
        }
    }

    /**
     * 手动触发 Firebase 通知打开事件
     */
    private fun triggerFirebaseNotificationEvent(intent: Intent) {
        // The outer catch covers looking up the React context, and the inner one covers building
        // and emitting the event. No exception from here reaches onResume or onNewIntent.
        try {
            // 获取 React Native 上下文
            Log.d(TAG, "触发Firebase通知事件")
            // If the React context has not been created yet, for example when the tap itself
            // launches the app, this is null and the event is dropped, not queued.
            val reactContext = reactInstanceManager?.currentReactContext
            
            if (reactContext != null) {
                try {
                    // 创建事件数据
                    val eventData = Arguments.createMap().apply {
                        // 从 Intent 中提取通知数据
                        putString("type", intent.getStringExtra("type") ?: "unknown")
                        
                        // orderId and messageId are put even when the extras are absent, so
                        // JavaScript sees explicit nulls. type, data, title and body fall back to
                        // defaults instead.
                        putString("orderId", intent.getStringExtra("order_id"))
                        
                        putString("messageId", intent.getStringExtra("message_id"))
                        
                        // 获取完整的通知数据
                        val notificationData = intent.getStringExtra("notification_data")
                        // notification_data is passed through as a string, never parsed; if it is
                        // missing, the string "{}" is sent.
                        if (notificationData != null) {
                            putString("data", notificationData)
                        } else {
                            putString("data", "{}")
                        }
                        
                        // 添加标题和内容
                        putString("title", intent.getStringExtra("title") ?: "新消息")
                        // The timestamp put next is the time of emitting, not of the notification,
                        // stored as a double in epoch milliseconds.
                        putString("body", intent.getStringExtra("body") ?: "")
                        
                        // 添加时间戳
                        putDouble("timestamp", System.currentTimeMillis().toDouble())
                    }
                    
                    // 发送事件到 React Native
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                        .emit("FirebaseNotificationOpened", eventData)
                    
                    Log.d(TAG, "Firebase通知事件已发送到React Native")
                } catch (e: Exception) {
                    Log.e(TAG, "发送Firebase通知事件失败", e)
                }
            } else {
                Log.w(TAG, "React Native上下文未初始化，无法发送事件")
            }
        } catch (e: Exception) {
            Log.e(TAG, "触发Firebase通知事件失败", e)
        }
    }
    
    /**
     * 请求通知权限（Android 13+）
     */
    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); nothing is asked
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Log.d(TAG, "Requesting POST_NOTIFICATIONS permission")
                // The answer arrives later in onRequestPermissionsResult. Because this runs from
                // onCreate, the request is repeated on each creation while the permission is not
                // granted.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                )
            } else {
                Log.d(TAG, "POST_NOTIFICATIONS permission already granted")
            }
        } else {
            Log.d(TAG, "Android version < 13, no need to request POST_NOTIFICATIONS permission")
        }
    }
    
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            // Only the first entry is read because a single permission is requested. An empty
            // array, as for a cancelled request, counts as denied, and either outcome is only
            // logged.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "POST_NOTIFICATIONS permission granted")
            } else {
                Log.w(TAG, "POST_NOTIFICATIONS permission denied")
            }
        }
    }
}
