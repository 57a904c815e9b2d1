/*
 * Shared fixtures for the tests. HostRule lets PlaybackService be bound, TestPlugin zips the test
 * plugin from resources and imports it against a MockWebServer, and routes gives a MockWebServer a
 * dispatcher driven by a map. A test wraps its compose rule in HostRule, sets up routes, and then
 * calls TestPlugin.install before driving the UI.
 */
package com.wang.ssts

import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.wang.ssts.core.Settings
import com.wang.ssts.player.PlaybackService
import com.wang.ssts.plugin.Plugins
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
            // Each test creates the service once and registers its onBind result for this exact
            // intent and component, so the activity's bind gets that binder. destroy in finally
            // tears the service down even when the test fails.
            val service = Robolectric.buildService(PlaybackService::class.java, intent).create()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.get().onBind(intent))
            try {
                base.evaluate()
            } finally {
                service.destroy()
            }
        }
    }
}

/** The test plugin of src/test/resources/testplugin, whose two sources (test-a, test-b) read a local server. */
object TestPlugin {
    /** The plugin's files as a zip, as a user would import it. */
    fun zip(): ByteArray {
        val dir = File(requireNotNull(TestPlugin::class.java.getResource("/testplugin")).toURI())
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            dir.listFiles().orEmpty().sortedBy { it.name }.forEach { f ->
                zip.putNextEntry(ZipEntry(f.name)); zip.write(f.readBytes()); zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** Points both test sources at [server] and imports the plugin the way the 插件 tab's file import does. */
    fun install(server: MockWebServer): String {
        // Both sources get the same server, stored without the trailing slash.
        val base = server.url("/").toString().removeSuffix("/")
        Settings.sourcePrefs["test-a.baseUrl"] = base
        Settings.sourcePrefs["test-b.baseUrl"] = base
        // Blocks until importZip finishes, so the plugin is installed before the caller's next
        // step.
        return runBlocking { Plugins.importZip(ByteArrayInputStream(zip()), "testplugin.zip") }
    }
}

/** Answers each request from [routes] by its path with its query ("/b/x?page=2"), else by its path alone; anything else is a 404. */
fun MockWebServer.routes(routes: Map<String, () -> MockResponse>) {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            (routes[request.path] ?: routes[request.requestUrl?.encodedPath])?.invoke() ?: MockResponse().setResponseCode(404)
    }
}
