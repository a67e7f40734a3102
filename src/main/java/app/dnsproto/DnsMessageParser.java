/*
 * Reads the address records out of a DNS reply. The reply repeats the question, so its answers
 * start where the query ended (answerOffset). A reply with an error code gives no answers; records
 * of other types (CNAME ...) are skipped, and a reply cut short ends the list where it breaks.
 */
package app.dnsproto;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public final class DnsMessageParser {
    public final byte[] data;
    public final int answerOffset;
    public final DnsRecordType type;

    public DnsMessageParser(byte[] data, int answerOffset, DnsRecordType type) {
        this.data = data;
        this.answerOffset = answerOffset;
        this.type = type;
    }

    public ArrayList<DnsAnswer> parse() throws UnknownHostException {
        ArrayList<DnsAnswer> answers = new ArrayList<>();
        if (data.length < 12 || (u16(2) & 0x0F) != 0) {
            return answers;
        }
        int count = u16(6);
        int pos = answerOffset;
        for (int i = 0; i < count; i++) {
            pos = skipName(pos);
            if (pos < 0 || pos + 10 > data.length) {
                break;
            }
            DnsRecordType recordType = DnsRecordType.fromCode(u16(pos));
            int ttl = ((u16(pos + 4) << 16) | u16(pos + 6));
            int length = u16(pos + 8);
            pos += 10;
            if (pos + length > data.length) {
                break;
            }
            if ((recordType == DnsRecordType.A && length == 4) || (recordType == DnsRecordType.AAAA && length == 16)) {
                byte[] address = new byte[length];
                System.arraycopy(data, pos, address, 0, length);
                answers.add(new DnsAnswer(recordType, ttl, InetAddress.getByAddress(address).getHostAddress()));
            }
            pos += length;
        }
        return answers;
    }

    private int u16(int pos) {
        return ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
    }

    /** Position after the (possibly compressed) name at pos, or -1 past the end. */
    private int skipName(int pos) {
        while (pos < data.length) {
            int length = data[pos] & 0xFF;
            if (length == 0) {
                return pos + 1;
            }
            if ((length & 0xC0) == 0xC0) {
                return pos + 2;
            }
            pos += length + 1;
        }
        return -1;
    }
}
