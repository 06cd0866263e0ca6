// Starts the stand-ins for the outside servers the app calls: one HTTPS server on 127.0.0.1:443
// that sends each request to the stand-in for its Host header. The names reach it through the
// hosts file stubs/hosts (-Djdk.net.hosts.file); its certificate comes from the PKCS12 keystore
// named by the system property standin.keystore (password standin.password, default "changeit").
package stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object StandIns {
    val graph = GraphStandIn()
    val gemini = GeminiStandIn()
    val license = LicenseStandIn()
    val prompts = PromptConfigStandIn()
    val backend = BackendStandIn()

    private val hosts: Map<String, StandIn> = mapOf(
        "graph.facebook.com" to graph,
        "generativelanguage.googleapis.com" to gemini,
        "license-server.example" to license,
        "prompts.example" to prompts,
        "backend.example" to backend,
    )

    private var server: HttpsServer? = null

    /** Starts the server once; later calls do nothing. */
    @Synchronized
    fun start() {
        if (server != null) return
        System.setProperty("java.awt.headless", "true")
        val path = System.getProperty("standin.keystore") ?: error("System property standin.keystore is not set.")
        val password = System.getProperty("standin.password", "changeit").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { File(path).inputStream().use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        // The JDK sets up its TLS groups once per JVM, from the providers present then: do it now,
        // before Robolectric puts Conscrypt first (the JDK's TLS can't use Conscrypt's EC parameters).
        tls.createSSLEngine()
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.executor = Executors.newCachedThreadPool { Thread(it, "stand-in").apply { isDaemon = true } }
        https.createContext("/") { exchange ->
            try {
                val response = try {
                    val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
                    hosts[host]?.handle(Request(exchange))
                        ?: jsonReply(JSONObject().put("error", "No stand-in for host '$host'."), 404)
                } catch (e: Exception) {
                    jsonReply(JSONObject().put("error", "Stand-in failed: $e"), 500)
                }
                exchange.responseHeaders.set("Content-Type", response.contentType)
                exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
                exchange.responseBody.write(response.body)
            } finally {
                exchange.close()
            }
        }
        https.start()
        server = https
    }

    /** Clears everything the stand-ins recorded. */
    fun reset() {
        graph.reset()
        gemini.reset()
        license.reset()
        prompts.reset()
        backend.reset()
    }
}
