package app.router;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A domain list is taken only with a valid signature. */
@RunWith(RobolectricTestRunner.class)
public class AladdinParserTest {
    @Test
    public void unsignedDomainListIsRejected() {
        String body = "{\"domainList\":[{\"name\":\"lws.selrovel.com\",\"ipList\":[\"10.0.0.1\"]}]}";
        assertNull(AladdinParser.parseDomains(3600000L, body, null));
    }
}
