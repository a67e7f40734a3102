/*
 * Runnable that passes its manager and task to UploadManager.prepare, on whichever thread runs it,
 * and does nothing else.
 */
package app.upload;

public final class TaskRunnable implements Runnable
{
    public final UploadTask task;
    public final UploadManager manager;

    public TaskRunnable(UploadManager manager, UploadTask task)
    {
        this.manager = manager;
        this.task = task;
    }

    @Override
    final public void run()
    {
        UploadManager.prepare(this.manager, this.task);
    }
}
