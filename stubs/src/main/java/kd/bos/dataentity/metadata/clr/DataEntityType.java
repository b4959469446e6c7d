// Stand-in for the host platform: the entity type of an annotated Java class (one per class); it maps the class to its table (columns from the getters' annotations) and saves/loads/deletes objects of it with their child collections.
package kd.bos.dataentity.metadata.clr;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.DataEntityTypeAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class DataEntityType extends DynamicObjectType {
    private static final Map<Class<?>, DataEntityType> TYPES = new ConcurrentHashMap<>();
    private final Class<?> entityClass;
    private final List<Column> columns = new ArrayList<>();
    private final List<Method> collections = new ArrayList<>();
    private Column key;

    /** One annotated getter: its column and the setter that takes the value back. */
    private static final class Column {
        final String alias;
        final Method getter;
        final Method setter;

        Column(String alias, Method getter, Method setter) {
            this.alias = alias;
            this.getter = getter;
            this.setter = setter;
        }
    }

    protected DataEntityType(Class<?> entityClass) {
        super(entityClass.getSimpleName());
        this.entityClass = entityClass;
        List<Method> getters = new ArrayList<>(Arrays.asList(entityClass.getMethods()));
        getters.sort((a, b) -> a.getName().compareTo(b.getName()));
        for (Method getter : getters) {
            SimplePropertyAttribute simple = getter.getAnnotation(SimplePropertyAttribute.class);
            if (simple != null) {
                String name = getter.getName().replaceFirst("^(get|is)", "");
                Method setter = null;
                try {
                    setter = entityClass.getMethod("set" + name, getter.getReturnType());
                } catch (NoSuchMethodException e) {
                    // read-only column
                }
                Column column = new Column(simple.alias(), getter, setter);
                columns.add(column);
                if (simple.isPrimaryKey()) {
                    key = column;
                }
            } else if (getter.getAnnotation(CollectionPropertyAttribute.class) != null) {
                collections.add(getter);
            }
        }
    }

    public static DataEntityType getDataEntityType(Class<?> entityClass) {
        return TYPES.computeIfAbsent(entityClass, DataEntityType::new);
    }

    private DataEntityTypeAttribute table() {
        return entityClass.getAnnotation(DataEntityTypeAttribute.class);
    }

    private DBRoute route() {
        return DBRoute.of(table().dbRouteKey());
    }

    private static Object read(Column column, Object entity) {
        try {
            return column.getter.invoke(entity);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Column column, Object entity, Object value) {
        if (column.setter == null) {
            return;
        }
        Class<?> type = column.setter.getParameterTypes()[0];
        Object converted = value;
        if (type == String.class) {
            converted = value == null ? null : value.toString();
        } else if (type == long.class || type == Long.class || type == int.class || type == Integer.class) {
            long number = value == null ? 0L : value instanceof Number ? ((Number)value).longValue() : Long.parseLong(value.toString().trim());
            converted = type == int.class || type == Integer.class ? (Object)(int)number : (Object)number;
            if (value == null && !type.isPrimitive()) {
                converted = null;
            }
        } else if (type == boolean.class || type == Boolean.class) {
            converted = value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
        } else if (type == Date.class && value != null) {
            converted = new Date(((Date)value).getTime());
        }
        try {
            column.setter.invoke(entity, converted);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Column column(String alias) {
        for (Column column : columns) {
            if (column.alias.equalsIgnoreCase(alias)) {
                return column;
            }
        }
        return null;
    }

    private static DataEntityType itemType(Method collection) {
        return getDataEntityType(collection.getAnnotation(CollectionPropertyAttribute.class).collectionItemPropertyType());
    }

    @SuppressWarnings("unchecked")
    private static Collection<Object> items(Method collection, Object entity) {
        try {
            Collection<Object> items = (Collection<Object>)collection.invoke(entity);
            return items == null ? Collections.emptyList() : items;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saves each object (replacing a stored row of the same key) with its child collections: a child gets a new key
     * when it has none and the parent's key in its column named like the parent's key column.
     */
    public Object[] save(Object[] entities) {
        Object[] pks = new Object[entities.length];
        for (int i = 0; i < entities.length; i++) {
            Object entity = entities[i];
            Object pk = read(key, entity);
            if (pk == null || "".equals(pk)) {
                write(key, entity, DB.genGlobalLongId());
                pk = read(key, entity);
            }
            delete(new Object[] {pk});
            insert(entity);
            for (Method collection : collections) {
                DataEntityType child = itemType(collection);
                Column parentColumn = child.column(key.alias);
                for (Object item : items(collection, entity)) {
                    Object itemPk = read(child.key, item);
                    if (itemPk == null || "".equals(itemPk)) {
                        write(child.key, item, DB.genGlobalLongId());
                    }
                    if (parentColumn != null && parentColumn != child.key) {
                        write(parentColumn, item, pk);
                    }
                    child.insert(item);
                }
            }
            pks[i] = pk;
        }
        return pks;
    }

    private void insert(Object entity) {
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<>();
        for (Column column : columns) {
            names.append(names.length() == 0 ? "" : ",").append(column.alias);
            marks.append(marks.length() == 0 ? "?" : ",?");
            values.add(read(column, entity));
        }
        DB.execute(route(), "insert into " + table().tableName() + " (" + names + ") values (" + marks + ")", values.toArray());
    }

    /** Loads the stored objects of the given keys (missing keys are left out) with their child collections. */
    public Object[] load(Object[] pks) {
        if (pks.length == 0) {
            return new Object[0];
        }
        List<Object> loaded = select(key.alias, pks);
        for (Object entity : loaded) {
            for (Method collection : collections) {
                DataEntityType child = itemType(collection);
                Column parentColumn = child.column(key.alias);
                Collection<Object> items = items(collection, entity);
                items.clear();
                items.addAll(child.select(parentColumn.alias, new Object[] {read(key, entity)}));
            }
        }
        return loaded.toArray();
    }

    private List<Object> select(String alias, Object[] values) {
        SqlBuilder builder = new SqlBuilder();
        builder.append("select * from " + table().tableName() + " where ").appendIn(alias, values);
        return DB.query(route(), builder, rs -> {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                list.add(create(rs));
            }
            return list;
        });
    }

    private Object create(ResultSet rs) throws Exception {
        Object entity = entityClass.getDeclaredConstructor().newInstance();
        for (Column column : columns) {
            Class<?> type = column.getter.getReturnType();
            write(column, entity, type == String.class ? rs.getString(column.alias) : rs.getObject(column.alias));
        }
        return entity;
    }

    /** Deletes the stored objects of the given keys and their child rows. */
    public void delete(Object[] pks) {
        if (pks.length == 0) {
            return;
        }
        for (Method collection : collections) {
            DataEntityType child = itemType(collection);
            SqlBuilder builder = new SqlBuilder();
            builder.append("delete from " + child.table().tableName() + " where ").appendIn(child.column(key.alias).alias, pks);
            DB.execute(child.route(), builder);
        }
        SqlBuilder builder = new SqlBuilder();
        builder.append("delete from " + table().tableName() + " where ").appendIn(key.alias, pks);
        DB.execute(route(), builder);
    }
}
