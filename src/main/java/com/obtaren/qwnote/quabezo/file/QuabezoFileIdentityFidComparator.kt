/*
 * Orders file identities by fid ascending and ignores deviceId, so identities with equal fid on
 * different devices compare as equal.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity

/** 合并分片之间的拼接顺序：按 fid 升序。 */
internal class QuabezoFileIdentityFidComparator : Comparator<QuabezoFileIdentity> {
    override fun compare(
        left: QuabezoFileIdentity,
        right: QuabezoFileIdentity,
    ): Int = compareValues(left.fid, right.fid)
}
