/*
 * Builds a standard recursive DNS query for one host and record type: a 12-byte header with a
 * random id, the RD flag and one question, then the host as length-prefixed labels, the type code
 * and class IN.
 */
package app.dnsproto;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public final class DnsQueryBuilder {
    private static final Random RANDOM = new Random();
    public final String host;
    public final DnsRecordType type;

    public DnsQueryBuilder(String host, DnsRecordType type) {
        this.host = host;
        this.type = type;
    }

    public byte[] build() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(RANDOM.nextInt(0x10000));
        out.writeShort(0x0100);
        out.writeShort(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        for (String label : host.split("\\.")) {
            if (label.isEmpty()) {
                continue;
            }
            byte[] text = label.getBytes(StandardCharsets.US_ASCII);
            out.writeByte(text.length);
            out.write(text);
        }
        out.writeByte(0);
        out.writeShort(type.code);
        out.writeShort(1);
        return bytes.toByteArray();
    }
}
