/*
 * Character-count limits for the nickname and job profile fields.
 */
package com.obtaren.qwnote.account

object AccountConst {
    // 昵称最大长度（字符数）
    const val MAX_NICKNAME_LENGTH = 20

    // 岗位信息每字段最大长度（字符数）
    const val MAX_JOB_FIELD_LENGTH = 20

    // 岗位说明最大长度（字符数）
    const val MAX_JOB_DESCRIPTION_LENGTH = 500
}
