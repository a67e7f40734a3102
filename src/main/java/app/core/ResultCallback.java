/*
 * Callback that receives an async result, or an error code and message.
 */
package app.core;

/**
 * 用于异步操作后的回调目标方法
 */
public interface ResultCallback<T> {

    void onSuccess(T data);

    void onException(String code, String errMsg);
}
