/*
 * Predicate that accepts missions whose type is null or 0 and rejects every other type value.
 */
package app.melvador

import com.obtaren.qwnote.quabezo.melvador.rpc.model.MissionInfoModel

object MissionTypeZeroFilter : (MissionInfoModel) -> Boolean {
    override fun invoke(mission: MissionInfoModel): Boolean {
        val type = mission.type
        return type == null || type == 0
    }
}
