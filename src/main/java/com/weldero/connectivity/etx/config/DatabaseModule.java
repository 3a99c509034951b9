/*
 * Configures MyBatis under Guice for the "etxdata" environment, using JDBC transactions, type
 * handlers for ETXID, Date and byte[], a statement interceptor and seventeen mapper interfaces.
 * initialize runs first and stores the database properties in a static field. getDataSource reads
 * that field the first time a DataSource is requested, builds one pool from it and caches it for
 * every later request. shutdown closes that pool and clears the cache, so the next request builds
 * a fresh pool from whatever properties are then stored. The retention and batch-size helpers are
 * static and do not need the module to have run.
 */
package com.weldero.connectivity.etx.config;

import com.google.inject.Provider;
import com.mchange.v2.c3p0.PooledDataSource;
import com.weldero.connectivity.etx.core.DbDataSourceFactory;
import com.weldero.connectivity.etx.core.mappers.AdminMapper;
import com.weldero.connectivity.etx.core.mappers.AppDiscoveryMapper;
import com.weldero.connectivity.etx.core.mappers.AttributeCollectionMapper;
import com.weldero.connectivity.etx.core.mappers.BlobTypeHandler;
import com.weldero.connectivity.etx.core.mappers.DateTypeHandler;
import com.weldero.connectivity.etx.core.mappers.ETXIDTypeHandler;
import com.weldero.connectivity.etx.core.mappers.EventsMapper;
import com.weldero.connectivity.etx.core.mappers.LogMapper;
import com.weldero.connectivity.etx.core.mappers.MessageMapper;
import com.weldero.connectivity.etx.core.mappers.MyBatisStatementInterceptor;
import com.weldero.connectivity.etx.core.mappers.NodeGroupMapper;
import com.weldero.connectivity.etx.core.mappers.NodeModelMapper;
import com.weldero.connectivity.etx.core.mappers.PackagesMapper;
import com.weldero.connectivity.etx.core.mappers.ReportingMapper;
import com.weldero.connectivity.etx.core.mappers.RuntimePackagesMapper;
import com.weldero.connectivity.etx.core.mappers.SharingListMapper;
import com.weldero.connectivity.etx.core.mappers.SimpleNodeMapper;
import com.weldero.connectivity.etx.core.mappers.SiteMapper;
import com.weldero.connectivity.etx.core.mappers.UserGroupsMapper;
import com.weldero.connectivity.etx.core.mappers.XMapper;
import com.weldero.connectivity.etx.core.mappers.XappIconMapper;
import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.server.ServerMain;

import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.mybatis.guice.MyBatisModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MyBatis over a c3p0 pool on the local etxdb. Each mapper's statements come from the XML at the
 * mapper's resource path (com/weldero/connectivity/etx/core/mappers/XxxMapper.xml).
 */
public class DatabaseModule extends MyBatisModule {

  /**
   * Used only by shutdown, to report a pool that fails to close.
   */
  private static final Logger logger = LoggerFactory.getLogger(DatabaseModule.class);
  /**
   * Returned unchanged by getDeleteBatchSize.
   */
  private static final int DELETE_BATCH_SIZE = 10000;

  /**
   * Null until initialize runs; getDataSource reads it, so a DataSource can only be built after
   * the module has initialized.
   */
  private static Properties dbProperties;
  /**
   * The one shared pool; it is read and written only inside the class-locked synchronized methods
   * getDataSource and shutdown.
   */
  private static DataSource dataSource;

  @Override
  protected void initialize() {
    // Runs every time a module instance initializes, replacing the properties shared by all
    // instances.
    dbProperties = ServerMain.getInstance().loadDbProperties();
    environmentId("etxdata");
    // The provider is only a reference to getDataSource, so no pool exists until MyBatis first
    // asks for a DataSource.
    bindDataSourceProvider((Provider<DataSource>) DatabaseModule::getDataSource);
    bindTransactionFactoryType(JdbcTransactionFactory.class);
    handleType(ETXID.class).with(ETXIDTypeHandler.class);
    handleType(Date.class).with(DateTypeHandler.class);
    // The raw Class cast lets the handler be registered for the byte[] key even though its generic
    // type does not match.
    handleType(byte[].class).with((Class) BlobTypeHandler.class);
    addInterceptorClass(MyBatisStatementInterceptor.class);
    addMapperClasses(Arrays.<Class<?>>asList(AdminMapper.class, AppDiscoveryMapper.class, AttributeCollectionMapper.class,
        EventsMapper.class, LogMapper.class, MessageMapper.class, NodeGroupMapper.class, NodeModelMapper.class,
        PackagesMapper.class, ReportingMapper.class, RuntimePackagesMapper.class, SharingListMapper.class,
        SimpleNodeMapper.class, SiteMapper.class, UserGroupsMapper.class, XMapper.class, XappIconMapper.class));
  }

  /**
   * Lazy, class-locked creation, so concurrent first calls still build just one pool.
   */
  private static synchronized DataSource getDataSource() {
    if (dataSource == null) {
      Properties p = new Properties();
      // Copies four db.* keys to the property names the factory reads; db.port and db.opt are not
      // passed on.
      p.setProperty("driverClass", dbProperties.getProperty("db.driver"));
      p.setProperty("jdbcUrl", dbProperties.getProperty("db.url"));
      p.setProperty("user", dbProperties.getProperty("db.user"));
      p.setProperty("password", dbProperties.getProperty("db.pass"));
      DbDataSourceFactory factory = new DbDataSourceFactory();
      factory.setProperties(p);
      dataSource = factory.getDataSource();
    }
    return dataSource;
  }

  /**
   * The connection properties in use (db.url, db.driver, db.port, db.opt, db.user, db.pass).
   */
  public static Properties getDbProperties() {
    return dbProperties;
  }

  /**
   * The date before which data is past a retention of the given days, or null when days is not
   * positive (kept forever).
   */
  public static Date getRetentionThreshold(int days) {
    // Zero or negative retention yields null, so callers must treat null as "delete nothing"; for
    // example, 30 days gives now minus 2,592,000,000 ms.
    if (days <= 0) {
      return null;
    }
    return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
  }

  /**
   * Rows removed per statement by batched deletes.
   */
  public static int getDeleteBatchSize() {
    return DELETE_BATCH_SIZE;
  }

  /**
   * Closes the connection pool; the next injector opens a new one.
   */
  public static synchronized void shutdown() {
    // Only a c3p0 PooledDataSource is closed; any other DataSource is just dropped.
    if (dataSource instanceof PooledDataSource) {
      try {
        ((PooledDataSource) dataSource).close();
      } catch (Exception e) {
        // The failure is logged instead of thrown, so the reference below is still cleared and a
        // later getDataSource builds a new pool.
        logger.warn("Closing the datastore connection pool failed", e);
      }
    }
    dataSource = null;
  }
}
