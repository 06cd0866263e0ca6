// Stand-in for the Gemini API (v1beta generateContent) as GeminiImageClient and CaptionAI call it.
// No model can be had here, so it makes its answers from the request itself: image requests get a
// plain PNG in the prompt's brand colours at the asked aspect ratio and size; caption requests get
// a caption built from the occasion, subject and clinic the prompt names, in the asked language.
package stubs

import java.awt.Color
import java.awt.GradientPaint
import java.awt.MultipleGradientPaint
import java.awt.RadialGradientPaint
import java.awt.geom.Point2D
import java.awt.image.BufferedImage
import java.awt.image.RescaleOp
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Random
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class GeminiStandIn : StandIn {
    /** One generateContent call; [aspect] and [size] are blank when not asked. */
    data class Call(
        val model: String, val prompt: String, val hasImage: Boolean, val aspect: String, val size: String,
        val deviceId: String,
    )

    private val log = CopyOnWriteArrayList<Call>()
    val calls: List<Call> get() = log.toList()

    fun reset() = log.clear()

    override fun handle(request: Request): Response {
        val model = request.path.removePrefix("/v1beta/models/").removeSuffix(":generateContent")
        if (request.method != "POST" || !request.path.startsWith("/v1beta/models/") ||
            !request.path.endsWith(":generateContent") || model.isBlank() || '/' in model
        ) return googleError(404, "NOT_FOUND", "Requested entity was not found.")
        val body = request.json() ?: return googleError(400, "INVALID_ARGUMENT", "Invalid JSON payload received.")
        val parts = body.optJSONArray("contents")?.optJSONObject(0)?.optJSONArray("parts") ?: JSONArray()
        val objects = (0 until parts.length()).mapNotNull { parts.optJSONObject(it) }
        val prompt = objects.joinToString("\n") { it.optString("text") }.trim()
        if (prompt.isEmpty()) return googleError(400, "INVALID_ARGUMENT", "contents.parts must have a text part.")
        val config = body.optJSONObject("generationConfig") ?: JSONObject()
        val modalities = config.optJSONArray("responseModalities") ?: JSONArray()
        val wantsImage = (0 until modalities.length()).any { modalities.optString(it).equals("IMAGE", true) }
        val imageConfig = config.optJSONObject("imageConfig") ?: JSONObject()
        val aspect = imageConfig.optString("aspectRatio")
        val size = imageConfig.optString("imageSize")
        log += Call(
            model, prompt, objects.any { it.has("inline_data") || it.has("inlineData") }, aspect, size,
            request.header("X-Device-Id"),
        )
        val part = if (wantsImage) {
            val (width, height) = dimensions(aspect, size)
                ?: return googleError(400, "INVALID_ARGUMENT", "Unsupported aspectRatio or imageSize: '$aspect' '$size'.")
            JSONObject().put("inlineData", JSONObject().put("mimeType", "image/png")
                .put("data", Base64.getEncoder().encodeToString(png(prompt, width, height))))
        } else {
            JSONObject().put("text", caption(prompt))
        }
        val content = JSONObject().put("role", "model").put("parts", JSONArray().put(part))
        return jsonReply(JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", content))))
    }

    // ---- images ----

    /** Pixel size from "W:H" and "1K"/"2K"/"4K" (the long side), defaults 1:1 and 1K. */
    private fun dimensions(aspect: String, size: String): Pair<Int, Int>? {
        val ratio = aspect.ifBlank { "1:1" }.split(':').mapNotNull { it.trim().toIntOrNull()?.takeIf { n -> n > 0 } }
        val long = when (size.ifBlank { "1K" }.uppercase()) { "1K" -> 1024; "2K" -> 2048; "4K" -> 4096; else -> return null }
        if (ratio.size != 2) return null
        val (w, h) = ratio
        return if (w >= h) long to (long.toDouble() * h / w).roundToInt() else (long.toDouble() * w / h).roundToInt() to long
    }

    /**
     * A soft gradient from a light to a dark shade of the brand's primary colour, with a few
     * glowing circles in the accent colour and white; layout seeded by the prompt. The result is
     * kept clearly varied and of middling brightness.
     */
    private fun png(prompt: String, width: Int, height: Int): ByteArray {
        val colours = Regex("""primary (#[0-9A-Fa-f]{6}) with an (#[0-9A-Fa-f]{6}) accent""").find(prompt)
            ?.groupValues?.drop(1)?.map { Color.decode(it) }
        val primary = colours?.get(0) ?: Color.getHSBColor((prompt.hashCode() and 0xffff) / 65536f, 0.55f, 0.75f)
        val accent = colours?.get(1) ?: Color.getHSBColor((prompt.reversed().hashCode() and 0xffff) / 65536f, 0.7f, 0.95f)
        val random = Random(prompt.hashCode().toLong())
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        val angle = random.nextDouble() * 2 * Math.PI
        val cx = width / 2f
        val cy = height / 2f
        val dx = (cos(angle) * width / 2).toFloat()
        val dy = (sin(angle) * height / 2).toFloat()
        g.paint = GradientPaint(cx - dx, cy - dy, mix(primary, Color.WHITE, 0.55), cx + dx, cy + dy, mix(primary, Color.BLACK, 0.35))
        g.fillRect(0, 0, width, height)
        repeat(3 + random.nextInt(3)) { i ->
            val tint = if (i % 2 == 0) accent else Color.WHITE
            val radius = (0.15f + random.nextFloat() * 0.3f) * maxOf(width, height)
            val centre = Point2D.Float(random.nextFloat() * width, random.nextFloat() * height)
            g.paint = RadialGradientPaint(
                centre, radius, floatArrayOf(0f, 1f),
                arrayOf(Color(tint.red, tint.green, tint.blue, 150), Color(tint.red, tint.green, tint.blue, 0)),
                MultipleGradientPaint.CycleMethod.NO_CYCLE,
            )
            g.fillRect(0, 0, width, height)
        }
        g.dispose()
        // Keep the mean brightness well inside what the app's QA accepts.
        val mean = meanLuma(image)
        if (mean > 190) RescaleOp(170f / mean.toFloat(), 0f, null).filter(image, image)
        if (mean < 70) RescaleOp(1f, (90 - mean).toFloat(), null).filter(image, image)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun mix(a: Color, b: Color, t: Double) = Color(
        (a.red + (b.red - a.red) * t).roundToInt(),
        (a.green + (b.green - a.green) * t).roundToInt(),
        (a.blue + (b.blue - a.blue) * t).roundToInt(),
    )

    /** Mean Rec. 601 luma over a 32x32 grid, as the app's QA samples it. */
    private fun meanLuma(image: BufferedImage): Double = (0 until 32 * 32).map { i ->
        val c = Color(image.getRGB((i % 32 * 2 + 1) * image.width / 64, (i / 32 * 2 + 1) * image.height / 64))
        0.299 * c.red + 0.587 * c.green + 0.114 * c.blue
    }.average()

    // ---- captions ----

    /** A caption about the prompt's occasion and subject for its clinic, in the asked language. */
    private fun caption(prompt: String): String {
        fun line(label: String) = Regex("""(?m)^$label: (.+)$""").find(prompt)?.groupValues?.get(1)?.trim()
        val occasion = line("Occasion") ?: prompt.lineSequence().first().take(80)
        val subject = line("Subject")
        val clinic = line("Clinic") ?: "our clinic"
        val contact = listOfNotNull(line("Phone"), line("Address"))
        val topic = subject?.takeIf { occasion.lowercase() in it.lowercase() }
            ?: listOfNotNull(occasion, subject).joinToString(" — ")
        val pick = Math.floorMod(topic.hashCode(), 3)
        val text = when {
            "Devanagari" in prompt -> listOf(
                "🌿 $topic के अवसर पर अपने और अपने परिवार के स्वास्थ्य का ध्यान रखें।",
                "💡 सुझाव: " + listOf("नियमित जाँच कराएँ।", "भरपूर पानी पिएँ और पूरी नींद लें।", "रोज़ थोड़ा टहलें।")[pick],
                "📞 सलाह के लिए $clinic आएँ" + contact.joinToString("") { " | $it" } + "। स्वस्थ रहें! 🙏",
            )
            "Hinglish" in prompt -> listOf(
                "🌿 Aaj $topic hai — apni aur apne parivaar ki sehat ka khayal rakhein!",
                "💡 Tip: " + listOf("Regular check-up zaroor karwayein.", "Paani zyada piyein aur neend poori lein.", "Roz thoda walk karein.")[pick],
                "📞 Salah ke liye $clinic aayein" + contact.joinToString("") { " | $it" } + ". Swasth rahiye! 🙏",
            )
            else -> listOf(
                "🌿 Today we mark $topic — a good moment to look after your health and your family's.",
                "💡 Tip: " + listOf("Book a regular check-up.", "Drink enough water and sleep well.", "Take a short walk every day.")[pick],
                "📞 Visit $clinic for advice" + contact.joinToString("") { " | $it" } + ". Stay healthy! 🙏",
            )
        }
        return (text + hashtags(occasion, subject.orEmpty(), clinic)).joinToString("\n")
    }

    /** 5 to 8 hashtags: the occasion whole, the topic's longer words, the clinic, then general ones. */
    private fun hashtags(occasion: String, subject: String, clinic: String): String {
        fun words(text: String) = text.split(Regex("""[^\p{L}\p{N}\p{M}]+""")).filter { it.isNotEmpty() }
        fun tag(text: String) = words(text).joinToString("") { w -> w.replaceFirstChar { it.uppercase() } }
        val topicWords = words("$occasion $subject").filter { it.length > 3 }.map(::tag)
        val tags = (listOf(tag(occasion)) + topicWords + tag(clinic) + listOf("HealthTips", "StayHealthy", "Wellness", "HealthyLiving"))
            .filter { it.isNotEmpty() }.distinctBy { it.lowercase() }.take(8)
        return tags.joinToString(" ") { "#$it" }
    }

    private fun googleError(code: Int, status: String, message: String) =
        jsonReply(JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("status", status)), code)
}
