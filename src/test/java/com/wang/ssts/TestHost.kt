package com.wang.ssts

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.wang.ssts.player.PlaybackService
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * What the device does for the app and Robolectric leaves to the test: a bindService to
 * PlaybackService reaches a created service, as MainActivity's MediaController expects.
 * Put it outside the compose rule, so it is in place before MainActivity starts.
 */
class HostRule : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<SstsApp>()
            val component = ComponentName(app, PlaybackService::class.java)
            val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
            val service = Robolectric.buildService(PlaybackService::class.java, intent).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
            base.evaluate()
        }
    }
}
