/*
 * Base class for subscribers to pushed topic messages. Constructing a subclass registers it with
 * the shared TopicRouter under its topic. TopicDispatchTask then decodes each payload into
 * messageType and calls handle. The Responder passed to handle lets the subclass answer with
 * success, failure or a sync rejection.
 */
package app.topic;

import app.deviceinfo.DeviceInfo;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * 服务器推送消息处理Handler, 收到订阅的消息时被调用
 */

public abstract class ReceiverMessageHandler<T> {

    /**
     * The type the payload is decoded into: either the Class given to the constructor or the first
     * generic argument of the subclass.
     */
    public final Type messageType;
    public final String topic;
    public interface Responder {
        String getTopic();
        void succeed();
        void fail(String reason);
        void rejectSync();
    }

    /**
     * @deprecated Please use constructor ReceiverMessageHandler(String topic, Class<T> clazz)
     * @param topic the subscribed topic
     */
    @Deprecated
    public ReceiverMessageHandler(String topic) {
        // Reads T from the subclass declaration, so a class declared as extending
        // ReceiverMessageHandler<Foo> gets Foo. The subclass must extend a parameterized form
        // directly, or the cast fails.
        messageType = ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
        this.topic = topic;
        // The router keys by topic, so a later handler for the same topic replaces an earlier one.
        TopicRouter.INSTANCE.register((ReceiverMessageHandler<Object>) this);
        DeviceInfo.throwInDebug(new String[]{"Please use constructor ReceiverMessageHandler(String topic, Class<T> clazz), topic ", topic});
    }

    public ReceiverMessageHandler(String topic, Class<T> clazz) {
        messageType = clazz;
        this.topic = topic;
        TopicRouter.INSTANCE.register((ReceiverMessageHandler<Object>) this);
    }

    /**
     * handle the topic message with Responder which is used to handle
     * that reply should respond what interface called.
     * @param msg message
     * @param resp response
     */
    public abstract void handle(final T msg, Responder resp);

}
