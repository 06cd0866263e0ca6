// Stand-in for the remote prompt-config server as PromptConfig calls it (GET /config): serves the
// file prompt-config.json from the folder named by the system property standin.dir ("stubs").
package stubs

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class PromptConfigStandIn : StandIn {
    private val count = AtomicInteger()
    val fetches: Int get() = count.get()

    fun reset() = count.set(0)

    override fun handle(request: Request): Response {
        if (request.method != "GET" || request.path != "/config") {
            return jsonReply(JSONObject().put("error", "Not found."), 404)
        }
        count.incrementAndGet()
        val file = File(System.getProperty("standin.dir", "stubs"), "prompt-config.json")
        if (!file.isFile) return jsonReply(JSONObject().put("error", "No prompt config."), 404)
        return bytesReply(file.readBytes(), "application/json; charset=utf-8")
    }
}
