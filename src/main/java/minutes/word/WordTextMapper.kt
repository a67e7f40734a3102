/*
 * Turns a word model into its word, or an empty string when null.
 */
package minutes.word

import com.obtaren.qwnote.paas.detail.rpc.model.MinutesWordModel

object WordTextMapper : (MinutesWordModel) -> String {
    override fun invoke(model: MinutesWordModel): String = model.word ?: ""
}
