/*
 * A MyBatis plugin that runs before each statement is prepared and rewrites a pseudo-operator
 * marker, PSEUDO_SQLS.ETXIDEQUAL from the base interceptor, found in the bound SQL. intercept
 * unwraps plugin proxies to reach the real handler's metadata, and getPluginParams decides whether
 * rewriting is needed. replaceETXIDEqualSql then resolves the ETXID named after each marker from
 * the parameter object and turns the marker into either a between range or a plain equals sign.
 * The new SQL is written back into the bound SQL before the chain proceeds.
 */
package com.weldero.connectivity.etx.core.mappers;

import com.weldero.connectivity.etx.core.model.ETXID;
import com.weldero.connectivity.etx.core.model.Query;
import com.weldero.connectivity.etx.core.model.reporting.ReportQuery;

import java.sql.Connection;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.ibatis.binding.MapperMethod;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.ReflectorFactory;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Intercepts(@Signature(
    type = StatementHandler.class,
    method = "prepare", args = {Connection.class , Integer.class}
))
public class MyBatisStatementInterceptor extends MyBatisExecutorBaseInterceptor {

	private static Logger logger = LoggerFactory.getLogger(MyBatisStatementInterceptor.class);
	private static final ObjectFactory DEFAULT_OBJECT_FACTORY = new DefaultObjectFactory();
	private static final ObjectWrapperFactory DEFAULT_OBJECT_WRAPPER_FACTORY = new DefaultObjectWrapperFactory();
	private static final ReflectorFactory DEFAULT_REFLECTOR_FACTORY = new DefaultReflectorFactory();


    // Per-statement flags built fresh for each intercepted call; only standardSql is carried, and
    // it decides whether the SQL is rewritten.
    protected static class PluginParams{

        PluginParams(){}
        
        boolean standardSql=false;

		public boolean isStandardSql() {
			return standardSql;
		}

		public void setStandardSql(boolean standardSql) {
			this.standardSql = standardSql;
		}

		
    }

    private static ConcurrentSkipListSet STANDARD_STATEMENT_CACHE=new ConcurrentSkipListSet();
    // The SQL counts as standard unless the marker text appears somewhere in it; the params
    // argument is not consulted.
    private PluginParams getPluginParams(Object params, String sql){
    	PluginParams pluginParams=new PluginParams();
    	pluginParams.setStandardSql(true);
        if (sql.indexOf( PSEUDO_SQLS.ETXIDEQUAL.value() ) >= 0 ) {
        	pluginParams.setStandardSql(false);
        } 
        return pluginParams;
    }
    
    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        StatementHandler  statementHandler =  (StatementHandler) invocation.getTarget();
        // Unwrap plugin proxies to reach the real statement handler
        MetaObject metaStatementHandler = MetaObject.forObject(statementHandler, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, DEFAULT_REFLECTOR_FACTORY);
        // "h" reaches the invocation handler of a JDK proxy, and "target" the object a plugin
        // wraps; each loop runs while nested layers remain.
        while (metaStatementHandler.hasGetter("h")) {
            Object object = metaStatementHandler.getValue("h");
            metaStatementHandler = MetaObject.forObject(object, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, DEFAULT_REFLECTOR_FACTORY);
        }
        while (metaStatementHandler.hasGetter("target")) {
            Object object = metaStatementHandler.getValue("target");
            metaStatementHandler = MetaObject.forObject(object, DEFAULT_OBJECT_FACTORY, DEFAULT_OBJECT_WRAPPER_FACTORY, DEFAULT_REFLECTOR_FACTORY);
        }
        MappedStatement mappedStatement = (MappedStatement) metaStatementHandler.getValue("delegate.mappedStatement");
        BoundSql boundSql = statementHandler.getBoundSql();
        
        String sql=boundSql.getSql();
        
        Object params=boundSql.getParameterObject();
        PluginParams pluginParams = getPluginParams(params,sql);
        if(!pluginParams.isStandardSql()){
        	sql = processSql(params, pluginParams, sql);
            // Only writing through the delegate's BoundSql changes the SQL that prepare will use;
            // reassigning the local string alone would not reach the handler.
            metaStatementHandler.setValue("delegate.boundSql.sql", sql);
        }
        
        // Continues to the next plugin or the real prepare, which now sees the rewritten SQL.
        return invocation.proceed();
    }

    protected String processSql(Object params, PluginParams pluginParams, String sql){
        sql = replaceETXIDEqualSql(params, sql);
        return sql;
    }

    protected String replaceETXIDEqualSql(Object params, String sql){
        int start = sql.indexOf( PSEUDO_SQLS.ETXIDEQUAL.value );
        if (start < 0) {
            return sql;
        }
        // The space search starts after the marker's first character, while start - 1 keeps the
        // token starting at the marker; the token must be followed by a space, or end is -1 and
        // substring throws StringIndexOutOfBoundsException.
        start++;
        int end = sql.indexOf( " ", start);
        String pseudoSqlName=sql.substring(start - 1, end);
        
        // Skips the marker and one separator character, so a token made of the marker, one
        // character and lotId yields the name lotId.
        String etxIdName = pseudoSqlName.substring(PSEUDO_SQLS.ETXIDEQUAL.value.length()+1);
        ETXID etxIdValue = null;
        // Query parameters are searched in lq and then lsq, while a bare ETXID parameter is used
        // whatever name the token carries.
        if (params instanceof Query){
            etxIdValue = ((Query)params).getLq().get(etxIdName);
            if( etxIdValue == null){
                etxIdValue = ((Query)params).getLsq().get(etxIdName);
            }
            
        }else if(params instanceof ETXID){
            etxIdValue = (ETXID)params;

        }else if(params instanceof ReportQuery){
            etxIdValue = ((ReportQuery)params).getLq().get(etxIdName);
            if( etxIdValue == null){
                etxIdValue = ((ReportQuery)params).getLq().get(etxIdName);
            }
        }else if(params instanceof MapperMethod.ParamMap){
            // A named entry wins; only when the name is absent is a ReportQuery under key "q"
            // searched. A non-ETXID value under the name leaves etxIdValue null.
            if(((MapperMethod.ParamMap)params).containsKey(etxIdName)){
                Object paramValue = ((MapperMethod.ParamMap)params).get(etxIdName);
                if( paramValue!=null && paramValue instanceof ETXID ){
                    etxIdValue = (ETXID) paramValue;
                }
            }else if(((MapperMethod.ParamMap)params).containsKey("q")) {
                Object paramValue = ((MapperMethod.ParamMap)params).get("q");
                if( paramValue!=null && paramValue instanceof ReportQuery ){
                    etxIdValue = ((ReportQuery)paramValue).getLq().get(etxIdName);
                    if( etxIdValue == null){
                        etxIdValue = ((ReportQuery)paramValue).getLq().get(etxIdName);
                    }
                }
            }
        }

        if ( etxIdValue!=null && etxIdValue.getRawValue()!=null ){
            // Pseudo operator plus placeholder becomes a range up to the highest id for the raw value
            sql = sql.replaceAll( pseudoSqlName +" \\?", "between ?  and uuid('" + ETXID.maxFromString(etxIdValue.getRawValue()).toString() + "')"); 
        }else{
            // Without a value or raw value the token becomes "=", so the placeholder binds an
            // exact match.
            sql = sql.replaceAll( pseudoSqlName, "=");
        }

        // Recursion handles the next marker token still in the SQL and stops once indexOf finds
        // none.
        return replaceETXIDEqualSql(params, sql);

    }    


}
