/*
 * Wraps a stored file's bytes; the setter keeps the given array itself and the getter returns it,
 * with no copy.
 */
package com.weldero.connectivity.etx.core.model;

import java.io.Serializable;

/**
 * Binary content of a stored file.
 */
public class GenericBLOBData implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] data;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
