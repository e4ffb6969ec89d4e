/*
 * Puts an activity into sticky immersive mode: status and navigation bars are hidden, and content
 * is laid out as if they were absent, so it does not shift when a swipe briefly shows them.
 */
package com.renratia.utils

import android.app.Activity
import android.view.View

object ViewUtil {
    fun enableImmersive(activity: Activity) {
        activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
}
