/*
 * Stand-in for React Native's native maps and arrays (C++ values behind JNI, which can't run on
 * a JVM): Robolectric shadows that keep the values in Java collections, so that the real
 * ReadableNativeMap and ReadableNativeArray read back what was put in.
 */
package com.pelvidor.app.stubs

import com.facebook.react.bridge.NativeArray
import com.facebook.react.bridge.NativeMap
import com.facebook.react.bridge.ReadableNativeArray
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

/**
 * Any value that is not null, a Boolean, a Number, a String or a ReadableNativeMap reports as
 * Array, so a Long from putLong reads as Number.
 */
private fun typeOf(value: Any?): ReadableType = when (value) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is ReadableNativeMap -> ReadableType.Map
    else -> ReadableType.Array
}

@Implements(NativeMap::class)
open class ShadowNativeMap {
    /**
     * Entries stay in a Java map in insertion order, so keys read back in the order they were
     * first put.
     */
    val values = LinkedHashMap<String, Any?>()

    @Implementation override fun toString() = values.toString()
}

@Implements(ReadableNativeMap::class)
open class ShadowReadableNativeMap : ShadowNativeMap() {
    @Implementation protected fun importKeys(): Array<String> = values.keys.toTypedArray()
    @Implementation protected fun importValues(): Array<Any?> = values.values.toTypedArray()
    @Implementation protected fun importTypes(): Array<Any?> = values.values.map(::typeOf).toTypedArray()
}

@Implements(WritableNativeMap::class)
class ShadowWritableNativeMap : ShadowReadableNativeMap() {
    @Implementation fun putBoolean(key: String, value: Boolean) { values[key] = value }
    @Implementation fun putDouble(key: String, value: Double) { values[key] = value }
    @Implementation fun putInt(key: String, value: Int) { values[key] = value.toDouble() }
    @Implementation fun putLong(key: String, value: Long) { values[key] = value }
    @Implementation fun putNull(key: String) { values[key] = null }
    @Implementation fun putString(key: String, value: String?) { values[key] = value }
    @Implementation protected fun putNativeMap(key: String, value: ReadableNativeMap?) { values[key] = value }
    @Implementation protected fun putNativeArray(key: String, value: ReadableNativeArray?) { values[key] = value }
    @Implementation protected fun mergeNativeMap(map: ReadableNativeMap) {
        // Copies the other map's entries by reference, overwriting keys already present.
        values.putAll(Shadow.extract<ShadowNativeMap>(map).values)
    }
}

@Implements(NativeArray::class)
open class ShadowNativeArray {
    val values = ArrayList<Any?>()

    @Implementation override fun toString() = values.toString()
}

@Implements(ReadableNativeArray::class)
open class ShadowReadableNativeArray : ShadowNativeArray() {
    @Implementation protected fun importArray(): Array<Any?> = values.toTypedArray()
    @Implementation protected fun importTypeArray(): Array<Any?> = values.map(::typeOf).toTypedArray()
}

@Implements(WritableNativeArray::class)
class ShadowWritableNativeArray : ShadowReadableNativeArray() {
    @Implementation fun pushNull() { values += null }
    @Implementation fun pushBoolean(value: Boolean) { values += value }
    @Implementation fun pushDouble(value: Double) { values += value }
    @Implementation fun pushInt(value: Int) { values += value.toDouble() }
    @Implementation fun pushLong(value: Long) { values += value }
    @Implementation fun pushString(value: String?) { values += value }
    @Implementation protected fun pushNativeArray(value: ReadableNativeArray?) { values += value }
    @Implementation protected fun pushNativeMap(value: ReadableNativeMap?) { values += value }
}
