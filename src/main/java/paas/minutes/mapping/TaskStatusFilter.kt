/*
 * A predicate that keeps only portal tasks whose status equals 15 and rejects every other value.
 */
package paas.minutes.mapping

import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel

internal object TaskStatusFilter : (PortalTaskModel) -> Boolean {
    override fun invoke(portalTask: PortalTaskModel): Boolean =
        portalTask.status == 15
}
