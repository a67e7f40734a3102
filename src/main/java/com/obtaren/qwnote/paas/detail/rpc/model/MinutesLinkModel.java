/*
 * Describes a document linked to the minutes: its id, the owner and last modifier with their nicks
 * and avatars, the url and title, creation and modification times, its type, an auth media id, the
 * sharers and an icon. decode maps indexes 1 to 16 onto these fields, one call at a time.
 */
package com.obtaren.qwnote.paas.detail.rpc.model;

import java.util.List;

import app.codec.FieldIndex;
import app.codec.Decodable;

public final class MinutesLinkModel implements Decodable {

    @FieldIndex(1)
    public Long linkId;

    @FieldIndex(2)
    public String owner;

    @FieldIndex(3)
    public String modifier;

    @FieldIndex(4)
    public String url;

    @FieldIndex(5)
    public String title;

    /**
     * gmtCreate and gmtModified are plain Long numbers, and this class does not fix their unit.
     */
    @FieldIndex(6)
    public Long gmtCreate;

    @FieldIndex(7)
    public Long gmtModified;

    @FieldIndex(8)
    public String docType;

    @FieldIndex(9)
    public String ownerNick;

    @FieldIndex(10)
    public String ownerAvatar;

    @FieldIndex(11)
    public String modifierNick;

    @FieldIndex(12)
    public String modifierAvatar;

    @FieldIndex(13)
    public String authMediaId;

    @FieldIndex(14)
    public String type;

    // 分享人
    @FieldIndex(15)
    public List<String> shareUsers;

    @FieldIndex(16)
    public String iconUrl;

    @Override
    public void decode(int i, Object o) {
        // Index 8 sets docType and index 14 sets type. These are separate fields, so neither is
        // ever filled from the other.
        switch (i) {
            case 1:
                linkId = (Long) o;
                break;
            case 2:
                owner = (String) o;
                break;
            case 3:
                modifier = (String) o;
                break;
            case 4:
                url = (String) o;
                break;
            case 5:
                title = (String) o;
                break;
            case 6:
                gmtCreate = (Long) o;
                break;
            case 7:
                gmtModified = (Long) o;
                break;
            case 8:
                docType = (String) o;
                break;
            case 9:
                ownerNick = (String) o;
                break;
            case 10:
                ownerAvatar = (String) o;
                break;
            case 11:
                modifierNick = (String) o;
                break;
            case 12:
                modifierAvatar = (String) o;
                break;
            case 13:
                authMediaId = (String) o;
                break;
            case 14:
                type = (String) o;
                break;
            // shareUsers receives the List object itself. Its elements are taken to be Strings and
            // are not checked until they are read.
            case 15:
                shareUsers = (List<String>) o;
                break;
            case 16:
                iconUrl = (String) o;
                break;
            // An index above 16 or below 1 is dropped.
            default:
                break;
        }

    }
}
