package codec;

import static org.junit.Assert.assertEquals;

import com.selrovel.idl.service.ResultError;

import org.junit.Test;

public class JsonCodecTest {
    @Test
    public void packedResultErrorDecodesToItsCodeAndReason() {
        byte[] body = JsonCodec.get("p").encode(new ResultError("4001", "token expired"), false);
        ResultError error = JsonCodec.get("p").decode(body, ResultError.class);
        assertEquals("4001", error.code);
        assertEquals("token expired", error.reason);
    }

    @Test
    public void jsonTypeReadsTextBodies() {
        ResultError error = JsonCodec.get("j").decode("{\"code\":\"500\",\"reason\":\"busy\"}".getBytes(), ResultError.class);
        assertEquals("500", error.code);
        assertEquals("busy", error.reason);
    }
}
