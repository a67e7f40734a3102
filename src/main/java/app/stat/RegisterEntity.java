/*
 * Describes one registered monitor point as a database row: module, monitorPoint, the
 * commit-detail flag, and the measure and dimension sets serialized to JSON. The parsed sets,
 * extra and key are kept in memory only. Instances are pooled, so fill and clean set and reset the
 * identity fields. equals and hashCode compare only extra, module and monitorPoint, so a freshly
 * filled lookup entity matches one already stored as a map key.
 */
package app.stat;

import android.text.TextUtils;

import com.alibaba.analytics.core.db.Entity;
import com.alibaba.analytics.core.db.annotation.Column;
import com.alibaba.analytics.core.db.annotation.Ingore;
import com.alibaba.analytics.core.db.annotation.TableName;
import com.alibaba.fastjson.JSON;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.ArrayList;

import app.pool.Poolable;
import monitor.stat.SyncInitializer;
import monitor.upload.UploadHandler;
import monitor.upload.UploadManager;
import monitor.upload.UploadReply;

@TableName("stat_register_temp")
public final class RegisterEntity extends Entity implements Poolable {
    @Column("dimensions")
    public String dimensions;

    @Column("is_commit_detail")
    public boolean commitDetail;

    @Column("module")
    public String module;

    @Column("monitor_point")
    public String monitorPoint;

    @Column("measures")
    public String measures;

    @Ingore
    public String extra;

    @Ingore
    public String key;

    @Ingore
    public MeasureSet measureSet;

    @Ingore
    public DimensionSet dimensionSet;

    /**
     * Both sets are serialized once, here; dimensions stays null when no DimensionSet is given,
     * and extra starts as null.
     */
    public RegisterEntity(String module, String monitorPoint, MeasureSet measureSet, DimensionSet dimensionSet, boolean commitDetail) {
        this.module = module;
        this.monitorPoint = monitorPoint;
        this.dimensionSet = dimensionSet;
        this.measureSet = measureSet;
        this.extra = null;
        this.commitDetail = commitDetail;
        if (dimensionSet != null) {
            this.dimensions = JSON.toJSONString(dimensionSet);
        }
        this.measures = JSON.toJSONString(measureSet);
    }

    /**
     * Null fields count as 0. With extra null, module "a" (97) and monitorPoint "b" (98):
     * ((0+31)*31+97)*31+98 = 32896. This must stay consistent with equals, because entities serve
     * as HashMap keys.
     */
    @Override
    public int hashCode() {
        return (((((this.extra == null ? 0 : this.extra.hashCode()) + 31) * 31) + (this.module == null ? 0 : this.module.hashCode())) * 31) + (this.monitorPoint == null ? 0 : this.monitorPoint.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || RegisterEntity.class != obj.getClass()) {
            return false;
        }
        RegisterEntity registerEntity = (RegisterEntity) obj;
        if (this.extra == null) {
            if (registerEntity.extra != null) {
                return false;
            }
        } else if (!this.extra.equals(registerEntity.extra)) {
            return false;
        }
        if (this.module == null) {
            if (registerEntity.module != null) {
                return false;
            }
        } else if (!this.module.equals(registerEntity.module)) {
            return false;
        }
        return this.monitorPoint == null ? registerEntity.monitorPoint == null : this.monitorPoint.equals(registerEntity.monitorPoint);
    }

    /**
     * The first two arguments must be Strings, for module and monitorPoint. extra is set only when
     * a third value is passed; otherwise it keeps its current value, which is null after clean().
     */
    @Override
    public void fill(Object... args) {
        this.module = (String) args[0];
        this.monitorPoint = (String) args[1];
        if (args.length > 2) {
            this.extra = (String) args[2];
        }
    }

    /**
     * Resets the in-memory state before the entity returns to the pool; the serialized dimensions
     * and measures strings are left unchanged.
     */
    @Override
    public void clean() {
        this.module = null;
        this.monitorPoint = null;
        this.extra = null;
        this.commitDetail = false;
        this.dimensionSet = null;
        this.measureSet = null;
        this.key = null;
    }

    @Deprecated
    public RegisterEntity() {
    }

    /**
     * Parses the measures JSON only when no MeasureSet is held and the string is non-empty, then
     * keeps the result. This covers entities built by the no-argument constructor and filled from
     * the measures column.
     */
    public MeasureSet getMeasureSet() {
        if (this.measureSet == null && !TextUtils.isEmpty(this.measures)) {
            this.measureSet = JSON.parseObject(this.measures, MeasureSet.class);
        }
        return this.measureSet;
    }

    /**
     * A missing set imposes no check; when both sets are present, both must accept the values.
     */
    public boolean validate(DimensionValueSet dimensionValueSet, MeasureValueSet measureValueSet) {
        boolean valid = true;
        if (this.dimensionSet != null) {
            valid = this.dimensionSet.valid(dimensionValueSet);
        }
        return this.measureSet != null ? valid && this.measureSet.valid(measureValueSet) : valid;
    }

    /**
     * Returns true at once when commitDetail is set. Otherwise it asks the upload handler
     * registered under SyncInitializer.STAT whether the list [module, monitorPoint] matches, and
     * returns false when there is no such handler.
     */
    public synchronized boolean isCommitted() {
        if (this.commitDetail) {
            return true;
        }
        UploadManager uploadManager = UploadManager.getInstance();
        String module = this.module;
        String monitorPoint = this.monitorPoint;
        UploadHandler uploadHandler = uploadManager.handlers.get(SyncInitializer.STAT);
        if (uploadHandler != null) {
            UploadReply uploadReply = (UploadReply) uploadHandler;
            ArrayList<String> arrayList = new ArrayList<>(2);
            arrayList.add(module);
            arrayList.add(monitorPoint);
            if (uploadReply.matches(arrayList)) {
                return true;
            }
        }
        return false;
    }
}
