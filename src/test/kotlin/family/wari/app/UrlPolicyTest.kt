package family.wari.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UrlPolicyTest {
    private val o = UrlPolicy.ORIGIN

    @Test
    fun onlyThePortalOriginIsTrusted() = with(UrlPolicy) {
        assertTrue(isTrusted("$o/notes?x=1"))
        assertTrue(isTrusted("HTTPS://Portal.Example:8443/"))
        listOf(
            "http://portal.example:8443/",
            "https://portal.example/",
            "https://portal.example.evil.example:8443/",
            "https://me@portal.example:8443/",
            "https://portal.example:8443/a b",
            "https://portal.example:8443\\@evil.example/",
            "https://portal.example:8443/\u007f",
            "/notes",
            "$o/" + "a".repeat(8192),
            UrlPolicy.AI_ORIGIN + "/",
        ).forEach { assertFalse(it, isTrusted(it)) }
    }

    @Test
    fun navigationStaysOnPortalAndAssistant() = with(UrlPolicy) {
        assertTrue(isNavigable(UrlPolicy.HOME))
        assertTrue(isNavigable("https://portal.example:8444/chat"))
        assertTrue(isAi("https://portal.example:8444/chat"))
        assertFalse(isAi("$o/chat"))
        assertFalse(isNavigable("http://portal.example:8444/chat"))
        assertFalse(isNavigable("https://portal.example:8445/"))
        assertFalse(isNavigable("https://example.org/"))
    }

    @Test
    fun externalLinksNeedPlainHttpsWithoutSecretsInTheQuery() = with(UrlPolicy) {
        listOf(
            "https://example.org/page",
            "https://example.org:443/page?zipcode=1&monkey=2&q=a",
            "$o/notes",
        ).forEach { assertTrue(it, canOpenExternally(it)) }
        listOf(
            "http://example.org/",
            "https://example.org:8080/",
            "https:///path",
            "ftp://example.org/f",
            "javascript:alert(1)",
            "intent://x#Intent;end",
            "https://example.org/?access_token=1",
            "https://example.org/?Session=1",
            "https://example.org/?code=1",
            "https://example.org/?sid=1",
            "https://example.org/?pass%77ord=1",
            "https://example.org/?0123456789abcdef0123456789abcdef=1",
            "$o/?csrf=1",
        ).forEach { assertFalse(it, canOpenExternally(it)) }
    }

    @Test
    fun redirectsMustResolveOntoThePortal() = with(UrlPolicy) {
        assertEquals("$o/next", trustedRedirect("$o/a/b", "/next"))
        assertEquals("$o/up", trustedRedirect("$o/a/b", "../up"))
        assertEquals("$o/x", trustedRedirect("$o/a", "https://portal.example:8443/x"))
        assertNull(trustedRedirect("$o/a", "//evil.example/x"))
        assertNull(trustedRedirect("$o/a", "a b"))
        assertNull(trustedRedirect("https://evil.example/a", "/next"))
    }

    @Test
    fun shareablePageKeepsOnlyKnownParametersOfPublicPages() = with(UrlPolicy) {
        assertEquals("$o/", shareablePage(o))
        assertEquals("$o/notes", shareablePage("$o/notes?utm_source=x#top"))
        assertEquals(
            "$o/index.php?option=com_easysocial&view=albums&Itemid=4",
            shareablePage("$o/index.php?option=com_easysocial&utm=1&view=albums&Itemid=4"),
        )
        assertEquals("$o/mediation/loginhelp", shareablePage("$o/mediation/loginhelp"))
        assertEquals("$o/?view=" + "a".repeat(512), shareablePage("$o/?view=" + "a".repeat(512)))
        listOf(
            "https://portal.example:8444/notes",
            "https://example.org/notes",
            "$o/api/v1",
            "$o/.well-known/x",
            "$o/media/a.jpg",
            "$o/en/login",
            "$o/user/reset-password",
            "$o/attachments/5",
            "$o/mobile-share/",
            "$o/a/../b",
            "$o/a%2F..%2Fb",
            "$o/./x",
            "$o/?token=1",
            "$o/?task=save",
            "$o/?Controller=x",
            "$o/?option=COM_USERS",
            "$o/?view=Login",
            "$o/?layout=download",
            "$o/?view=%0A",
            "$o/?view=" + "a".repeat(513),
        ).forEach { assertNull(it, shareablePage(it)) }
    }
}
