/*
 * An Executor type that adds no members beyond the inherited execute.
 */
package app.lwp.support;

import java.util.concurrent.Executor;

public interface LogStorage extends Executor {
}
