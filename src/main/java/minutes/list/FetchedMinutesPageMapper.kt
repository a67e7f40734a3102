/*
 * Turns a fetched-minutes response into a page by calling the repository's toPage.
 */
package minutes.list

import com.obtaren.qwnote.paas.home.data.MinutesListRepository
import com.obtaren.qwnote.paas.home.rpc.model.FetchMinutesDataListRspModel

internal class FetchedMinutesPageMapper(private val repository: MinutesListRepository) : (FetchMinutesDataListRspModel) -> Any? {
    override fun invoke(model: FetchMinutesDataListRspModel): Any? {
        // Passes true as the second argument, while FetchedMinutesPlainPageMapper passes false for
        // the same response type.
        return repository.toPage(model, true)
    }
}
