/*
 * Holds the app's store platform, read once from the "platform" string resource; init must run
 * before anything reads platform, because the lateinit property throws until set.
 */
package com.renratia

import android.content.Context
import com.renratia.utils.ResourceUtil

object TocaConfiguration {
    enum class Platform { GooglePlay, Kindle, Other }

    // No licence key ships with this source.
    const val GOOGLE_PLAY_LICENSE_KEY = ""

    lateinit var platform: Platform

    /**
     * Reads the "platform" string resource on the first call; later calls keep the value.
     */
    fun init(context: Context) {
        if (!::platform.isInitialized) {
            // valueOf throws IllegalArgumentException if the resource text is not exactly one of
            // the enum names.
            platform = Platform.valueOf(ResourceUtil.getResourceString(context, "platform"))
        }
    }
}
