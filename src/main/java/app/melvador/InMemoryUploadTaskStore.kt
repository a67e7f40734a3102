/*
 * Keeps audio memo upload tasks in an insertion-ordered map keyed by task ID, and locks on that
 * map for every read and write so threads see consistent contents. Nothing is persisted, so tasks
 * live only as long as this instance.
 */
package app.melvador

import com.obtaren.qwnote.quabezo.melvador.MelvaDorCreateTask
import com.obtaren.qwnote.quabezo.melvador.MelvaDorTaskPutResult
import com.obtaren.qwnote.quabezo.melvador.MelvaDorUploadTaskStore

internal class InMemoryUploadTaskStore : MelvaDorUploadTaskStore {
    private val tasks = linkedMapOf<String, MelvaDorCreateTask>()

    override fun listIncomplete(): List<MelvaDorCreateTask> = synchronized(tasks) {
        tasks.values.filter { !it.completed && !it.terminalFailure }
    }

    override fun find(scope: String, taskId: String): MelvaDorCreateTask? = synchronized(tasks) {
        // A task ID stored under a different scope reads as absent.
        tasks[taskId]?.takeIf { it.scope == scope }
    }

    override fun putIfAbsent(task: MelvaDorCreateTask): MelvaDorTaskPutResult = synchronized(tasks) {
        // Duplicates are detected by audio path, not task ID. A second task for the same file gets
        // the stored task back with a false flag and is not stored.
        val existing = tasks.values.firstOrNull { it.audioPath == task.audioPath }
        if (existing != null) {
            MelvaDorTaskPutResult(existing, false)
        } else {
            tasks[task.taskId] = task
            MelvaDorTaskPutResult(task, true)
        }
    }

    override fun save(task: MelvaDorCreateTask): Boolean {
        synchronized(tasks) {
            // save overwrites any entry with the same task ID and skips the audio path check that
            // putIfAbsent does.
            tasks[task.taskId] = task
        }
        return true
    }

    override fun currentScope(): String = "audio-memo-test"
}
