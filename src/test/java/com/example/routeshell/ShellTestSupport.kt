/*
 * Shared test fixtures. They build app config and route JSON, and sign route envelopes with one
 * Ed25519 key pair made per test process. They also start mock HTTP and HTTPS servers, wire a
 * RouteRepository from a config string, and start a ShellActivity under Robolectric and wait for
 * its route probes. The view extensions reach into the activity's layer stack by child index, and
 * events() reads the lines DiagnosticsReporter logs, so tests can assert on screen state and
 * events.
 */
package com.example.routeshell

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.widget.TextView
import com.example.routeshell.core.config.AppConfigParser
import com.example.routeshell.core.config.HostPolicy
import com.example.routeshell.core.routing.DnsTxtConfigResolver
import com.example.routeshell.core.routing.LastKnownGoodStore
import com.example.routeshell.core.routing.RouteConfigFetcher
import com.example.routeshell.core.routing.RouteConfigValidator
import com.example.routeshell.core.routing.RouteRepository
import com.example.routeshell.core.routing.TinkEd25519SignatureVerifier
import com.example.routeshell.core.web.ShellActivity
import com.google.crypto.tink.subtle.Ed25519Sign
import java.io.File
import java.security.KeyStore
import java.util.Base64
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** A ShellActivity whose config a test sets. */
class TestShellActivity : ShellActivity() {
    override fun provideAppConfigJson(): String = config

    companion object {
        /**
         * The value is shared by every instance, so a test must set it before the activity is
         * built, and it carries over into later tests.
         */
        var config = ""
    }
}

/**
 * The health URL is the base URL, so a probe and a page load hit the same server. Values are
 * pasted into the JSON unescaped.
 */
fun route(id: String, url: String, priority: Int = 10, weight: Int = 0, enabled: Boolean = true) =
    """{"id":"$id","baseUrl":"$url","healthUrl":"$url","priority":$priority,"weight":$weight,"enabled":$enabled}"""

/** App "app" on localhost, cleartext allowed, key k1 trusted; extra adds fields. */
fun testConfig(routes: String, extra: String = "") = """{"appId":"app","packageName":"com.samplebrand.app",
    "displayName":"Test","allowLegacyCleartext":true,"allowedWebHosts":["localhost"],"embeddedRoutes":[$routes],
    "routePublicKeys":{"k1":"${Signer.publicKey}"}$extra}"""

/**
 * The key pair lives for the whole test process, so the public key that testConfig trusts under k1
 * matches every envelope signed here.
 */
object Signer {
    private val keyPair = Ed25519Sign.KeyPair.newKeyPair()
    val publicKey: String = b64(keyPair.publicKey)

    fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    fun envelope(
        version: Int,
        routes: String,
        appId: String = "app",
        expiresAt: String = "2999-01-01T00:00:00Z",
        keyId: String = "k1",
        extra: String = "",
        signedPayload: String? = null,
    ): String {
        val payload = """{"appId":"$appId","version":$version,"issuedAt":"2026-01-01T00:00:00Z",
            "expiresAt":"$expiresAt","routes":[$routes]$extra}"""
        // The payload is carried base64url-encoded without padding. Passing signedPayload signs
        // different bytes from the ones carried, giving an envelope whose signature does not
        // match.
        val signature = b64(Ed25519Sign(keyPair.privateKey).sign((signedPayload ?: payload).toByteArray()))
        return """{"payload":"${b64(payload.toByteArray())}","keyId":"$keyId","signature":"$signature"}"""
    }
}

/** Answers every request with the same status and body. */
fun server(code: Int = 200, body: String = "") = MockWebServer().apply {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(code).setBody(body)
    }
}

/** An HTTPS server whose certificate the default trust store (so every OkHttpClient) trusts. */
fun httpsServer() = MockWebServer().apply { useHttps(Tls.certificates.sslSocketFactory(), false) }

private object Tls {
    /**
     * Built once, lazily. It writes the self-signed localhost certificate into a temporary PKCS12
     * file and points the JVM's default trust store properties at it. That only takes effect if it
     * runs before the default SSL context is first created.
     */
    val certificates: HandshakeCertificates by lazy {
        val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val file = File.createTempFile("trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("mock", held.certificate)
            file.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        HandshakeCertificates.Builder().heldCertificate(held).build()
    }
}

/** RouteRepository joined as ShellActivity joins it. */
fun repository(context: Context, configJson: String): RouteRepository {
    val config = AppConfigParser.parse(configJson)
    val client = OkHttpClient()
    val validator = RouteConfigValidator(
        config, HostPolicy(config.allowedWebHosts, config.allowLegacyCleartext), TinkEd25519SignatureVerifier()
    )
    return RouteRepository(
        config, validator, RouteConfigFetcher(client), DnsTxtConfigResolver(client), LastKnownGoodStore(context, config.appId)
    )
}

/**
 * Polls the condition for up to 15 seconds, running queued main-looper work and sleeping 5 ms
 * between checks so IO-dispatcher work can finish. On timeout, check throws IllegalStateException.
 */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Starts the activity and waits until its probes end in a loaded route or the failure view. */
fun <T : ShellActivity> startShell(type: Class<T>): ActivityController<T> {
    val controller = Robolectric.buildActivity(type).setup()
    // Either a loaded URL or a visible failure layer means the probes have ended. By this point
    // setup() has already run create, start and resume.
    idleUntil { controller.get().webView.url != null || controller.get().failureLayer.visibility == View.VISIBLE }
    return controller
}

// setupUi's layers, in the order it adds them: WebView, failure view, progress, splash.
val ShellActivity.layers get() = webView.parent as ViewGroup
val ShellActivity.failureLayer get() = layers.getChildAt(1) as ViewGroup
val ShellActivity.failureMessage get() = (failureLayer.getChildAt(0) as TextView).text.toString()
val ShellActivity.progressBar: View get() = layers.getChildAt(2)
val ShellActivity.splashImage: View get() = layers.getChildAt(3)

/**
 * Messages look like "page_loaded {routeId=primary}", because event() logs the name followed by
 * the fields map.
 */
fun events(): List<String> = ShadowLog.getLogsForTag("DiagnosticsReporter").map { it.msg }

/**
 * A fixed GET request with a gesture and no headers, which is enough for the WebViewClient
 * callbacks that take a WebResourceRequest.
 */
fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
