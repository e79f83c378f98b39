// Stand-in for the host platform's entry grid: the rows the user has selected (the shell's select line);
// selecting rows focuses the last of them.
package kd.bos.form.control;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        selectRows = rows.clone();
        if (rows.length > 0 && view != null) {
            view.getModel().setEntryCurrentRowIndex(key, rows[rows.length - 1]);
        }
    }

    /** the rows the grid shows */
    public EntryData getEntryData() {
        return new EntryData(view.getModel().getEntryEntity(key).toArray(new kd.bos.dataentity.entity.DynamicObject[0]));
    }
}
