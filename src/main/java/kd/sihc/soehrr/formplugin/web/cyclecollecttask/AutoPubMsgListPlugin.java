/*
 * Restricts the auto collection record list to one cyclic collection task when the opener passes
 * cycCollectTaskId, and always sorts the records newest first.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import java.util.Collections;
import java.util.Objects;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;

/**
 * @Description:自动收取记录 列表插件
 */
public class AutoPubMsgListPlugin extends HRCoreBaseBillList {

	@Override
	public void setFilter(SetFilterEvent evt) {
		Object cycCollectTaskId = getView().getFormShowParameter().getCustomParam("cycCollectTaskId");
		if (Objects.nonNull(cycCollectTaskId)) {
			evt.getQFilters().add(new QFilter("cyctask", QCP.equals, cycCollectTaskId));
			// With a task id, the main org and data permission filters are dropped, so every
			// record of that task shows regardless of the user's data permissions.
			evt.setMainOrgQFilter(null);
			evt.setDataPermQFilters(Collections.emptyList());
			evt.setSpecialDataPermQFilter(null);
		}
		evt.setOrderBy("createtime desc");
	}

}
