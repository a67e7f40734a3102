/*
 * The sync number reader under the name the sync callbacks import.
 */
package parser;

public final class IdParser extends util.IdParser {
}
