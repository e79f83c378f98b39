// Stand-in for the host platform's spreadsheet service: the form registers it, the host hands it the browser's events.
package kd.bos.form.spread.event;

public interface ISpreadAction {
    void addRows(SpreadEvent event);

    void deleteColumns(SpreadEvent event);

    void askExecute(SpreadEvent event);

    void getLookupData(SpreadEvent event);

    void invokePluginMethod(SpreadEvent event);

    void selectedSpread(SpreadEvent event);

    void updateCellValue(SpreadEvent event);

    void updateFormula(SpreadEvent event);
}
