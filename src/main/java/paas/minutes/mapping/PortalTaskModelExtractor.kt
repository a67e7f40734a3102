/*
 * A stateless singleton function that takes the portal task model out of a minutes item, or
 * returns null.
 */
package paas.minutes.mapping

import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel
import com.obtaren.qwnote.paas.model.MinutesItem

internal object PortalTaskModelExtractor : (MinutesItem) -> PortalTaskModel? {
    override fun invoke(item: MinutesItem): PortalTaskModel? = item.portalTaskModel()
}
