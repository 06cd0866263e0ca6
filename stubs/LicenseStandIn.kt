// Stand-in for the licence server as LicenseManager calls it (GET ?code=...&device=...). It
// refuses every code: each check is answered {"valid": false}.
package stubs

import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class LicenseStandIn : StandIn {
    data class Check(val code: String, val device: String)

    private val log = CopyOnWriteArrayList<Check>()
    val checks: List<Check> get() = log.toList()
    val codes: List<String> get() = log.map { it.code }

    fun reset() = log.clear()

    override fun handle(request: Request): Response {
        if (request.method != "GET") return jsonReply(JSONObject().put("error", "Method not allowed."), 405)
        log += Check(request.query["code"].orEmpty(), request.query["device"].orEmpty())
        return jsonReply(JSONObject().put("valid", false))
    }
}
