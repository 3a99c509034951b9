package com.weldero.connectivity.etx.core.mappers;

import org.apache.ibatis.plugin.Interceptor;

/**
 * Base of the MyBatis plugins that rewrite the pseudo operators of the mapper SQL.
 */
public abstract class MyBatisExecutorBaseInterceptor implements Interceptor {

    /**
     * Pseudo operators, written in mapper SQL as {@code <value>_<parameterName> ?}.
     */
    protected enum PSEUDO_SQLS {
        /** Equality on an ETXID; an id made from a prefix matches every id starting with it. */
        ETXIDEQUAL("ETXIDEQUAL");

        final String value;

        PSEUDO_SQLS(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }
}
