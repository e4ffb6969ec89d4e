/*
 * Looks up a string resource by its name in the app's own package at run time.
 */
package com.renratia.utils

import android.content.Context

object ResourceUtil {
    fun getResourceString(context: Context, name: String): String {
        // An unknown name gives identifier 0, and getString then throws
        // Resources.NotFoundException.
        return context.getString(context.resources.getIdentifier(name, "string", context.applicationInfo.packageName))
    }
}
