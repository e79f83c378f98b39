// Stand-in for the host platform's entity type: name and typed properties from the project's metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    /** the table of the entity (null: not stored in a table of its own) */
    default String getAlias() {
        return null;
    }

    default IDataEntityProperty getPrimaryKey() {
        return null;
    }
}
