/*
 * Names shared by full-flow tasks; CustomError is an error that carries its own code.
 */
package com.alibaba.doraemon.impl.statistics.unify;

public final class StepNames {
    private StepNames() {
    }

    public interface CustomError {
        String getErrorCode();
    }
}
