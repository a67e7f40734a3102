/*
 * Turns a numeric policy id into permission checks by threshold: a lower type value carries more
 * rights, and a null id grants nothing.
 */
package com.obtaren.qwnote.paas.detail.model

enum class MinutesRoleType(val type: Long) {
    MONITOR(-1),
    MANAGER(0),
    OWNER(1),
    EDITOR(2),
    READ_DOWNLOAD(3),
    READ(4);


    companion object {
        fun hasOwnerPermission(policyId: Long?): Boolean {
            return policyId != null && (policyId <= OWNER.type)
        }

        /**
         * Example: policyId 2 (EDITOR) and -1 (MONITOR) both pass, while 3 (READ_DOWNLOAD) fails.
         */
        fun canEdit(policyId: Long?): Boolean {
            return policyId != null && (policyId <= EDITOR.type)
        }

        fun canDownload(policyId: Long?): Boolean {
            return policyId != null && (policyId <= READ_DOWNLOAD.type)
        }
    }
}
