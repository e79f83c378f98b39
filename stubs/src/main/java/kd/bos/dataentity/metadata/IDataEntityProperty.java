// Stand-in for the host platform's entity property: a field of an entity, typed from the project's metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
