/*
 * Turns a collected-minutes response into a page by passing it to the repository's toPage.
 */
package minutes.list

import com.obtaren.qwnote.paas.home.data.MinutesListRepository
import com.obtaren.qwnote.paas.home.rpc.model.QueryCollectedMinutesRspModel

internal class CollectedMinutesPageMapper(private val repository: MinutesListRepository) : (QueryCollectedMinutesRspModel) -> Any? {
    override fun invoke(model: QueryCollectedMinutesRspModel): Any? {
        // The result is returned as Any?, so callers must cast it themselves.
        return repository.toPage(model)
    }
}
