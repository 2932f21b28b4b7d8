/*
 * Stand-in for the update backend (live-backend.example), which can't be reached here: an
 * in-process HTTPS server (JDK com.sun.net.httpserver) on 127.0.0.1 and a free port. It answers
 * the app-version manifest (GET /gradio_api/api/v1/app/version) from the APK file it holds (its
 * real size and SHA-256) and serves that file (GET /gradio_api/downloads/app-customer-release.apk),
 * honouring "Range: bytes=N-" / "bytes=N-M" with 206 Partial Content. The app only accepts HTTPS
 * update URLs, so the server speaks TLS with a self-signed certificate for 127.0.0.1 made at start;
 * start() makes HttpsURLConnection trust that certificate and points the app at the server through
 * the setting HEYBUDDY_LIVE_APP_VERSION_URL (a system property read by HeyBuddyBackendConfig).
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs an in-process HTTPS update server with two handlers, answerManifest and serveApk. Both
 * reread apkFile on every request, so the size and SHA-256 the manifest reports always describe
 * the bytes currently being served. start() makes a fresh key pair and hand-encodes a certificate
 * for it with the der, oid and utcTime helpers. It then wires both handlers to the server and
 * starts it. Only after that does it replace the JVM-wide default HTTPS socket factory and set the
 * property, keeping the previous factory in the instance. That replacement reaches every
 * HttpsURLConnection in the process, so each start() should be paired with stop(), which puts the
 * saved factory back. Every Range header the APK handler sees, valid or not, is appended to
 * rangeRequests for callers to check afterwards.
 */
class UpdateStandInServer private constructor(
    private val server: HttpsServer,
    private val executor: ExecutorService,
    private val previousSocketFactory: SSLSocketFactory,
    /** The APK this server publishes; its bytes are read on every request. */
    val apkFile: File,
    private val versionName: String,
    private val versionCode: Int,
    private val mandatory: Boolean
) {
    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}"
    val manifestUrl: String get() = "$baseUrl$MANIFEST_PATH"
    val apkUrl: String get() = "$baseUrl$APK_PATH"

    /** The Range headers of the APK requests received, in order. */
    val rangeRequests: MutableList<String> = CopyOnWriteArrayList()

    private fun answerManifest(exchange: HttpExchange) {
        val bytes = apkFile.readBytes()
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val body = JSONObject()
            .put("latest_version_name", versionName)
            .put("latest_version_code", versionCode)
            .put("apk_size_bytes", bytes.size.toLong())
            .put("apk_url", apkUrl)
            .put("sha256", sha256)
            .put("mandatory", mandatory)
            .put("release_notes", JSONArray(listOf("HeyBuddy v$versionName (build $versionCode)")))
            .toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun serveApk(exchange: HttpExchange) {
        val bytes = apkFile.readBytes()
        val range = exchange.requestHeaders.getFirst("Range")
        exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        if (range == null) {
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return
        }
        rangeRequests.add(range)
        val match = Regex("""bytes=(\d+)-(\d*)""").matchEntire(range.trim())
        val start = match?.groupValues?.get(1)?.toLongOrNull()
        val end = match?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(bytes.size - 1L) ?: (bytes.size - 1L)
        if (start == null || start >= bytes.size || start > end) {
            exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            exchange.sendResponseHeaders(416, -1)
            exchange.close()
            return
        }
        exchange.responseHeaders.add("Content-Range", "bytes $start-$end/${bytes.size}")
        exchange.sendResponseHeaders(206, end - start + 1)
        exchange.responseBody.use { it.write(bytes, start.toInt(), (end - start + 1).toInt()) }
    }

    /** Stops the server, clears the setting and restores the previous HTTPS trust. */
    fun stop() {
        server.stop(0)
        executor.shutdownNow()
        System.clearProperty(PROPERTY)
        HttpsURLConnection.setDefaultSSLSocketFactory(previousSocketFactory)
    }

    companion object {
        const val PROPERTY = "HEYBUDDY_LIVE_APP_VERSION_URL"
        const val MANIFEST_PATH = "/gradio_api/api/v1/app/version"
        const val APK_PATH = "/gradio_api/downloads/app-customer-release.apk"

        /**
         * Starts the server on 127.0.0.1 and a free port, publishing [apkFile] (by default a small
         * APK built here) as [versionName]/[versionCode]; sets the setting and the HTTPS trust.
         */
        fun start(
            apkFile: File = buildSampleApk(),
            versionName: String = "1.2.1",
            versionCode: Int = 19,
            mandatory: Boolean = false
        ): UpdateStandInServer {
            val tls = selfSignedTls()
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.httpsConfigurator = HttpsConfigurator(tls.first)
            val executor = Executors.newCachedThreadPool()
            server.executor = executor
            val standIn = UpdateStandInServer(
                server, executor, HttpsURLConnection.getDefaultSSLSocketFactory(),
                apkFile, versionName, versionCode, mandatory
            )
            server.createContext(MANIFEST_PATH) { exchange -> exchange.use { standIn.answerManifest(it) } }
            server.createContext(APK_PATH) { exchange -> exchange.use { standIn.serveApk(it) } }
            server.start()
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.second.socketFactory)
            System.setProperty(PROPERTY, standIn.manifestUrl)
            return standIn
        }

        /** A small APK-shaped zip (manifest entry plus 256 KiB of classes) in a temp directory. */
        fun buildSampleApk(): File {
            val file = File.createTempFile("standin-app-customer-release", ".apk")
            file.deleteOnExit()
            val classes = ByteArray(256 * 1024).also { Random(19L).nextBytes(it) }
            ZipOutputStream(file.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write("<manifest package=\"com.aistudio.heybuddy.vxqmkr\"/>".toByteArray())
                zip.putNextEntry(ZipEntry("classes.dex"))
                zip.write(classes)
                zip.closeEntry()
            }
            return file
        }

        /** Server and client TLS contexts for a fresh self-signed P-256 certificate naming 127.0.0.1. */
        private fun selfSignedTls(): Pair<SSLContext, SSLContext> {
            val keyPair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
            val algorithm = der(0x30, oid(1, 2, 840, 10045, 4, 3, 2))
            val name = der(0x30, der(0x31, der(0x30, oid(2, 5, 4, 3), der(0x0C, "127.0.0.1".toByteArray()))))
            val now = System.currentTimeMillis()
            val tbs = der(
                0x30,
                der(0xA0, der(0x02, byteArrayOf(2))),
                der(0x02, byteArrayOf(1) + (now / 1000).toBigInteger().toByteArray()),
                algorithm,
                name,
                der(0x30, utcTime(now - 86_400_000L), utcTime(now + 86_400_000L)),
                name,
                keyPair.public.encoded,
                der(0xA3, der(0x30, der(0x30, oid(2, 5, 29, 17), der(0x04, der(0x30, der(0x87, byteArrayOf(127, 0, 0, 1)))))))
            )
            val signature = Signature.getInstance("SHA256withECDSA").run {
                initSign(keyPair.private); update(tbs); sign()
            }
            val cert = CertificateFactory.getInstance("X.509").generateCertificate(
                ByteArrayInputStream(der(0x30, tbs, algorithm, der(0x03, byteArrayOf(0) + signature)))
            ) as X509Certificate
            val password = "standin".toCharArray()
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setKeyEntry("standin", keyPair.private, password, arrayOf(cert))
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, password) }.keyManagers
            val trustStore = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("standin", cert) }
            val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                .apply { init(trustStore) }.trustManagers
            return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) } to
                SSLContext.getInstance("TLS").apply { init(null, trustManagers, null) }
        }

        private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
            val body = parts.fold(ByteArray(0)) { acc, part -> acc + part }
            val length = when {
                body.size < 0x80 -> byteArrayOf(body.size.toByte())
                body.size < 0x100 -> byteArrayOf(0x81.toByte(), body.size.toByte())
                else -> byteArrayOf(0x82.toByte(), (body.size shr 8).toByte(), body.size.toByte())
            }
            return byteArrayOf(tag.toByte()) + length + body
        }

        private fun oid(vararg arcs: Int): ByteArray {
            val out = mutableListOf((arcs[0] * 40 + arcs[1]).toByte())
            for (arc in arcs.drop(2)) {
                val base128 = mutableListOf((arc and 0x7F).toByte())
                var rest = arc shr 7
                while (rest > 0) { base128.add(0, ((rest and 0x7F) or 0x80).toByte()); rest = rest shr 7 }
                out += base128
            }
            return der(0x06, out.toByteArray())
        }

        private fun utcTime(millis: Long): ByteArray {
            val format = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            return der(0x17, format.format(Date(millis)).toByteArray())
        }
    }
}
