// Stand-in for the Mozi conference SDK: result callback of its asynchronous calls.
package com.alibaba.android.mozisdk.utils

interface DDCallback<T> {
    fun onSuccess(result: T?)
    fun onFail(failure: DDFailure?)
}

class DDFailure(val errCode: String?, val errMsg: String?)
