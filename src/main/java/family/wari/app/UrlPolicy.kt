/*
 * Decides which URLs the app may load, follow on redirect, open outside the app or share, by
 * screening and parsing each string and comparing scheme, host and port against two fixed HTTPS
 * origins. isTrusted and isAi are the base checks. isNavigable, trustedRedirect,
 * languageFromTrustedUrl and shareablePage build on isTrusted. canOpenExternally and shareablePage
 * also reject query parameter names that match a credential-like pattern, and shareablePage
 * rebuilds the link on the trusted origin. safeFilename is separate and bounds a name by UTF-16
 * chars and UTF-8 bytes.
 */
package family.wari.app

import java.net.URI

object UrlPolicy {
    private val origin = URI(ORIGIN)
    private val aiOrigin = URI(AI_ORIGIN)
    private val startupLanguages = setOf("", "", "", "", "", "", "")
    /**
     * Tested against decoded parameter names and mostly unanchored, so any name containing "auth"
     * (such as "author") counts as sensitive; a name of exactly 32 hex characters in either case
     * also matches.
     */
    private val sensitive = Regex(
        "(?i)token|csrf|nonce|password|passwd|secret|authorization|session|(?:^sid$)|auth|reset|invite|challenge|credential|signature|signed|(?:^code$)|(?:^key$)|^[a-f0-9]{32}$",
    )
    const val ORIGIN = "https://portal.example:8443"
    const val HOME = "$ORIGIN/?source=android"
    const val AI_ORIGIN = "https://portal.example:8444"
    const val NOTES = "$ORIGIN/notes"
    const val CONTACTS = "$ORIGIN/index.php?option=com_easysocial&view=contacts"
    const val PHOTOS = "$ORIGIN/index.php?option=com_easysocial&view=albums"
    const val VIDEOS = "$ORIGIN/index.php?option=com_easysocial&view=videos"

    /**
     * Only a language in startupLanguages gets a prefixed home; null or any other value falls back
     * to HOME.
     */
    fun startupHome(language: String?): String =
        if (language in startupLanguages) "$ORIGIN/$language/?source=android" else HOME

    fun languageFromTrustedUrl(value: String): String? {
        if (!isTrusted(value)) return null
        // For "/seg/page", split gives ["", "seg", "page"], so index 1 is the first segment; an
        // empty path gives [""] and therefore null.
        val language = parsed(value)?.rawPath?.split('/')?.getOrNull(1)
        return language?.takeIf { it in startupLanguages }
    }
    private fun parsed(value: String): URI? {
        if (value.length > 8192 || value.any { it <= ' ' || it == '\\' || it == '\u007f' }) return null
        return runCatching {
            URI(value).takeIf { it.isAbsolute && it.rawUserInfo == null }
        }.getOrNull()
    }

    fun isTrusted(value: String): Boolean {
        val uri = parsed(value) ?: return false
        // The port must match exactly, so a URL with no explicit port (port -1) never equals the
        // 8443 origin.
        return uri.scheme.equals("https", true)
            && uri.host.equals(origin.host, true) && uri.port == origin.port
    }

    fun isAi(value: String): Boolean {
        val uri = parsed(value) ?: return false
        return uri.scheme.equals("https", true)
            && uri.host.equals(aiOrigin.host, true) && uri.port == aiOrigin.port
    }

    fun isNavigable(value: String): Boolean {
        return isTrusted(value) || isAi(value)
    }

    /**
     * An https link outside the trusted origin must use port 443 or no port and carry no sensitive
     * parameter name. A mailto link needs a non-blank body and no fragment.
     */
    fun canOpenExternally(value: String): Boolean {
        val uri = parsed(value) ?: return false
        return when (uri.scheme.lowercase()) {
            "https" -> (!uri.host.isNullOrBlank()
                && (isTrusted(value) || uri.port == -1 || uri.port == 443)
                && !hasSensitiveQuery(uri))
            "mailto", "" -> uri.rawSchemeSpecificPart.isNotBlank()
                && uri.rawFragment == null
                && !Regex("").containsMatchIn(value)
            else -> false
        }
    }

    /**
     * Accepts the result only if both the base and the resolved URL are trusted: "/x" resolved
     * from the origin passes, but an absolute link to another host, or a malformed location, gives
     * null.
     */
    fun trustedRedirect(base: String, location: String): String? = runCatching {
        if (!isTrusted(base)) return@runCatching null
        val resolved = URI(base).resolve(location).toString()
        resolved.takeIf(::isTrusted)
    }.getOrNull()

    /**
     * Pairs each decoded name with its raw "name=value" text, so names can be tested while the
     * original encoding is copied back unchanged.
     */
    private fun queryPairs(uri: URI): List<Pair<String, String>> =
        (uri.rawQuery ?: "").split('&').filter { it.isNotBlank() }
            .map { java.net.URLDecoder.decode(it.substringBefore('='), "UTF-8") to it }

    private fun hasSensitiveQuery(uri: URI): Boolean =
        runCatching { queryPairs(uri).any { sensitive.containsMatchIn(it.first) } }
            .getOrDefault(true)

    fun shareablePage(value: String): String? {
        if (!isTrusted(value)) return null
        val uri = parsed(value) ?: return null
        val path = uri.path.ifEmpty { "/" }
        if (path.any { it < ' ' || it == '\\' } || path.split('/').any { it == ".." || it == "." }) return null
        val blockedPath = Regex(
            "(?i)^/(?:api|administrator|dav|files|media|images|templates|plugins|components|installation|" +
                "\\.well-known)(?:/|$)",
        )
        if (blockedPath.containsMatchIn(path)) return null
        val sensitivePath = Regex(
            "(?i)(?:^|/)(?:login|logout|reset|reset-password|remind|register|registration|invite|" +
                "invitation|activate|activation|verify|verification|auth|oauth|callback|download|" +
                "attachments?|mobile-share)(?:/|$)",
        )
        if (sensitivePath.containsMatchIn(path)) {
            return null
        }
        try {
            val decoded = queryPairs(uri)
            if (hasSensitiveQuery(uri)) return null
            // A routing parameter rejects the whole page instead of being dropped.
            val sensitiveRoute = decoded.any { (name, _) ->
                name.lowercase() in setOf("task", "controller", "action")
            }
            if (sensitiveRoute) return null
            // Names are compared case-insensitively, and any name not listed, such as "sort", is
            // silently removed.
            val pairs = decoded.filter { (name, _) -> name.lowercase() in setOf("option", "view", "layout", "", "uid", "itemid", "lang", "category", "albumid", "photoid", "videoid", "note") }
            for ((name, raw) in pairs) {
                val decodedValue = java.net.URLDecoder.decode(raw.substringAfter('=', ""), "UTF-8")
                if (decodedValue.length > 512 || decodedValue.any { it < ' ' }) return null
                if (name.equals("option", true) && decodedValue.equals("com_users", true)) return null
                val lowerName = name.lowercase()
                if (lowerName in setOf("view", "layout") && Regex("(?i)login|logout|reset|register|invite|activation|download").containsMatchIn(decodedValue)) return null
            }
            // Kept pairs stay in their original order: "?option=x&sort=1&view=y" becomes
            // "?option=x&view=y", and if no pairs remain there is no "?".
            val query = pairs.joinToString("&") { it.second }.takeIf { it.isNotEmpty() }?.let { "?$it" }.orEmpty()
            // Rebuilding on ORIGIN drops any fragment and normalises the host's case.
            return "$ORIGIN${uri.rawPath.ifEmpty { "/" }}$query"
        } catch (e: Exception) {
            return null
        }
    }

    fun safeFilename(value: String): String {
        val replaced = value.replace(Regex(""), "_")
        val stripped = replaced.replace(Regex(""), "")
        val condensed = stripped.trim()
        var utf8 = 0
        var chars = 0
        val output = StringBuilder()
        // Stops at the first code point that would exceed 120 chars or 180 UTF-8 bytes.
        val codePoints = condensed.codePoints().iterator()
        while (codePoints.hasNext()) {
            val piece = String(Character.toChars(codePoints.nextInt()))
            val bytes = piece.toByteArray(Charsets.UTF_8).size
            // Sixty 3-byte characters fill exactly 180 bytes, so a 61st stops the loop; each
            // 4-byte emoji also counts as 2 chars.
            if (chars + piece.length > 120 || utf8 + bytes > 180) break
            output.append(piece)
            chars += piece.length
            utf8 += bytes
        }
        // An empty or whitespace-only result becomes "attachment".
        return output.toString().ifBlank { "attachment" }
    }
}
