/*
 * Stripping # before ? makes a.m3u8#x?y match, and .M3U8 matches as well.
 */
package hls

object HlsDetector {
    /** An HLS playlist address: its path ends in .m3u8 (a query or fragment may follow). */
    fun isHls(url: String): Boolean =
        url.substringBefore('#').substringBefore('?').endsWith(".m3u8", ignoreCase = true)
}
