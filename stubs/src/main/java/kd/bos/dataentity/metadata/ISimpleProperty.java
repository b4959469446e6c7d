// Stand-in for the host platform: a property holding a plain value.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    /** The java.sql.Types code of the column, by the property's value type. */
    default int getDbType() {
        Class<?> type = getPropertyType();
        if (type == Long.class) {
            return java.sql.Types.BIGINT;
        }
        if (type == Integer.class) {
            return java.sql.Types.INTEGER;
        }
        if (type == java.math.BigDecimal.class) {
            return java.sql.Types.DECIMAL;
        }
        if (type == java.util.Date.class) {
            return java.sql.Types.TIMESTAMP;
        }
        return java.sql.Types.VARCHAR;
    }

    /** The property's value in the given data entity. */
    default Object getValueFast(Object dataEntity) {
        return ((kd.bos.dataentity.entity.DynamicObject)dataEntity).get(this);
    }
}
