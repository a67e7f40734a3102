/*
 * Function object that turns each mission into an audio memo item by delegating to the held
 * DefaultMelvaDorService, returning an untyped result.
 */
package app.melvador

import com.obtaren.qwnote.quabezo.melvador.DefaultMelvaDorService
import com.obtaren.qwnote.quabezo.melvador.rpc.model.MissionInfoModel

internal class MissionToMelvaDorMapper(
    private val service: DefaultMelvaDorService
) : (MissionInfoModel) -> Any? {
    override fun invoke(mission: MissionInfoModel): Any? {
        return service.toMelvaDorItem(mission)
    }
}
