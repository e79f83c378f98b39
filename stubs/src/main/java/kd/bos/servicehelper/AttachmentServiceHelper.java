// Stand-in for the host platform's attachment service: attachments of a form's record and attachment
// panel are rows of bos_attachment in host.Store (files themselves are not kept).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Meta;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class AttachmentServiceHelper {
    private static final String ENTITY = "bos_attachment";

    private AttachmentServiceHelper() {
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : Store.query(ENTITY, new QFilter("formid", "=", formId),
                new QFilter("pkid", "=", String.valueOf(pkId)), new QFilter("attachkey", "=", attachKey))) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("name", row.get("name"));
            map.put("url", row.get("url"));
            list.add(map);
        }
        return list;
    }

    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = new DynamicObject(Meta.type(ENTITY));
            row.set("formid", formId);
            row.set("pkid", String.valueOf(pkId));
            row.set("attachkey", attachKey);
            row.set("name", attachment.get("name"));
            row.set("url", attachment.get("url"));
            Store.save(row);
        }
    }
}
