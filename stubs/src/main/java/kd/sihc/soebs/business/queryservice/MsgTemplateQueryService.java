// Stand-in for another application's message templates: rows of soebs_msgtemplate (number, name,
// createorg, enable, usescene {id, statusnumber}, sendchannel "0,1,2,", emailtheme, emailtemplate
// (the e-mail body), smstemplate, systemplate).
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MsgTemplateQueryService {
    private static final HRBaseServiceHelper TEMPLATE = new HRBaseServiceHelper("soebs_msgtemplate");

    /** the enabled templates within the filter whose use scene has the status number, by number */
    public DynamicObject[] queryMsgTemplate(QFilter filter, Long statusNumber) {
        QFilter scene = new QFilter("usescene.statusnumber", QCP.equals, statusNumber).and("enable", QCP.equals, "1");
        return TEMPLATE.query("id,number,sendchannel,emailtheme,smstemplate,systemplate,usescene",
                new QFilter[] {filter, scene}, "number");
    }

    /** the e-mail body of the template */
    public String queryMsgTemplateStyle(long templateId) {
        DynamicObject template = TEMPLATE.loadSingle(templateId);
        return template == null ? null : template.getString("emailtemplate");
    }
}
