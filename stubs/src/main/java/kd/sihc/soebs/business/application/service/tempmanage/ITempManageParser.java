// Stand-in for another application's message template parser: fills a template's variables.
package kd.sihc.soebs.business.application.service.tempmanage;

import java.util.Map;

public interface ITempManageParser {
    /**
     * the template with every "{variable name}" replaced by the value of its field in params
     * (fieldToVarName: field to variable name) when params' "replaceVar" is "1"; else the template as it is
     */
    String parseMessage(String template, Map<String, Object> params, Map<String, String> fieldToVarName, Object extra);
}
