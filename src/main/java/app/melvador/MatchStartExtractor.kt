/*
 * Maps a regex match to the index where its matched range starts.
 */
package app.melvador

import kotlin.text.MatchResult

object MatchStartExtractor : (MatchResult) -> Int {
    override fun invoke(match: MatchResult): Int = match.range.first
}
