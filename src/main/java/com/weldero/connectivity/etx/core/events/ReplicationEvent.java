/*
 * Event describing either a replicated table row change or an internal cluster notification,
 * depending on which constructor builds it. A row change carries an operation, a table name, a
 * copied list of all columns and an optional copied list of only the updated columns, and its
 * notification fields stay null. A notification carries action, id, origin and data, with
 * operation NONE and table and column lists null. Column lookups therefore work only on row-change
 * events.
 */
package com.weldero.connectivity.etx.core.events;

import com.weldero.connectivity.etx.core.model.CoreConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReplicationEvent extends CoreEvent implements Serializable {

    /**
     * NONE marks events built by the notification constructor, which carry no row operation.
     */
    public enum Operation {
        NONE,INSERT,UPDATE,DELETE
    }

    /**
     * One column of a replicated row, with type, name and value all held as strings.
     */
    public static class Column {

        private String type;
        private String name;
        private String value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o instanceof Column) {
               Column c = (Column) o;
               if (!StringUtils.equals(c.getType(),getType())) return false;
               if (!StringUtils.equals(c.getName(),getName())) return false;
               if (!StringUtils.equals(c.getValue(),getValue())) return false;
               return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Sums the three string hash codes, so unlike equals it needs type, name and value all
            // non-null.
            return getType().hashCode()+getName().hashCode()+getValue().hashCode();
        }

        @Override
        public String toString() {
            return "{" + getName() + "[" + getType() + "]:" + getValue() + "}";
        }
    }

    private final Operation operation;
    private final String table;
    private final List<Column> columns;
    private final List<Column> columnsUpdatedOnly;

    // internal notification info
    private final CoreConstants.ClusterNotification action;
    private final String id;
    private final String origin;
    private final String data;

    /**
     * Row-change form: columns must be non-null because it is always copied, while a null
     * columnsUpdatedOnly stays null. Copying keeps later changes to the caller's lists out of this
     * event.
     */
    public ReplicationEvent(EventType type, Operation operation, String table, List<Column> columns, List<Column> columnsUpdatedOnly) {
        super(type);
        this.operation = operation;
        this.table = table;
        this.columns = new ArrayList<>(columns);
        this.columnsUpdatedOnly = columnsUpdatedOnly != null ? new ArrayList<>(columnsUpdatedOnly) : null;

        this.action = null;
        this.id = null;
        this.origin = null;
        this.data = null;
    }

    public ReplicationEvent(EventType type, CoreConstants.ClusterNotification action, String id, String origin, String data) {
        super(type);
        this.operation = Operation.NONE;
        this.table = null;
        this.columns = null;
        this.columnsUpdatedOnly = null;

        this.action = action;
        this.id = id;
        this.origin = origin;
        this.data = data;
    }

    public CoreConstants.ClusterNotification getAction() {
        return action;
    }

    public String getId() {
        return id;
    }

    public String getOrigin() {
        return origin;
    }

    public String getData() {
        return data;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getTable() {
        return table;
    }

    /**
     * Linear scan that returns the value of the first column whose name equals the argument, or
     * null if none matches; a column with a null name throws here.
     */
    public String getColumnValue(String name) {
        for (Column column : columns) {
            if (column.getName().equals(name)) {
                return column.getValue();
            }
        }
        return null;
    }

    /**
     * Reads a two-column row as a key/value pair, where the first column's value is the key and
     * the second's is the value. With column values "timeout" and "30", getValueForName("timeout")
     * returns "30"; any other column count or a non-matching key gives null.
     */
    public String getValueForName(String name) {
        if (columns.size() != 2) {
            return null;
        }
        if (columns.get(0).getValue().equals(name)) {
            return columns.get(1).getValue();
        }
        return null;
    }

    /**
     * Searches only the updated-columns list by name. That list is null on notification events and
     * when the row-change constructor got null, so callers need a row change that supplied it.
     */
    public boolean isColumnUpdated(String name) {
        for (Column column : columnsUpdatedOnly) {
            if (column.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toDetailedString()
    {
        return this.getClass().getSimpleName() + " {" + type + ", operation=" + operation + ", table='" + table + "', " +
                "columns=" + columns + ", columnsUpdatedOnly=" + columnsUpdatedOnly + ", action=" + action +
                ", id='" + id + "', origin='" + origin + "', data='" + data + "'}";
    }
}
