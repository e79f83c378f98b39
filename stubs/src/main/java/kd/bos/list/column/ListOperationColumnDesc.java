// Stand-in for the host platform's operation column of a list: one button per operation key in each row.
package kd.bos.list.column;

import java.util.List;

import kd.bos.list.IListColumn;

public class ListOperationColumnDesc implements IListColumn {
    private final String key;
    private final List<String> operationKeys;

    public ListOperationColumnDesc(String key, List<String> operationKeys) {
        this.key = key;
        this.operationKeys = operationKeys;
    }

    @Override
    public String getListFieldKey() {
        return key;
    }

    public List<String> getOperationKeys() {
        return operationKeys;
    }
}
