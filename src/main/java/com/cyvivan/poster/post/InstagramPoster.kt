package com.cyvivan.poster.post

/**
 * Publishes an image post to an Instagram professional account through the
 * Graph API (the Page token of the linked Facebook Page).
 *
 * Two calls:
 *   1. POST {igUserId}/media (image_url, caption) — create the media container
 *   2. POST {igUserId}/media_publish (creation_id) — publish it
 *
 * Instagram fetches the image itself, so [publish] needs a public URL (the
 * pipeline uses the CDN URL of a Facebook photo upload).
 */
class InstagramPoster(
    private val igUserId: String,
    private val pageToken: String,
) {
    /** Returns the published Instagram media id. */
    fun publish(imageUrl: String, caption: String): String {
        require(igUserId.isNotBlank() && pageToken.isNotBlank()) {
            "Instagram user id / access token not set (Settings → Instagram)."
        }
        val container = GraphHttp.postForm(
            "$igUserId/media",
            mapOf(
                "image_url" to imageUrl,
                "caption" to caption,
                "access_token" to pageToken,
            )
        )
        val creationId = container.optString("id", "").takeIf { it.isNotBlank() }
            ?: throw RuntimeException("Instagram media container returned no id.")
        val published = GraphHttp.postForm(
            "$igUserId/media_publish",
            mapOf("creation_id" to creationId, "access_token" to pageToken)
        )
        return published.optString("id", "").takeIf { it.isNotBlank() }
            ?: throw RuntimeException("Instagram publish returned no media id.")
    }
}
