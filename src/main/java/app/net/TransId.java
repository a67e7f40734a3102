/*
 * Same prefix-and-sequence id as SequenceId, kept as its own type for transaction ids.
 */
package app.net;

public final class TransId extends SequenceId {

    public TransId(String prefix, int sequence) {
        super(prefix, sequence);
    }
}
