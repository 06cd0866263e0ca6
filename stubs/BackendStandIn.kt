// Stand-in for the app's backend as Heartbeat and SignUpManager call it: POST /heartbeat records
// each run report; POST /register/google registers a user with the name and email read from the
// Google ID token it is sent (a JWT whose middle segment is base64url JSON).
package stubs

import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class BackendStandIn : StandIn {
    data class Heartbeat(val device: String, val ok: Boolean, val message: String, val at: Long)
    data class Registration(val name: String, val email: String, val mobile: String, val device: String)

    private val beats = CopyOnWriteArrayList<Heartbeat>()
    private val registered = CopyOnWriteArrayList<Registration>()
    val heartbeats: List<Heartbeat> get() = beats.toList()
    val registrations: List<Registration> get() = registered.toList()

    fun reset() { beats.clear(); registered.clear() }

    override fun handle(request: Request): Response {
        if (request.method != "POST") return reply(405, "Method not allowed.")
        val body = request.json() ?: return reply(400, "Invalid JSON body.")
        return when (request.path) {
            "/heartbeat" -> {
                beats += Heartbeat(body.optString("device"), body.optBoolean("ok"), body.optString("message"), body.optLong("at"))
                jsonReply(JSONObject().put("ok", true))
            }
            "/register/google" -> register(body)
            else -> reply(404, "Not found.")
        }
    }

    private fun register(body: JSONObject): Response {
        val token = body.optString("id_token").trim()
        if (token.isEmpty()) return reply(400, "Missing Google sign-in token.")
        val claims = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]), Charsets.UTF_8))
        }.getOrNull()
        val email = claims?.optString("email").orEmpty()
        if (claims == null || email.isBlank()) return reply(400, "Invalid Google sign-in token.")
        val name = claims.optString("name")
        registered += Registration(name, email, body.optString("mobile"), body.optString("device"))
        return jsonReply(JSONObject().put("ok", true).put("name", name).put("email", email))
    }

    private fun reply(status: Int, error: String) =
        jsonReply(JSONObject().put("ok", false).put("error", error), status)
}
