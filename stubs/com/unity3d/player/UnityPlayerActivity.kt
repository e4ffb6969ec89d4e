// Stand-in for the game engine's activity, which is not part of this project: like the engine's,
// its onCreate makes it UnityPlayer.currentActivity.
package com.unity3d.player

import android.app.Activity
import android.os.Bundle

open class UnityPlayerActivity : Activity() {
    /**
     * Unlike Unity's, creates no player view and forwards no other lifecycle calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UnityPlayer.currentActivity = this
    }
}
