/*
 * Watches one file through Android's FileObserver. On each MODIFY event it rereads the task's
 * length from disk and asks the UploadManager to start the upload. Events arrive only after
 * startWatching is called, and the path argument is ignored.
 */
package app.upload;

import android.os.FileObserver;

import java.io.File;

public final class TaskFileObserver extends FileObserver
{
    public final UploadTask task;
    public final UploadManager manager;

    public TaskFileObserver(UploadManager manager, String filePath, UploadTask task)
    {
        super(filePath);

        this.manager = manager;
        this.task = task;
    }

    @Override
    final public void onEvent(int event, String path)
    {
        switch (event)
        {
            case FileObserver.MODIFY: {
                // update file length
                this.task.fileLength = new File(this.task.filePath).length();
                // start upload
                this.manager.startUpload(this.task);
                break;
            }
            default: {
                return;
            }
        }
    }

}
