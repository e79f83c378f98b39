// Stand-in for the host platform's spreadsheet service base: every event is ignored until a subclass handles it.
package kd.bos.form.spread;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.form.spread.event.SpreadEvent;

public class SpreadActionAdapter implements ISpreadAction {
    protected AbstractFormPlugin plugin;

    public SpreadActionAdapter(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void addRows(SpreadEvent event) {
    }

    @Override
    public void deleteColumns(SpreadEvent event) {
    }

    @Override
    public void askExecute(SpreadEvent event) {
    }

    @Override
    public void getLookupData(SpreadEvent event) {
    }

    @Override
    public void invokePluginMethod(SpreadEvent event) {
    }

    @Override
    public void selectedSpread(SpreadEvent event) {
    }

    @Override
    public void updateCellValue(SpreadEvent event) {
    }

    @Override
    public void updateFormula(SpreadEvent event) {
    }
}
