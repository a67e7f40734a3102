/*
 * Describes a media item by its file type and a deprecated burn flag, and builds a debug string.
 */
package app.media;

import app.holmes.StringUtils2;

import java.util.Arrays;

public final class MediaId {

    public final MediaFileType type;
    @Deprecated
    public boolean burn = false;

    public MediaId(MediaFileType mediaFileType) {
        this.type = mediaFileType;
    }

    @Override
    public final String toString() {
        // Only type and burn come from the object; every other field prints as a fixed 0 or null,
        // as in "MediaId{type=IMAGE_PNG, sequence=0, burn=false, ...".
        StringBuilder sb = new StringBuilder();
        sb.append("MediaId{type=");
        sb.append(this.type);
        sb.append(", sequence=0, burn=");
        sb.append(this.burn);
        sb.append(", height=0, width=0, idc=0, extType='null', authType=0");
        sb.append(", randomFactor=");
        sb.append(Arrays.toString((byte[]) null));
        sb.append(", version=0, openId=0, bizType=");
        return StringUtils2.appendChar(sb, null, '}');
    }
}
