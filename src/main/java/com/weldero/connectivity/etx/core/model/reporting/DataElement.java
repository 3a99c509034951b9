package com.weldero.connectivity.etx.core.model.reporting;

import java.io.Serializable;
import java.util.Date;

/**
 * One point of a report graph: the peak value in the period starting at dataTime, -1 for no data.
 * A point is final once the report generation has covered its period.
 */
public class DataElement implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date dataTime;
	private int maxValue;
	private boolean finalValue = true;

	public Date getDataTime() {
		return dataTime;
	}

	public void setDataTime(Date dataTime) {
		this.dataTime = dataTime;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

	public boolean isFinalValue() {
		return finalValue;
	}

	public void setFinalValue(boolean finalValue) {
		this.finalValue = finalValue;
	}
}
