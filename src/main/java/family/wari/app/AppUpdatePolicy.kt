/*
 * Holds the checks for an app update: MIME and size limits for the metadata, field checks on a
 * Release against the installed signers, a numeric version comparison that decides whether an
 * update is offered, and a match between a downloaded archive and its Release. Every function is a
 * predicate over its arguments, and they share only the private regexes and the Android-version
 * table. availability throws on version strings that valid would reject, so calling valid first
 * avoids that exception.
 */
package family.wari.app

import java.net.URI

object AppUpdatePolicy {
    const val METADATA_URL = "https://updates.example:8443/downloads/android/release.json"
    const val MAX_METADATA_BYTES = 32 * 1024
    const val MAX_APK_BYTES = 256L * 1024 * 1024

    private val digest = Regex("[a-f0-9]{64}")
    /**
     * Three dot-separated numbers of at most six digits with no leading zeros, so 1.02.0 is
     * rejected and each part fits an Int for the toInt calls in availability.
     */
    private val version = Regex("(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})\\.(0|[1-9][0-9]{0,5})")
    /**
     * Maps each accepted minAndroid string to an Android API level; a value missing here makes
     * valid false and availability UNSUPPORTED.
     */
    private val minimums = mapOf(
        "8" to 26,
        "8.0" to 26,
        "8.1" to 27,
        "9" to 28,
        "9.0" to 28,
        "10" to 29,
        "10.0" to 29,
        "11" to 30,
        "11.0" to 30,
        "12" to 31,
        "12.0" to 31,
        "12.1" to 32,
        "13" to 33,
        "13.0" to 33,
        "14" to 34,
        "14.0" to 34,
        "15" to 35,
        "15.0" to 35,
        "16" to 36,
        "16.0" to 36,
        "17" to 37,
        "17.0" to 37,
    )

    /**
     * Compares only the media type before any parameters, so "application/json; charset=utf-8"
     * passes and null yields false.
     */
    fun validMetadataMime(value: String?) =
        value?.substringBefore(';')?.trim()?.equals("application/json", ignoreCase = true) == true

    enum class Availability { CURRENT, AVAILABLE, UNSUPPORTED }

    data class Release(
        val version: String,
        val versionCode: Long,
        val bytes: Long,
        val sha256: String,
        val certificateSha256: String,
        val url: String,
        val minAndroid: String,
    )

    /**
     * Every check must hold: versionCode must fit a positive Int, the signing certificate must
     * already be among the installed signers, and the URL must be exactly the path built from this
     * version.
     */
    fun valid(release: Release, installedSigners: Set<String>): Boolean =
        version.matches(release.version) &&
            release.versionCode in 1..Int.MAX_VALUE &&
            release.bytes in 1..MAX_APK_BYTES &&
            digest.matches(release.sha256) &&
            digest.matches(release.certificateSha256) &&
            release.certificateSha256 in installedSigners &&
            release.minAndroid in minimums &&
            release.url == "/downloads/android/wari-family-${release.version}.apk" &&
            // The path must resolve onto the update host without changing it.
            runCatching {
                URI("https://updates.example:8443").resolve(release.url).toString() ==
                    "https://updates.example:8443${release.url}"
            }.getOrDefault(false)

    fun availability(
        release: Release,
        installedVersion: String,
        installedCode: Long,
        sdk: Int,
    ): Availability {
        require(version.matches(release.version) && version.matches(installedVersion))
        val minimum = minimums[release.minAndroid] ?: return Availability.UNSUPPORTED
        if (sdk < minimum) return Availability.UNSUPPORTED

        val incoming = release.version.split('.').map(String::toInt)
        val existing = installedVersion.split('.').map(String::toInt)
        // Numbers are compared part by part, so 1.2.0 against 1.10.3 compares 2 with 10 and gives
        // -1, and the release stays CURRENT even with a higher versionCode.
        val comparison = incoming.zip(existing)
            .firstOrNull { (left, right) -> left != right }
            ?.let { (left, right) -> left.compareTo(right) } ?: 0
        return if (release.versionCode > installedCode && comparison >= 0) {
            Availability.AVAILABLE
        } else {
            Availability.CURRENT
        }
    }

    /**
     * The archive's package, version and code must equal the release, its minimum SDK must lie
     * between 1 and the device SDK, and its signer set must be non-empty, identical to the
     * installed set and contain the release certificate.
     */
    fun archiveMatches(
        release: Release,
        expectedPackage: String,
        archivePackage: String?,
        archiveVersion: String?,
        archiveCode: Long,
        archiveMinSdk: Int,
        deviceSdk: Int,
        archiveSigners: Set<String>,
        installedSigners: Set<String>,
    ) = archivePackage == expectedPackage &&
        archiveVersion == release.version &&
        archiveCode == release.versionCode &&
        archiveMinSdk in 1..deviceSdk &&
        archiveSigners.isNotEmpty() &&
        archiveSigners == installedSigners &&
        release.certificateSha256 in archiveSigners

    /**
     * Equality is exact and case-sensitive once expected is known to be 64 lowercase hex
     * characters, so an uppercase actual digest never matches.
     */
    fun digestMatches(expected: String, actual: String) =
        digest.matches(expected) && expected == actual
}
