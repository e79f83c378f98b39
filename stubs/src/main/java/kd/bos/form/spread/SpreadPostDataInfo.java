// Stand-in for the host platform's data the browser spreadsheet posts with an event.
package kd.bos.form.spread;

import java.util.LinkedHashMap;
import java.util.List;

public class SpreadPostDataInfo {
    private final LinkedHashMap<String, Object> invokeParams;
    private final List<Integer> selRows;
    private final List<Integer> selCols;
    private final List<LinkedHashMap<String, Object>> values;

    public SpreadPostDataInfo(LinkedHashMap<String, Object> invokeParams, List<Integer> selRows, List<Integer> selCols,
            List<LinkedHashMap<String, Object>> values) {
        this.invokeParams = invokeParams;
        this.selRows = selRows;
        this.selCols = selCols;
        this.values = values;
    }

    public LinkedHashMap<String, Object> getInvokeParams() {
        return invokeParams;
    }

    public List<Integer> getSelRows() {
        return selRows;
    }

    public List<Integer> getSelCols() {
        return selCols;
    }

    /** changed cells: {r, c, v} */
    public List<LinkedHashMap<String, Object>> getValues() {
        return values;
    }
}
