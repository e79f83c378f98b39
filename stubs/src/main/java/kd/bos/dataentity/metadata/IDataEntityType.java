// Stand-in for the host platform's entity type: name and typed properties from the project's metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
