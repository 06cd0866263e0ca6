// Stand-in for the Facebook/Instagram Graph API v21.0 as FacebookPoster, InstagramPoster and
// EngagementClient call it: page photo, video and feed posts, comments, Instagram media
// containers and their publishing, object reads with fields, a page's posts in a time window, and
// the public image URLs of uploaded photos. Every count it reports comes from what was done here.
package stubs

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps all pages, posts, photos, comments, videos, containers and Instagram media in memory
 * behind one lock, and handle routes each request by method and path segments to a write or a read
 * under that lock. Each new post gets an Activity record; react, share, click, view and photo
 * fetches feed it, and post reads turn it into counts.
 */
class GraphStandIn : StandIn {
    data class Post(
        val id: String, val pageId: String, val message: String, val photoIds: List<String>,
        val published: Boolean, val createdTime: Instant, val videoId: String? = null,
    )
    class Photo(
        val id: String, val pageId: String, val caption: String, val published: Boolean,
        val bytes: ByteArray, val width: Int, val height: Int,
    )
    data class Comment(val id: String, val postId: String, val message: String)
    data class Video(val id: String, val pageId: String, val description: String, val size: Int)
    data class IgMedia(val id: String, val igUserId: String, val caption: String, val photoId: String)
    private data class Container(val id: String, val igUserId: String, val caption: String, val photoId: String)

    /** What happened to a post after it was made: the inputs of its counts. */
    private class Activity {
        var reactions = 0; var shares = 0; var clicks = 0; var impressions = 0
        val viewers = mutableSetOf<String>()
    }

    private val lock = Any()
    private val ids = AtomicLong(1_000_000)
    private val pages = mutableSetOf<String>()
    private val postList = mutableListOf<Post>()
    private val photoMap = linkedMapOf<String, Photo>()
    private val commentList = mutableListOf<Comment>()
    private val videoMap = linkedMapOf<String, Video>()
    private val containers = mutableMapOf<String, Container>()
    private val igList = mutableListOf<IgMedia>()
    private val activity = mutableMapOf<String, Activity>()

    val posts: List<Post> get() = synchronized(lock) { postList.toList() }
    val photos: List<Photo> get() = synchronized(lock) { photoMap.values.toList() }
    val comments: List<Comment> get() = synchronized(lock) { commentList.toList() }
    val videos: List<Video> get() = synchronized(lock) { videoMap.values.toList() }
    val igMedia: List<IgMedia> get() = synchronized(lock) { igList.toList() }

    fun react(postId: String, n: Int = 1) = touch(postId) { reactions += n }
    fun share(postId: String, n: Int = 1) = touch(postId) { shares += n }
    fun click(postId: String, n: Int = 1) = touch(postId) { clicks += n }
    /** [n] impressions of [postId] by [viewer]; reach counts distinct viewers. */
    fun view(postId: String, n: Int = 1, viewer: String = "viewer") =
        touch(postId) { impressions += n; viewers += "named:$viewer" }

    fun reset() = synchronized(lock) {
        listOf(pages, postList, photoMap.keys, commentList, videoMap.keys, containers.keys, igList, activity.keys)
            .forEach { it.clear() }
    }

    private fun touch(postId: String, change: Activity.() -> Unit) = synchronized(lock) {
        activity[postId]?.change() ?: throw IllegalArgumentException("No post $postId")
    }

    private fun photoUrl(id: String) = "https://graph.facebook.com/v21.0/_standin/photo/$id.png"

    override fun handle(request: Request): Response {
        if (request.path.startsWith("/v21.0/_standin/photo/")) return servePhoto(request)
        val segments = request.path.trim('/').split('/')
        if (segments.firstOrNull() != "v21.0" || segments.size !in 2..3) return unknownPath(request.path)
        // Any non-blank access_token passes here, while the real Graph API checks the token itself
        // and rejects an invalid or expired one with an OAuth error.
        if (request.param("access_token").isNullOrBlank()) {
            return graphError("An access token is required to request this resource.", "OAuthException", 104)
        }
        val id = segments[1]
        val edge = segments.getOrNull(2)
        return synchronized(lock) {
            when {
                request.method == "GET" && edge == null -> read(id, request)
                request.method == "GET" && edge == "posts" -> pagePosts(id, request)
                request.method != "POST" || edge == null -> unknownPath("/$id/${edge.orEmpty()}")
                edge == "photos" -> uploadPhoto(id, request)
                edge == "videos" -> uploadVideo(id, request)
                edge == "feed" -> feedPost(id, request)
                edge == "comments" -> comment(id, request)
                edge == "media" -> igContainer(id, request)
                edge == "media_publish" -> igPublish(id, request)
                else -> unknownPath("/$id/$edge")
            }
        }
    }

    // ---- writes ----

    private fun uploadPhoto(pageId: String, request: Request): Response {
        val source = request.file("source") ?: return graphError("(#324) Requires upload file", "OAuthException", 324)
        // Only PNG uploads are read here, with the size taken from the IHDR chunk; Facebook also
        // takes other image formats such as JPEG, which this stub refuses with error 324.
        val (width, height) = pngSize(source.bytes) ?: return graphError("(#324) Invalid image file", "OAuthException", 324)
        val caption = request.param("caption").orEmpty()
        val published = request.param("published")?.toBooleanStrictOrNull() ?: true
        val photo = Photo(newId(), pageId, caption, published, source.bytes, width, height)
        pages += pageId
        photoMap[photo.id] = photo
        val reply = JSONObject().put("id", photo.id)
        if (published) reply.put("post_id", newPost(pageId, caption, listOf(photo.id)).id)
        return jsonReply(reply)
    }

    private fun uploadVideo(pageId: String, request: Request): Response {
        val source = request.file("source") ?: return graphError("(#353) Missing video file", "OAuthException", 353)
        val video = Video(newId(), pageId, request.param("description").orEmpty(), source.bytes.size)
        pages += pageId
        videoMap[video.id] = video
        newPost(pageId, video.description, emptyList(), videoId = video.id)
        return jsonReply(JSONObject().put("id", video.id))
    }

    private fun feedPost(pageId: String, request: Request): Response {
        val photoIds = mutableListOf<String>()
        while (true) {
            val raw = request.param("attached_media[${photoIds.size}]") ?: break
            val fbid = runCatching { JSONObject(raw).getString("media_fbid") }.getOrNull()
            if (fbid == null || photoMap[fbid]?.pageId != pageId) {
                return graphError("(#100) param attached_media[${photoIds.size}] has invalid media_fbid", "OAuthException", 100)
            }
            photoIds += fbid
        }
        val message = request.param("message").orEmpty()
        if (message.isBlank() && photoIds.isEmpty()) {
            return graphError("(#100) Posts need a message or attached media", "OAuthException", 100)
        }
        pages += pageId
        val published = request.param("published")?.toBooleanStrictOrNull() ?: true
        return jsonReply(JSONObject().put("id", newPost(pageId, message, photoIds, published).id))
    }

    private fun comment(postId: String, request: Request): Response {
        if (postList.none { it.id == postId }) return unknownObject(postId)
        val message = request.param("message").orEmpty()
        if (message.isBlank()) return graphError("(#100) A comment needs a message", "OAuthException", 100)
        val c = Comment("${postId}_c${commentList.count { it.postId == postId } + 1}", postId, message)
        commentList += c
        return jsonReply(JSONObject().put("id", c.id))
    }

    private fun igContainer(igUserId: String, request: Request): Response {
        val url = request.param("image_url").orEmpty()
        // A container is made only when image_url is one of this stub's own photo URLs, whereas
        // Instagram downloads any publicly reachable image URL.
        val photoId = photoMap.keys.firstOrNull { photoUrl(it) == url }
            ?: return graphError("Media download has failed. The media URI doesn't meet our requirements.", "OAuthException", 9004)
        val container = Container(newId(), igUserId, request.param("caption").orEmpty(), photoId)
        containers[container.id] = container
        return jsonReply(JSONObject().put("id", container.id))
    }

    private fun igPublish(igUserId: String, request: Request): Response {
        val creationId = request.param("creation_id").orEmpty()
        val container = containers[creationId]?.takeIf { it.igUserId == igUserId }
            ?: return graphError("(#9007) Media ID is not available", "OAuthException", 9007)
        containers -= creationId
        val media = IgMedia(newId(), igUserId, container.caption, container.photoId)
        igList += media
        return jsonReply(JSONObject().put("id", media.id))
    }

    private fun newId() = ids.incrementAndGet().toString()

    private fun newPost(
        pageId: String, message: String, photoIds: List<String>, published: Boolean = true, videoId: String? = null,
    ): Post {
        val post = Post("${pageId}_${newId()}", pageId, message, photoIds, published, Instant.now(), videoId)
        postList += post
        activity[post.id] = Activity()
        return post
    }

    // ---- reads ----

    private fun read(id: String, request: Request): Response {
        val fields = splitFields(request.param("fields") ?: "id")
        val post = postList.firstOrNull { it.id == id }
        val photo = photoMap[id]
        val obj: List<Pair<String, Any?>?> = when {
            post != null -> fields.map { postField(post, it) }
            photo != null -> fields.map { photoField(photo, it) }
            id in pages || id in videoMap || id in containers || igList.any { it.id == id } ||
                commentList.any { it.id == id } -> fields.map { if (it == "id") "id" to id else null }
            else -> return unknownObject(id)
        }
        val missing = fields.zip(obj).firstOrNull { it.second == null }?.first
        if (missing != null) return graphError("(#100) Tried accessing nonexisting field ($missing)", "OAuthException", 100)
        return jsonReply(JSONObject().apply { obj.forEach { it?.second?.let { v -> put(it.first, v) } } })
    }

    private fun pagePosts(pageId: String, request: Request): Response {
        val since = request.param("since")?.let(::parseTime) ?: Instant.MIN
        val until = request.param("until")?.let(::parseTime) ?: Instant.MAX
        val limit = request.param("limit")?.toIntOrNull() ?: 25
        val fields = splitFields(request.param("fields") ?: "id,created_time,message")
        val data = JSONArray()
        postList.filter { it.pageId == pageId && it.published && it.createdTime >= since && it.createdTime <= until }
            .sortedByDescending { it.createdTime }.take(limit)
            .forEach { post -> data.put(JSONObject().apply { fields.forEach { postField(post, it)?.second?.let { v -> put(fieldName(it), v) } } }) }
        // The list is cut at limit with no paging object, so later posts cannot be fetched; the
        // real edge returns paging cursors for the next page.
        return jsonReply(JSONObject().put("data", data))
    }

    /** One asked field of a post as (key, value or null to leave it out), null when posts have no such field. */
    private fun postField(post: Post, field: String): Pair<String, Any?>? {
        val a = activity.getValue(post.id)
        return when (val name = fieldName(field)) {
            "id" -> name to post.id
            "message" -> name to post.message
            "created_time" -> name to GRAPH_TIME.format(post.createdTime)
            "permalink_url" -> name to "https://www.facebook.com/${post.id}"
            "reactions" -> name to summary(a.reactions)
            "comments" -> name to summary(commentList.count { it.postId == post.id })
            "shares" -> name to if (a.shares > 0) JSONObject().put("count", a.shares) else null // Graph leaves out 0
            "insights" -> name to insights(field, a)
            else -> null
        }
    }

    private fun photoField(photo: Photo, field: String): Pair<String, Any?>? = when (val name = fieldName(field)) {
        "id" -> name to photo.id
        "name" -> name to photo.caption
        "images" -> name to JSONArray().put(
            JSONObject().put("source", photoUrl(photo.id)).put("width", photo.width).put("height", photo.height)
        )
        else -> null
    }

    private fun summary(total: Int) =
        JSONObject().put("data", JSONArray()).put("summary", JSONObject().put("total_count", total))

    private fun insights(field: String, a: Activity): JSONObject {
        val metrics = Regex("""metric\(([^)]*)\)""").find(field)?.groupValues?.get(1)
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: listOf("post_impressions", "post_impressions_unique", "post_clicks")
        val data = JSONArray()
        for (metric in metrics) {
            val value = when (metric) {
                "post_impressions" -> a.impressions
                "post_impressions_unique" -> a.viewers.size
                "post_clicks" -> a.clicks
                else -> continue
            }
            data.put(JSONObject().put("name", metric).put("period", "lifetime")
                .put("values", JSONArray().put(JSONObject().put("value", value))))
        }
        return JSONObject().put("data", data)
    }

    /** The public image URL: serves the stored PNG and counts a view of each post showing it. */
    private fun servePhoto(request: Request): Response {
        val id = request.path.substringAfterLast('/').removeSuffix(".png")
        val photo = synchronized(lock) {
            photoMap[id]?.also { photo ->
                postList.filter { photo.id in it.photoIds }.forEach { post ->
                    activity.getValue(post.id).apply { impressions++; viewers += "fetch:${request.client}" }
                }
            }
        } ?: return unknownObject(id)
        return bytesReply(photo.bytes, "image/png")
    }

    companion object {
        private val GRAPH_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ").withZone(ZoneOffset.UTC)

        /** Splits a fields list at top-level commas, keeping nested parentheses whole. */
        private fun splitFields(fields: String): List<String> {
            val out = mutableListOf<String>()
            var depth = 0
            val current = StringBuilder()
            for (c in fields) {
                when {
                    c == '(' || c == '{' -> depth++
                    c == ')' || c == '}' -> depth--
                }
                if (c == ',' && depth == 0) { out += current.toString().trim(); current.clear() } else current.append(c)
            }
            out += current.toString().trim()
            return out.filter { it.isNotEmpty() }
        }

        private fun fieldName(field: String) = field.substringBefore('.').substringBefore('(').substringBefore('{')

        /** Graph takes ISO-8601 times or Unix seconds. */
        private fun parseTime(value: String): Instant? = value.toLongOrNull()?.let(Instant::ofEpochSecond)
            ?: runCatching { Instant.parse(value) }.getOrNull()
            ?: runCatching { Instant.from(GRAPH_TIME.parse(value)) }.getOrNull()

        /** Width and height from a PNG's IHDR chunk, or null when the bytes are not a PNG. */
        private fun pngSize(bytes: ByteArray): Pair<Int, Int>? {
            val signature = byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)
            if (bytes.size < 24 || !bytes.copyOf(8).contentEquals(signature)) return null
            fun int(at: Int) = (0 until 4).fold(0) { acc, i -> (acc shl 8) or (bytes[at + i].toInt() and 0xff) }
            return int(16) to int(20)
        }

        private fun graphError(message: String, type: String, code: Int) =
            jsonReply(JSONObject().put("error", JSONObject().put("message", message).put("type", type).put("code", code)), 400)

        private fun unknownObject(id: String) = graphError(
            "Unsupported get request. Object with ID '$id' does not exist, cannot be loaded due to missing " +
                "permissions, or does not support this operation.", "GraphMethodException", 100,
        )

        private fun unknownPath(path: String) = graphError("Unknown path components: $path", "OAuthException", 2500)
    }
}
