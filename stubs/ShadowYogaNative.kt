/*
 * Stand-in for Yoga, React Native's native layout engine, which can't run on a JVM: each node or
 * config it creates gets its own non-zero handle (the Java side checks that allocation worked);
 * its other native calls do nothing, so no layout is computed.
 */
package com.pelvidor.app.stubs

import com.facebook.yoga.YogaNative
import java.util.concurrent.atomic.AtomicLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(YogaNative::class)
class ShadowYogaNative {
    companion object {
        private val handles = AtomicLong()

        /**
         * Handles only count up from 1; Yoga's own calls return native pointers.
         */
        @JvmStatic @Implementation fun jni_YGConfigNewJNI() = handles.incrementAndGet()
        @JvmStatic @Implementation fun jni_YGNodeNewJNI() = handles.incrementAndGet()
        @JvmStatic @Implementation fun jni_YGNodeNewWithConfigJNI(config: Long) = handles.incrementAndGet()
        @JvmStatic @Implementation fun jni_YGNodeCloneJNI(node: Long) = handles.incrementAndGet()
    }
}
