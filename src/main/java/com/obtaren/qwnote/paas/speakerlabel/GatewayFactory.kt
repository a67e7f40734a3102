/*
 * Creates a fresh RpcMinutesDetailGateway on each call, acting as a zero-argument gateway factory.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.paas.detail.data.RpcMinutesDetailGateway

internal object GatewayFactory : () -> RpcMinutesDetailGateway {
    override fun invoke(): RpcMinutesDetailGateway = RpcMinutesDetailGateway()
}
