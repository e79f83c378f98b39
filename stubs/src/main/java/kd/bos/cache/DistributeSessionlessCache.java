// Stand-in for the host platform's distributed cache of one region: values with a time to live,
// kept as rows of the in-memory store (entity "cache_<region>") so a host reset clears them.
package kd.bos.cache;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DistributeSessionlessCache {
    private final String entity;

    DistributeSessionlessCache(String region) {
        this.entity = "cache_" + region;
    }

    public Object get(String key) {
        if (!Store.exists(entity, key)) {
            return null;
        }
        DynamicObject row = Store.load(entity, key);
        if (row.getLong("expire") < System.currentTimeMillis()) {
            Store.delete(entity, key);
            return null;
        }
        return row.get("value");
    }

    public void put(String key, String value, int timeoutSeconds) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        row.set("id", key);
        row.set("value", value);
        row.set("expire", System.currentTimeMillis() + timeoutSeconds * 1000L);
        Store.save(row);
    }
}
