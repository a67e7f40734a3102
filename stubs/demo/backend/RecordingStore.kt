// Stand-in for the demo app's HTTP JSON backend: the account's transcription tasks, shared in-process with the cloud stand-in.
package demo.backend

import java.util.concurrent.ConcurrentHashMap

object RecordingStore {
    const val TRANSCRIBING = 1
    const val READY = 2

    class Line(val speakerName: String?, val startTime: Long, val endTime: Long, val paragraph: String)

    class Task(
        val taskUuid: String,
        var title: String,
        var status: Int,
        var durationMs: Long,
        val gmtCreate: Long = System.currentTimeMillis(),
        var transcript: List<Line> = emptyList(),
        var summaryMd: String = "",
        var audio: ByteArray? = null,
    )

    private val tasks = ConcurrentHashMap<String, MutableList<Task>>()
    private val accessTokens = ConcurrentHashMap<String, String>()

    fun put(accountId: String, task: Task) {
        val list = tasks.computeIfAbsent(accountId) { mutableListOf() }
        synchronized(list) { list.removeAll { it.taskUuid == task.taskUuid }; list.add(task) }
    }

    fun remove(accountId: String, taskUuid: String): Boolean = tasks[accountId]?.let { synchronized(it) { it.removeAll { t -> t.taskUuid == taskUuid } } } ?: false

    fun tasks(accountId: String): List<Task> =
        tasks[accountId]?.let { synchronized(it) { it.sortedByDescending { t -> t.gmtCreate } } } ?: emptyList()

    fun task(accountId: String, taskUuid: String): Task? = tasks(accountId).firstOrNull { it.taskUuid == taskUuid }

    fun grantAccess(accessToken: String, accountId: String) { accessTokens[accessToken] = accountId }

    fun accountOf(accessToken: String): String? = accessTokens[accessToken]
}
