// Stand-in for the game engine's player, which is not part of this project: it only holds the
// world app's current activity, as the engine does.
package com.unity3d.player

import android.app.Activity

object UnityPlayer {
    /**
     * Reading this before it is set throws here; Unity's static field is null instead.
     */
    lateinit var currentActivity: Activity
}
