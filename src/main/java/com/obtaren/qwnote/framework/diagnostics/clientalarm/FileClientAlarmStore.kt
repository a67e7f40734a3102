/*
 * Keeps pending client alarms on disk as one JSON file per clientReportId, so they outlive the
 * process until they are delivered. save writes a .tmp file, syncs it and renames it to .json.
 * load reads every record back and promotes any valid leftover .tmp copy. remove deletes both
 * forms.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.obtaren.qwnote.rpc.LiteRpcLog
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

internal class FileClientAlarmStore(private val outbox: File) : ClientAlarmStore {
    @Throws(IOException::class)
    override fun save(alarm: PendingClientAlarm) {
        if (!outbox.isDirectory && !outbox.mkdirs()) throw IOException("cannot create alarm outbox")
        val target = File(outbox, "${alarm.request.clientReportId}.json")
        val temporary = File(outbox, "${alarm.request.clientReportId}.tmp")
        // Syncing before the rename means a .json file appears only once its bytes are on disk; a
        // crash before the rename leaves just the .tmp copy for load to recover.
        FileOutputStream(temporary).use { stream ->
            stream.write(JSON.toJSONBytes(alarm))
            stream.fd.sync()
        }
        if (!temporary.renameTo(target)) throw IOException("cannot commit alarm record")
    }

    @Throws(IOException::class)
    override fun load(): List<PendingClientAlarm> {
        if (!outbox.exists()) return emptyList()
        val files = outbox.listFiles()?.filter { it.extension == "json" || it.extension == "tmp" }
            ?: throw IOException("cannot list alarm outbox")
        return files.groupBy { it.nameWithoutExtension }.mapNotNull { (id, candidates) ->
            // A committed record wins over a temporary one left behind by an interrupted save.
            val file = candidates.firstOrNull { it.extension == "json" } ?: candidates.first()
            try {
                val alarm = JSON.parseObject(file.readText(), PendingClientAlarm::class.java)
                // A record that parses to null, or whose clientReportId differs from its file
                // name, is skipped but left on disk.
                if (alarm == null || alarm.request.clientReportId != file.nameWithoutExtension) {
                    LiteRpcLog.e(TAG, "invalid alarm record retained")
                    return@mapNotNull null
                }
                // A valid temporary record is renamed to .json so later loads treat it as
                // committed; IO errors from reading propagate to the caller.
                if (file.extension == "tmp" && !file.renameTo(File(outbox, "$id.json"))) {
                    throw IOException("cannot recover alarm record")
                }
                alarm
            } catch (_: JSONException) {
                LiteRpcLog.e(TAG, "unreadable alarm record retained")
                null
            }
        }
    }

    @Throws(IOException::class)
    override fun remove(clientReportId: String) {
        val temporary = File(outbox, "$clientReportId.tmp")
        // Deleting the .tmp copy too stops a later load from reviving a delivered alarm out of a
        // leftover temporary file.
        if (temporary.exists() && !temporary.delete()) throw IOException("cannot remove temporary alarm")
        val target = File(outbox, "$clientReportId.json")
        if (target.exists() && !target.delete()) throw IOException("cannot remove delivered alarm")
    }

    private companion object { const val TAG = "ClientAlarm" }
}
