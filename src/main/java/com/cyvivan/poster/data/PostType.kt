package com.cyvivan.poster.data

/**
 * Output types with their aspect ratio.
 */
enum class PostType(val aspect: String) {
    FEED("1:1"),
    STORY("9:16"),
    /**
     * COVER and EVENT share 16:9, so aspect alone does not identify the type.
     */
    COVER("16:9"),
    EVENT("16:9")
}
