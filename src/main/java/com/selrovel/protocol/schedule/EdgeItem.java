/*
 * Holds one named edge entry with four ordered address lists: long and short links, each for IPv4
 * and IPv6. A codec fills the fields through decode. The move and remove methods reorder or trim
 * these lists in place. selectVip and selectShortVip take the head of their lists, so moving an
 * address to the front or back changes which address gets picked next. compareTo puts items with a
 * later lastLoginTime first.
 */
package com.selrovel.protocol.schedule;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;
import app.deviceinfo.StringUtils2;

public final class EdgeItem implements Decodable, Comparable {

    @FieldIndex(1)
    public String name;
    @FieldIndex(4)
    public List<String> ipNodes;
    @FieldIndex(8)
    public List<String> shortNodes;
    @FieldIndex(5)
    public Long lastLoginTime;
    @FieldIndex(6)
    public Long expireTime;
    @FieldIndex(9)
    public List<String> ipv6List;
    @FieldIndex(10)
    public List<String> shortIpv6List;

    /**
     * The switch cases follow the FieldIndex values, which do not run in order: 1, 4, 8, 5, 6, 9,
     * 10. Unknown indices are ignored, and list values are stored as given, not copied.
     */
    @Override
    public void decode(final int index, final Object value) {
        switch (index) {
            case 1:
                name = (String) value;
                break;
            case 4:
                ipNodes = (List<String>) value;
                break;
            case 8:
                shortNodes = (List<String>) value;
                break;
            case 5:
                lastLoginTime = (Long) value;
                break;
            case 6:
                expireTime = (Long) value;
                break;
            case 9:
                ipv6List = (List<String>) value;
                break;
            case 10:
                shortIpv6List = (List<String>) value;
                break;
            default:
                break;
        }
    }

    /**
     * The order is descending by lastLoginTime. For example, 200 against 100 returns -1, so 200
     * sorts first. This returns 0 when both times are null, 1 when only this item's time is null,
     * and -1 when only the other item's time is null, so items without a time go toward the end.
     */
    @Override
    public int compareTo(final Object o) {
        final EdgeItem edgeItem = (EdgeItem) o;
        if (lastLoginTime == null) return edgeItem.lastLoginTime == null ? 0 : 1;
        if (edgeItem.lastLoginTime == null) return -1;
        if (lastLoginTime > edgeItem.lastLoginTime) return -1;
        if (lastLoginTime < edgeItem.lastLoginTime) return 1;
        return 0;
    }

    public boolean isEmpty() {
        return ipNodes == null || ipNodes.isEmpty();
    }

    public boolean isIPv6Empty(){
        return ipv6List == null || ipv6List.isEmpty();
    }

    public boolean isShortIPv6VipEmpty(){
        return shortIpv6List == null || shortIpv6List.isEmpty();
    }

    public boolean isShortVipEmpty() {
        return shortNodes == null || shortNodes.isEmpty();
    }

    /**
     * 在所有数据都为空的情况下返回true
     *
     * @return true:数据为空
     */
    public boolean isAllEmpty() {
        // This is true only when all four lists are null or empty.
        return isEmpty(true, false) && isEmpty(true, true) && isEmpty(false, true) && isEmpty(false, false);
    }

    /**
     * 判断指定的数据源是否为空
     *
     * @param shortIP 为true的时候判断数据源是短链，为false的时候判断长链
     * @param ipv6    为true的时候判断数据源是为IPv6，false的时候判断ipv4
     * @return 数据源为空的时候返回true,否则返回false
     */
    public boolean isEmpty(boolean shortIP, boolean ipv6) {
        // shortIP chooses between shortNodes and ipNodes, and ipv6 chooses the IPv6 list in either
        // case. For example, (true, false) checks shortNodes.
        return shortIP ? (ipv6 ? isShortIPv6VipEmpty() : isShortVipEmpty()) : (ipv6 ? isIPv6Empty() : isEmpty());
    }

    /**
     * List.remove removes only the first match and returns false when the address is absent, in
     * which case the list is unchanged. For example, [a,b,c] with c gives [c,a,b].
     */
    public void moveToFirst(String vip, boolean ipv6) {
        if (StringUtils2.isEmpty(vip)) {
            return;
        }
        if (ipv6) {
            if (ipv6List == null) return;
            if (ipv6List.remove(vip)) {
                ipv6List.add(0, vip);
            }
        } else {
            if (ipNodes == null) return;
            if (ipNodes.remove(vip)) {
                ipNodes.add(0, vip);
            }
        }
    }

    public void moveToTail(String vip) {
        moveToTail(vip, false);
    }

    /**
     * This works like moveToFirst but re-appends the address. For example, [a,b,c] with a gives
     * [b,c,a], so the next selectVip returns b.
     */
    public void moveToTail(String vip, boolean ipv6) {
        if (StringUtils2.isEmpty(vip)) {
            return;
        }
        if (ipv6) {
            if (ipv6List == null) return;
            if (ipv6List.remove(vip)) {
                ipv6List.add(vip);
            }
        } else {
            if (ipNodes == null) return;
            if (ipNodes.remove(vip)) {
                ipNodes.add(vip);
            }
        }
    }

    /**
     * This reorders the short-link lists in the same way as moveToFirst; an address that is absent
     * leaves the list unchanged.
     */
    public void moveShortVipToFirst(String vip, boolean ipv6) {
        if (StringUtils2.isEmpty(vip)) {
            return;
        }
        if (ipv6) {
            if (shortIpv6List == null) return;
            if (shortIpv6List.remove(vip)) {
                shortIpv6List.add(0, vip);
            }
        } else {
            if (shortNodes == null) return;
            if (shortNodes.remove(vip)) {
                shortNodes.add(0, vip);
            }
        }
    }

    public void moveShortVipToTail(String vip) {
        moveShortVipToTail(vip, false);
    }

    public void moveShortVipToTail(String vip, boolean ipv6) {
        if (StringUtils2.isEmpty(vip)) {
            return;
        }
        if (ipv6) {
            if (shortIpv6List == null) return;
            if (shortIpv6List.remove(vip)) {
                shortIpv6List.add(vip);
            }
        } else {
            if (shortNodes == null) return;
            if (shortNodes.remove(vip)) {
                shortNodes.add(vip);
            }
        }
    }

    public void removeVip(String vip) {
        removeVip(vip, false);
    }

    /**
     * An empty address or a null list makes this do nothing. Only the first matching entry is
     * removed.
     */
    public void removeVip(String vip, boolean ipv6) {
        if (StringUtils2.isEmpty(vip)) {
            return;
        }
        if (ipv6) {
            if (ipv6List == null) return;
            ipv6List.remove(vip);
        } else {
            if (ipNodes == null) return;
            ipNodes.remove(vip);
        }
    }

    public void removeShortVip(String vip) {
        removeShortVip(vip, false);
    }

    public void removeShortVip(String vip, boolean ipv6) {
        if (StringUtils2.isEmpty(vip)) {
            return;
        }
        if (ipv6) {
            if (shortIpv6List == null) return;
            shortIpv6List.remove(vip);
        } else {
            if (shortNodes == null) return;
            shortNodes.remove(vip);
        }
    }

    /**
     * This returns null for a null or empty list; otherwise it returns the current head, which the
     * move methods control.
     */
    public String selectVip() {
        if (ipNodes == null || ipNodes.size() <= 0) {
            return null;
        }
        return ipNodes.get(0);
    }

    public String selectShortVip() {
        if (shortNodes == null || shortNodes.size() <= 0) {
            return null;
        }
        return shortNodes.get(0);
    }


    @Override
    public String toString() {
        return "EdgeItem{" +
                "name='" + name + '\'' +
                ", ipNodes=" + ipNodes +
                ", shortNodes=" + shortNodes +
                ", lastLoginTime=" + lastLoginTime +
                ", expireTime=" + expireTime +
                ", ipv6Nodes=" + ipv6List +
                ", ipv6ShortNodes=" + shortIpv6List +
                '}';
    }

}
