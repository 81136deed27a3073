/*
 * Checks AppUpdatePolicy's pure decisions: whether published release metadata is valid, how a
 * release compares with the installed app and the device SDK, which metadata MIME types are
 * accepted, and whether a downloaded archive and its digest match the release. Every test builds
 * releases through `release`, whose defaults all pass, so each negative case changes a single
 * field. Tests run inside `with(AppUpdatePolicy)` so its functions are called unqualified.
 */
package family.wari.app

import family.wari.app.AppUpdatePolicy.Availability.AVAILABLE
import family.wari.app.AppUpdatePolicy.Availability.CURRENT
import family.wari.app.AppUpdatePolicy.Availability.UNSUPPORTED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdatePolicyTest {
    private val cert = "b".repeat(64)
    private val signers = setOf(cert)
    /**
     * The URL is built from the version, so a changed version keeps a matching file name. The
     * default certificate digest is the one in `signers`.
     */
    private fun release(version: String = "1.2.3", code: Long = 5, minAndroid: String = "10") =
        AppUpdatePolicy.Release(
            version, code, 1_000, "a".repeat(64), cert,
            "/downloads/android/wari-family-$version.apk", minAndroid,
        )

    @Test
    fun releaseIsValidOnlyWithinEveryBound() = with(AppUpdatePolicy) {
        val good = release()
        assertTrue(valid(good, signers))
        // A major component of 999999 is accepted while 1000000 is rejected below, so each
        // component has an upper bound.
        assertTrue(valid(release("999999.0.10"), signers))
        // Both upper bounds are inclusive: versionCode Int.MAX_VALUE and bytes MAX_APK_BYTES pass,
        // and one more of either fails in the list below.
        assertTrue(valid(good.copy(versionCode = Int.MAX_VALUE.toLong(), bytes = AppUpdatePolicy.MAX_APK_BYTES), signers))
        // Each entry breaks one rule: a leading zero, two or four components, a major past 999999,
        // a code of 0 or past the Int range, a size of 0 or over the limit, an uppercase or short
        // digest, an unknown certificate, the minimum Android "7" or "8.2", a URL for another
        // version, or an absolute URL on another host. toString names the failing entry.
        listOf(
            release("01.2.3"), release("1.2"), release("1.2.3.4"), release("1000000.0.0"),
            good.copy(versionCode = 0), good.copy(versionCode = Int.MAX_VALUE + 1L),
            good.copy(bytes = 0), good.copy(bytes = AppUpdatePolicy.MAX_APK_BYTES + 1),
            good.copy(sha256 = "A".repeat(64)), good.copy(sha256 = "a".repeat(63)),
            good.copy(certificateSha256 = "c".repeat(64)),
            good.copy(minAndroid = "7"), good.copy(minAndroid = "8.2"),
            good.copy(url = "/downloads/android/wari-family-1.2.4.apk"),
            good.copy(url = "https://evil.example/downloads/android/wari-family-1.2.3.apk"),
        ).forEach { assertFalse(it.toString(), valid(it, signers)) }
    }

    @Test
    fun availabilityComparesNumbersCodesAndAndroidVersion() = with(AppUpdatePolicy) {
        fun check(r: AppUpdatePolicy.Release, installed: String, code: Long, sdk: Int = 29) =
            availability(r, installed, code, sdk)
        // An installed version that isn't three components throws instead of returning a verdict.
        assertThrows(IllegalArgumentException::class.java) { check(release(), "1.2", 4) }
        assertEquals(AVAILABLE, check(release(), "1.2.2", 4))
        // The release needs Android "10". The tests expect SDK 29 to pass and SDK 28 to fail.
        assertEquals(UNSUPPORTED, check(release(), "1.2.2", 4, sdk = 28))
        // "9.1" is UNSUPPORTED even on SDK 35, while "12.1" is AVAILABLE on SDK 32, so the minimum
        // is not compared as a plain number.
        assertEquals(UNSUPPORTED, check(release(minAndroid = "9.1"), "1.2.2", 4, sdk = 35))
        assertEquals(AVAILABLE, check(release(minAndroid = "12.1"), "1.2.2", 4, sdk = 32))
        // With equal version names, the higher release code (5 over 4) is enough. A newer
        // installed name or an equal or higher installed code gives CURRENT, so an update needs
        // both conditions.
        assertEquals(AVAILABLE, check(release(), "1.2.3", 4))
        assertEquals(CURRENT, check(release(), "1.2.3", 5))
        assertEquals(CURRENT, check(release(), "1.2.2", 6))
        assertEquals(CURRENT, check(release(), "1.3.0", 4))
        // Components compare as numbers: 10 is greater than 9, which string order would reverse.
        assertEquals(CURRENT, check(release("1.9.9"), "1.10.0", 4))
        assertEquals(AVAILABLE, check(release("1.10.0"), "1.9.9", 4))
    }

    @Test
    fun metadataTypeArchiveAndDigestChecks() = with(AppUpdatePolicy) {
        // The type is trimmed and matched without case, and parameters after ';' are ignored.
        assertTrue(validMetadataMime("application/json; charset=utf-8"))
        assertTrue(validMetadataMime(" Application/JSON "))
        listOf(null, "", "text/json", "application/json+x", "text/html; application/json")
            .forEach { assertFalse("$it", validMetadataMime(it)) }

        val r = release()
        // The expected package is "family.wari.app" and the device SDK is 29. Each parameter
        // defaults to a value that matches.
        fun matches(
            pkg: String? = "family.wari.app", version: String? = "1.2.3", code: Long = 5,
            minSdk: Int = 26, archive: Set<String> = signers, installed: Set<String> = signers,
        ) = archiveMatches(r, "family.wari.app", pkg, version, code, minSdk, 29, archive, installed)
        assertTrue(matches())
        // An archive minSdk equal to the device SDK passes. The list below expects 30 and 0 to
        // fail.
        assertTrue(matches(minSdk = 29))
        val other = setOf("d".repeat(64))
        // The failing cases are: no package or another one, a version or code that differs from
        // the release, a bad minSdk, no signers, an extra signer, and signers that match each
        // other but not the release certificate. The index identifies a failure.
        listOf(
            matches(pkg = null), matches(pkg = "family.wari.other"), matches(version = "1.2.4"), matches(code = 6),
            matches(minSdk = 0), matches(minSdk = 30), matches(archive = emptySet(), installed = emptySet()),
            matches(archive = signers + other), matches(archive = other, installed = other),
        ).forEachIndexed { index, matched -> assertFalse("$index", matched) }

        assertTrue(digestMatches("a".repeat(64), "a".repeat(64)))
        // Uppercase hex never matches, even against an identical string.
        assertFalse(digestMatches("A".repeat(64), "A".repeat(64)))
        assertFalse(digestMatches("a".repeat(64), "b".repeat(64)))
    }
}
