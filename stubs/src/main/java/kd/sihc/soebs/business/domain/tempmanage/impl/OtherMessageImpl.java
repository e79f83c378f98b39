// Stand-in for another application's parser of plain-text messages (SMS, system message).
package kd.sihc.soebs.business.domain.tempmanage.impl;

import java.util.Map;

import kd.sihc.soebs.business.application.service.tempmanage.ITempManageParser;

public class OtherMessageImpl implements ITempManageParser {
    @Override
    public String parseMessage(String template, Map<String, Object> params, Map<String, String> fieldToVarName,
            Object extra) {
        if (template == null || params == null || !"1".equals(String.valueOf(params.get("replaceVar")))) {
            return template;
        }
        String text = template;
        for (Map.Entry<String, String> var : fieldToVarName.entrySet()) {
            Object value = params.get(var.getKey());
            if (value != null) {
                text = text.replace("{" + var.getValue() + "}", text(value));
            }
        }
        return text;
    }

    /** a variable's value as it goes into the message */
    protected String text(Object value) {
        return value.toString();
    }
}
