/*
 * Replaces the data source held by MyBatis's unpooled factory with a c3p0 ComboPooledDataSource,
 * so the factory hands out pooled connections.
 */
package com.weldero.connectivity.etx.core;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSourceFactory;

/**
 * A factory of pooled datasources
 */
public class DbDataSourceFactory extends UnpooledDataSourceFactory {

	public DbDataSourceFactory() {
		ComboPooledDataSource ds = new ComboPooledDataSource();
		this.dataSource = ds;
	}
}
