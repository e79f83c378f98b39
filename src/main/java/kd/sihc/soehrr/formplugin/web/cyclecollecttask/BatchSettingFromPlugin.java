/*
 * Dialog that sets a collection window as a start and end month and day. beforeBindData takes the
 * period type passed by the opener and fills the four drop-downs from that type's date handler,
 * setting each one to 1. On do_save it checks that the window does not end before it starts,
 * returns the four values to the parent as integers and closes.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.domain.cyccollecttask.disdatehandler.AbstractDateHandler;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * @Description:周期信息收集任务批量设置 编辑插件
 */
public class BatchSettingFromPlugin extends AbstractFormPlugin {

	private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		// The period type comes from the opening page; when it is absent, the field and the
		// month and day drop-downs keep their default values.
		Long periodTypeId = (Long) getView().getFormShowParameter().getCustomParam("periodtype");
		if (!HRObjectUtils.isEmpty(periodTypeId)) {
			this.getModel().setValue("periodtype", periodTypeId);
			initDropDownData(periodTypeId);
		}
	}

	/**
	 * @description 动态初始化下拉框信息
	 * @param periodTypeId  周期Id
	 */
	private void initDropDownData(long periodTypeId) {
		// The handler chosen for the period type decides which month captions and day numbers are
		// offered.
		AbstractDateHandler dateHandler = cycCollService.getHandlerByPeriodTypeId(periodTypeId);
		List<String> months = dateHandler.monthDropDowns();
		List<Integer> days = dateHandler.dayDropDowns();
		List<ComboItem> monthComboItems = Lists.newArrayListWithExpectedSize(months.size());
		List<ComboItem> dayComboItems = Lists.newArrayListWithExpectedSize(days.size());
		// Month values are positions, not captions: the first caption gets value 1, the second 2,
		// and so on, so start and end months compare by their order within the period.
		int montHCount = 1;
		for (String month : months) {
			ComboItem item = new ComboItem();
			String monthVal = String.valueOf(montHCount);
			item.setValue(monthVal);
			item.setCaption(new LocaleString(month));
			item.setId(monthVal);
			monthComboItems.add(item);
			montHCount = montHCount + 1;
		}
		for (Integer day : days) {
			ComboItem item = new ComboItem();
			// For days, the day number itself serves as value, caption and id.
			String dayVal = String.valueOf(day);
			item.setValue(dayVal);
			item.setCaption(new LocaleString(dayVal));
			item.setId(dayVal);
			dayComboItems.add(item);
		}
		ComboEdit startMonthCombo = this.getView().getControl("startmonth");
		// The start and end combos share the same item lists, so both ends of the window offer the
		// same choices.
		startMonthCombo.setComboItems(monthComboItems);
		// Setting every field to 1 makes a fresh window start and end on month 1, day 1, which
		// passes the save check.
		this.getModel().setValue("startmonth", "1");
		ComboEdit startDayCombo = this.getView().getControl("startday");
		startDayCombo.setComboItems(dayComboItems);
		this.getModel().setValue("startday", "1");
		ComboEdit endMonthCombo = this.getView().getControl("endmonth");
		endMonthCombo.setComboItems(monthComboItems);
		this.getModel().setValue("endmonth", "1");
		ComboEdit endDayCombo = this.getView().getControl("endday");
		endDayCombo.setComboItems(dayComboItems);
		this.getModel().setValue("endday", "1");
	}

	/**
	 * @description 保存时校验填报起止日期，并将设置结果返回父页面
	 * @param args   操作事件参数
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if ("do_save".equals(operateKey)) {
			Map<String, Integer> returnData = Maps.newHashMapWithExpectedSize(4);
			// Combo values are strings and are parsed so they compare as numbers; compared as
			// strings, "10" would sort before "2".
			int startMonth = Integer.parseInt((String) this.getModel().getValue("startmonth"));
			int startDay = Integer.parseInt((String) this.getModel().getValue("startday"));
			int endMonth = Integer.parseInt((String) this.getModel().getValue("endmonth"));
			int endDay = Integer.parseInt((String) this.getModel().getValue("endday"));
			// Months are compared first, and days only when the months are equal. For example,
			// 3/15 to 3/10 is rejected, while 2/28 to 3/1 and equal dates pass.
			if (startMonth > endMonth || (startMonth == endMonth && startDay > endDay)) {
				this.getView().showTipNotification(ResManager.loadKDString("填报截止日期需大于等于填报开始日期。",
						"BatchSettingFromPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
				// Returning here leaves the dialog open and sends nothing to the parent.
				return;
			}
			returnData.put("startmonth", startMonth);
			returnData.put("startday", startDay);
			returnData.put("endmonth", endMonth);
			returnData.put("endday", endDay);
			// The parent receives a map with the keys startmonth, startday, endmonth and endday,
			// each holding an integer.
			this.getView().returnDataToParent(returnData);
			this.getView().close();
		}
	}

}
