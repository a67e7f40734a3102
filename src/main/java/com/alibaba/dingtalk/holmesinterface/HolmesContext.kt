/*
 * Pairs optional trace parameters with an optional submit listener, both mutable.
 */
package com.alibaba.dingtalk.holmesinterface

import app.holmes.HolmesSubmitListener
import app.holmes.HolmesTraceParams

data class HolmesContext(
    var holmesTraceParams: HolmesTraceParams?,
    var onSubmitListener: HolmesSubmitListener?
)
