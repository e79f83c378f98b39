// Stand-in for another application's message template page helpers: the clickable variable labels
// of a use scene on the e-mail, SMS and system tabs, and the slide-in preview of the parsed bodies
// kept in the application cache "cache_soebs_msgtemplate".
package kd.sihc.soebs.business.formservice;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.sihc.soebs.business.queryservice.TempManageQueryService;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;

public final class MsgTemplateFormService {
    private static final String CACHE = "cache_soebs_msgtemplate";
    private static final String[] CHANNELS = {"email", "sms", "sys"};
    private static final String[] PREVIEW_KEYS = {"emailtemplate", "smstemplate", "systemplate", "msgtemplate", "pagenumber"};

    private MsgTemplateFormService() {
    }

    /** shows a label "label<channel>_<field>" per variable of the use scene (fields without "_") on each channel tab */
    public static void updateMsgTempVariablesLabel(IFormView view, DynamicObject useScene) {
        DynamicObject[] variables = ServiceFactory.getService(TempManageQueryService.class)
                .getTempVariables(useScene == null ? 0L : useScene.getLong("id"));
        for (String channel : CHANNELS) {
            Map<String, String> labels = new LinkedHashMap<>();
            for (DynamicObject variable : variables) {
                String field = variable.getString("fieldname");
                if (!field.contains("_")) {
                    labels.put("label" + channel + "_" + field, variable.getString("name"));
                }
            }
            showLabels(view, channel, labels);
        }
    }

    public static void clearMsgTempVariablesLabelData(IFormView view) {
        for (String channel : CHANNELS) {
            showLabels(view, channel, new LinkedHashMap<>());
        }
    }

    private static void showLabels(IFormView view, String channel, Map<String, String> labels) {
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("labels", labels);
        view.updateControlMetadata(channel + "variableflex", meta);
    }

    /** a fresh preview for the page: the bodies of an earlier preview are dropped */
    public static void setSlidePreviewForm(IFormView view) {
        IAppCache cache = AppCache.get(CACHE);
        for (String key : PREVIEW_KEYS) {
            cache.put(key, null);
        }
    }

    /** slides in the preview of the bodies the page put in the cache */
    public static void showSlidePreviewForm(IFormView view) {
        IAppCache cache = AppCache.get(CACHE);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("soebs_msgpreview");
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey("slidepreviewflex");
        for (String key : PREVIEW_KEYS) {
            Object value = cache.get(key, Object.class);
            param.setCustomParam(key, value == null ? null : value.toString());
        }
        view.showForm(param);
    }
}
