/*
 * Turns version, OS and device fields, a stage name and an optional throwable chain into a
 * plain-text report with one fact per line. Every string passes a character whitelist and a length
 * cap before it is added, and the cause chain is walked at most six deep.
 */
package family.wari.app

import java.util.Collections
import java.util.IdentityHashMap

object AppRecoveryDiagnostics {
    fun format(
        version: String,
        android: String,
        sdk: Int,
        manufacturer: String,
        model: String,
        stage: String,
        error: Throwable?,
    ): String = buildList {
        add("WARI-APP / ${code(stage)}")
        add("Version: ${value(version)}")
        add("Android: ${value(android)} (API ${sdk.coerceIn(0, 999)})")
        add("Device: ${value(manufacturer)} ${value(model)}")
        // This identity-based set ends the walk on a cause cycle, because add returns false for a
        // throwable already seen. The size check before add allows at most six errors.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current = error
        while (current != null && seen.size < 6 && seen.add(current)) {
            add("Error: ${symbol(current.javaClass.name)}")
            // Keeps only frames from the app's own package, at most four per throwable. Negative
            // line numbers print as 0.
            current.stackTrace
                .filter { it.className.startsWith("family.wari.app.") }
                .take(4)
                .forEach { add("  ${symbol(it.className)}.${symbol(it.methodName)}:${it.lineNumber.coerceAtLeast(0)}") }
            current = current.cause
        }
        if (error == null) add("Error: unavailable")
    }.joinToString("\n")

    /**
     * Lowercases the stage, replaces each character outside a-z, 0-9, underscore and hyphen with
     * an underscore, and caps it at 48 characters. For example, WebView Load becomes webview_load,
     * and an empty stage prints as startup.
     */
    private fun code(value: String) = value.lowercase()
        .replace(Regex("[^a-z0-9_-]"), "_")
        .take(48)
        .ifEmpty { "startup" }

    private fun value(value: String) = value.filter {
        it.isLetterOrDigit() || it in " ._()/+-"
    }.trim().take(80).ifEmpty { "unknown" }

    /**
     * Unlike value, an empty result is kept as is, and $ and angle brackets survive, so names such
     * as Outer$Inner and <init> stay readable.
     */
    private fun symbol(value: String) = value.filter {
        it.isLetterOrDigit() || it in "._$<>-"
    }.take(180)
}
