/*
 * Keeps a bounded log in diag.log under the app's files directory. init must run first, or i drops
 * lines and dump returns an empty string. Writes and reads share one lock, and each append is
 * followed by a trim to the last 400 lines.
 */
package com.demo.a1direct

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DiagLogger {
    private var logFile: File? = null
    private val fmt = SimpleDateFormat("", Locale.getDefault())
    private const val MAX_LINES = 400
    /**
     * Matches a sensitive key or Bearer prefix plus its value, which ends at whitespace, a comma,
     * a semicolon, a quote or a brace. Group 1 keeps the key.
     */
    private val redactRegex =
        Regex("(accessToken|refreshToken|appSecret|Bearer\\s+)[=:\\s]*[^\\s,;\"'}]+", RegexOption.IGNORE_CASE)
    private val lock = Any()

    fun init(context: Context) {
        logFile = File(context.applicationContext.filesDir, "diag.log")
    }

    fun i(tag: String, msg: String) {
        val ts = fmt.format(Date())
        // Redact sensitive values (e.g. accessToken=abc123) before writing to disk
        val safeMsg = msg.replace(redactRegex, "$1=***")
        val line = "[$ts] [$tag] $safeMsg"
        synchronized(lock) {
            val f = logFile ?: return
            runCatching {
                f.appendText(line + "\n")
                // Trim to last MAX_LINES
                val lines = f.readLines()
                if (lines.size > MAX_LINES) {
                    f.writeText(lines.takeLast(MAX_LINES).joinToString("\n") + "\n")
                }
            }
        }
    }

    fun dump(): String {
        synchronized(lock) {
            val f = logFile ?: return ""
            return runCatching { if (f.exists()) f.readText() else "" }.getOrDefault("")
        }
    }
}
