/*
 * Contract for one flow control check: checkRequest returns null to let a request through, or a
 * Decision describing the limit.
 */
package app.flowcontrol;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

/**
 * Description: 限流处理
 */
public interface FlowHandler {

    public static final class Decision {
        public boolean limited;// 是否限流
        public byte[] body;// 限流时返回的内容
    }

    public Decision checkRequest(Request request);

    public void onResponse(Request request, Response response);

}
