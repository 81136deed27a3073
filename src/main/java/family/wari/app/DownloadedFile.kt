package family.wari.app

import java.io.File

/** A downloaded file with its name and MIME type. */
internal data class DownloadedFile(val file: File, val filename: String, val mime: String)
