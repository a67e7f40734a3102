// Stand-in for the Mozi conference SDK: the account the host app hands to the SDK.
package com.alibaba.android.mozisdk.bean

interface AccountService {
    fun getAvatarMediaId(): String
    fun getNick(): String
    fun getUid(): String
}
