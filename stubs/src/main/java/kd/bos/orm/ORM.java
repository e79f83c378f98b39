// Stand-in for the host platform's ORM: ids come from host.Store's sequence.
package kd.bos.orm;

import host.Store;

public final class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.genId();
    }
}
