package family.wari.app

import java.io.IOException

/** Typed internal download problem identified by a code. */
internal class DownloadProblem(val code: String) : IOException(code)
