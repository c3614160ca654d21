/*
 * Decides whether a Gradle project is an Android module, either by finding the Android Gradle
 * plugin's BaseExtension or by checking four Android plugin IDs.
 */
package com.branonex.android.tooling.gradle.utils

import com.android.build.gradle.BaseExtension
import org.gradle.api.Project

const val ANDROID_APPLICATION = "com.android.application"
const val ANDROID_LIBRARY = "com.android.library"
const val ANDROID_DYNAMIC_FEATURE = "com.android.dynamic-feature"
const val ANDROID_TEST_LIBRARY = "com.android.test"

fun Project.isAndroidProject(): Boolean {
    return androidExtension != null
            || pluginManager.hasPlugin(ANDROID_APPLICATION)
            || pluginManager.hasPlugin(ANDROID_LIBRARY)
            || pluginManager.hasPlugin(ANDROID_DYNAMIC_FEATURE)
            || pluginManager.hasPlugin(ANDROID_TEST_LIBRARY)
}

/**
 * Null when no BaseExtension is registered, so isAndroidProject then relies on plugin IDs.
 */
val Project.androidExtension
    get() = extensions.findByType(BaseExtension::class.java)
