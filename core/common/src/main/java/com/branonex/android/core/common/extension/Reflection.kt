/*
 * Reads a method result or property value from any object by name through Kotlin reflection; a
 * null receiver, no member with that name, or any thrown error yields null.
 */
package com.branonex.android.core.common.extension

import kotlin.reflect.full.memberFunctions
import kotlin.reflect.full.memberProperties

fun <T> Any?.safeMethodValueByReflection(methodName: String, vararg args: Any): T? {
    if (this == null) return null
    return try {
        // Only the first member function with this name is taken, so overloads are not chosen by
        // the given args.
        val reflectedMethod = this::class.memberFunctions.firstOrNull { it.name == methodName }
        reflectedMethod?.run { call(this@safeMethodValueByReflection, *args) as? T }
    } catch (e: Throwable) {
        null
    }
}

fun <T> Any?.safePropertyValueByReflection(propertyName: String): T? {
    if (this == null) return null
    return try {
        val reflectedProperty = this::class.memberProperties.firstOrNull { it.name == propertyName }
        reflectedProperty?.run { getter.call(this@safePropertyValueByReflection) as? T }
    } catch (e: Throwable) {
        null
    }
}
