/*
 * Kinds of file operation: recycle, permanent delete, recover, clear red dot and regroup.
 */
package com.obtaren.qwnote.quabezo

enum class QuabezoFileOperation {
    RECYCLE,
    DELETE_PERMANENTLY,
    RECOVER,
    CLEAN_RED_DOT,
    UPDATE_GROUP
}
