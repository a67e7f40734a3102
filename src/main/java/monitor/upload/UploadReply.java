/*
 * An upload handler that answers whether a path, such as [module, monitorPoint], matches what it
 * was set up to take in detail.
 */
package monitor.upload;

import java.util.List;

public interface UploadReply extends UploadHandler {
    boolean matches(List<String> path);
}
