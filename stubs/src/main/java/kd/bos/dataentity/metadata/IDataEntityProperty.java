// Stand-in for the host platform's entity property: a field of an entity, typed from the project's metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    /** the column of the field in its table (null: not stored in a column) */
    default String getAlias() {
        return null;
    }

    default boolean isDbIgnore() {
        return false;
    }

    /** the table group: a column stored in the side table <table>_<group> (null: the entity's table) */
    default String getTableGroup() {
        return null;
    }
}
