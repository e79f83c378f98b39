// Stand-in for the host platform's simple (single-column) property.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
    /** stored encrypted (column <alias>_enp); the project's metadata has no encrypted fields */
    default boolean isEncrypt() {
        return false;
    }
}
