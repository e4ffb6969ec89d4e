/*
 * Engine-hosted activity of the world app: it loads the platform configuration when created and
 * rebroadcasts every activity result as an OnActivityResultEvent, so code outside the activity can
 * react to it.
 */
package com.renratia.life.world

import android.content.Intent
import android.os.Bundle
import com.renratia.TocaConfiguration
import com.renratia.events.Events
import com.unity3d.player.UnityPlayerActivity
import org.greenrobot.eventbus.EventBus

/**
 * The world app's activity: the engine's activity, which hands activity results (such as the
 * redeem screen's) to WorldNativeBridge over EventBus.
 */
class WorldActivity : UnityPlayerActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // WorldNativeBridge.register() reads the configured platform.
        TocaConfiguration.init(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Posted after super, so the engine's own handling runs first; only the request and result
        // codes travel, and the result Intent is dropped.
        EventBus.getDefault().post(Events.OnActivityResultEvent(requestCode, resultCode))
    }
}
