package com.weldero.connectivity.etx.core.model;

import com.weldero.connectivity.etx.core.model.reporting.DataElement;

/**
 * A report point as read from the report tables: the peak value and, for licence reports, the
 * licences available then.
 */
public class ReportDataElement extends DataElement {

	private static final long serialVersionUID = 1L;

	private int value;

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/** The point alone, without the licences available. */
	public DataElement getDataElement() {
		DataElement element = new DataElement();
		element.setDataTime(getDataTime());
		element.setMaxValue(getMaxValue());
		element.setFinalValue(isFinalValue());
		return element;
	}
}
