/*
 * When a sample-sheet cell value changes, scans the value for ${code} placeholders, keeps those
 * whose code exists as a report variable, and merges them into the JSON list of variables held in
 * the page cache. The cache is rewritten through cacheVars only when a new code was actually
 * added, so edits that reference no new variable leave it untouched.
 */
package kd.sihc.soehrr.business.listener;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;

/**
 * 表样单元格的值修改时，值中引用的报表变量（${变量编码}）记入表样使用的变量
 */
public class UpdRunVarListener implements NotifyListener {

    /**
     * Captures the text between "${" and the next "}", e.g. "${orgname}" yields "orgname"; braces
     * cannot nest.
     */
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)}");

    private final IFormView view;

    public UpdRunVarListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        Cell cell = (Cell) event.getParam();
        Matcher m = VAR.matcher(cell == null || cell.getValue() == null ? "" : cell.getValue().toString());
        String cached = view.getPageCache().get(RptSampleFormHelper.VARS_CACHE);
        // A LinkedHashSet keeps the cached order and ignores duplicates, so a code that is already
        // cached does not count as added.
        Set<String> vars = new LinkedHashSet<>(cached == null ? new LinkedHashSet<>() : JSON.parseArray(cached, String.class));
        boolean added = false;
        HRBaseServiceHelper reportVars = new HRBaseServiceHelper("soehrr_reportvar");
        while (m.find()) {
            // One database lookup is made per placeholder occurrence, and unknown codes are
            // skipped silently.
            if (reportVars.loadDynamicObject(new QFilter("number", "=", m.group(1))) != null) {
                // The |= keeps added true once any single add has succeeded.
                added |= vars.add(m.group(1));
            }
        }
        if (added) {
            RptSampleFormHelper.cacheVars(view, "spreadap", vars);
        }
    }
}
