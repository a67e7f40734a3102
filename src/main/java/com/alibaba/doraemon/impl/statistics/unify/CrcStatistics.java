/*
 * Reports whether a file's CRC check matched, together with the file size, to the statistics
 * artifact obtained from Doraemon. The static initializer registers the monitor point's single
 * dimension and single measure once. Each commit then records one value, and does nothing unless
 * that registration succeeded and the artifact is still available.
 */
package com.alibaba.doraemon.impl.statistics.unify;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

public class CrcStatistics {
	
	private static final String MODULE = "file-crc-match";
	private static final String MONITOR_POINT = "crc";
	private static final String CRC_RES = "crc_res";
	private static final String FILE_SIZE = "file_size";
	/**
	 * Set only after register succeeds, and register is called only from the static initializer.
	 * If the artifact was missing at class load, every later commit returns early.
	 */
	private static boolean sIsRegistered = false;
	
	static {
		register();
	}
	
	public static void commit(long fileSize, boolean isMatched) {
		if (!sIsRegistered) {
			return;
		}
		Statistics stat = (Statistics) Doraemon.getArtifact("STATISTICS");
		if (stat == null) {
			return;
		}
		DimensionValueSet dimensionValueSet = DimensionValueSet.create();
		dimensionValueSet.setValue(CRC_RES, isMatched ? "1" : "0");
		MeasureValueSet measureValueSet = MeasureValueSet.create();
		measureValueSet.setValue(FILE_SIZE, fileSize);
		stat.commit(MODULE, MONITOR_POINT, dimensionValueSet, measureValueSet);
	}
	
	private static void register() {
		if (!sIsRegistered) {
			Statistics stat = (Statistics) Doraemon.getArtifact("STATISTICS");
			if (stat == null) {
				return;
			}
			MeasureSet measureSet = MeasureSet.create();
			measureSet.addMeasure(FILE_SIZE);
			DimensionSet dimensionSet = DimensionSet.create();
			dimensionSet.addDimension(CRC_RES);
			stat.register(MODULE, MONITOR_POINT, dimensionSet, measureSet, false);
			sIsRegistered = true;
		}
	}
}
