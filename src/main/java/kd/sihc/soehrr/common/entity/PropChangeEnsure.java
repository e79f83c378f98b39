/*
 * Holds a field change that awaits user confirmation and moves it in and out of the page cache as
 * a Base64-serialized object under one fixed key. A caller builds it, stores it with cacheByView,
 * reads it back with getByPage in a later event, and clears it with remove. Only one pending
 * change per page can be held, because each cacheByView call overwrites the same key.
 */
package kd.sihc.soehrr.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

/**
 * 待确认的字段修改：修改前后的值和字段名，确认框关闭前缓存在页面缓存中
 */
public class PropChangeEnsure implements Serializable {

    /**
     * Changing this value makes values cached earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private static final String CACHE_KEY = "prop_change_ensure";

    private final Object oldValue;

    private final String newValue;

    private final String fieldName;

    /** 是否已确认 */
    private final boolean ensured;

    public PropChangeEnsure(Object oldValue, String newValue, String fieldName, boolean ensured) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.fieldName = fieldName;
        this.ensured = ensured;
    }

    /**
     * 页面缓存中待确认的修改，没有时为 null
     */
    public static PropChangeEnsure getByPage(IFormView view) {
        String serial = view.getPageCache().get(CACHE_KEY);
        // A missing key returns null instead of trying to deserialize.
        return serial == null ? null : (PropChangeEnsure) SerializationUtils.deSerializeFromBase64(serial);
    }

    public void cacheByView(IFormView view) {
        view.getPageCache().put(CACHE_KEY, SerializationUtils.serializeToBase64(this));
    }

    public void remove(IFormView view) {
        // The instance's own fields are not used, so any instance clears the page's pending
        // change.
        view.getPageCache().remove(CACHE_KEY);
    }

    public Object getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public boolean isEnsured() {
        return ensured;
    }
}
