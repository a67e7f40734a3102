/*
 * Turns a fetched-minutes response into a page by calling the repository's toPage with false.
 */
package minutes.list

import com.obtaren.qwnote.paas.home.data.MinutesListRepository
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListRspModel

internal class FetchedMinutesPlainPageMapper(private val repository: MinutesListRepository) : (FetchMinutesDataListRspModel) -> Any? {
    override fun invoke(model: FetchMinutesDataListRspModel): Any? {
        // This flag is the only difference from FetchedMinutesPageMapper, which passes true for
        // the same input.
        return repository.toPage(model, false)
    }
}
