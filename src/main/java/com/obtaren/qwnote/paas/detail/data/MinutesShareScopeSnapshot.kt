/*
 * A read-only snapshot of a task's share settings. Only access is public. The nullable fields may
 * be absent, and the two maps hold default role codes and role sub-resource ids keyed by scope.
 */
package com.obtaren.qwnote.paas.detail.data

class MinutesShareScopeSnapshot(
    val access: MinutesShareAccess,
    internal val scope: Int,
    internal val roleCode: String?,
    internal val orgOpenScope: Int?,
    internal val canSearch: Boolean?,
    internal val canRecommend: Boolean?,
    internal val requirePassword: Boolean?,
    internal val password: String?,
    internal val expireAt: Long?,
    internal val expireDays: Int?,
    internal val defaultRoleCodeByScope: Map<Int, String?>,
    internal val roleSubResourceIdsByScope: Map<Int, List<String>?>
)
