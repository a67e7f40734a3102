/*
 * Holds a fixed chain of limiters and asks each in turn about an outgoing request. The first
 * non-null Decision wins and stops the chain.
 */
package app.flowcontrol;

import com.selrovel.protocol.core.Request;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Description: 应用层限流管理器
 */
public final class FlowControlManager {

    public static volatile FlowControlManager instance = null;

    public final CopyOnWriteArrayList<FlowHandler> handlers
            = new CopyOnWriteArrayList<FlowHandler>();

    // 实现单例模式
    public static FlowControlManager getInstance() {
        // Double-checked locking; the volatile field makes other threads see a fully built
        // instance.
        if (null == instance) {
            synchronized (FlowControlManager.class) {
                if (null == instance) {
                    instance = new FlowControlManager();
                }
            }
        }
        return instance;
    }

    /**
     * The order sets priority. A server-imposed wait is checked first, so a request blocked there
     * never raises the frequency or concurrency counters.
     */
    public FlowControlManager() {
        //没有过多操作，初始化的时候把监听加上就可以了
        handlers.add(new ServerWaitLimiter());
        handlers.add(new FrequencyLimiter());
        handlers.add(new QueueNumLimiter());
    }

    /**
     * 检查限流
     */
    public final FlowHandler.Decision checkFlowControl(final Request request) {
        if (null == request)
            return null;

        FlowHandler.Decision decision = null;
        for (FlowHandler handler : handlers) {
            // 检查请求，得出结论
            decision = handler.checkRequest(request);
            if (null != decision)
                return decision;
        }
        return null;
    }


}
