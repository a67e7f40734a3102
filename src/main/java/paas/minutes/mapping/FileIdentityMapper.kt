/*
 * Maps a portal task to a file identity by delegating to the minutes list service, so the service
 * call can be passed where a plain function is expected.
 */
package paas.minutes.mapping

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.minutes.QuabezoMinutesListServiceImpl
import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel

internal class FileIdentityMapper(
    private val service: QuabezoMinutesListServiceImpl
) : (PortalTaskModel) -> QuabezoFileIdentity? {
    override fun invoke(portalTask: PortalTaskModel): QuabezoFileIdentity? = service.fileIdentity(portalTask)
}
