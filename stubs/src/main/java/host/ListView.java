// Host stand-in: a list form. Shows the stored rows of its entity filtered by the QFilters its
// plug-ins add in setFilter, one line per row with the metadata's columns (after
// beforeCreateListColumns, beforePackageData and packageData); keeps the selected and focused rows;
// its operations run on the selected rows. As an F7 lookup it returns the picked rows.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private Object focus;
    private List<IListColumn> columns;
    private List<DynamicObject> rows = new ArrayList<>();
    /** the basedata field (and entry row) an F7 lookup sets when no close callback takes its answer */
    String f7Field;
    int f7Row = -1;

    public ListView(FormShowParameter parameter, Meta meta, FormView parent) {
        super(parameter, meta, parent);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                list.add((AbstractListPlugin) p);
            }
        }
        return list;
    }

    public String getBillFormId() {
        String bill = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : null;
        return bill != null ? bill : (meta.billForm != null ? meta.billForm : meta.entity);
    }

    public BillList getBillList() {
        return (BillList) controls().computeIfAbsent("billlistap", k -> {
            BillList list = new BillList();
            list.setKey(k);
            list.setView(this);
            return list;
        });
    }

    @Override
    void load() {
        refresh();
    }

    /** queries the rows again and prints them */
    @Override
    public void refresh() {
        if (columns == null) {
            columns = new ArrayList<>();
            for (String key : meta.columns.isEmpty() ? Arrays.asList("number", "name") : meta.columns) {
                columns.add(() -> key);
            }
            BeforeCreateListColumnsArgs args = new BeforeCreateListColumnsArgs(this, columns);
            listPlugins().forEach(p -> p.beforeCreateListColumns(args));
        }
        ListFilterParameter fp = parameter instanceof ListShowParameter
                ? ((ListShowParameter) parameter).getListFilterParameter() : new ListFilterParameter();
        List<QFilter> base = new ArrayList<>(fp.getQFilters());
        base.add(fp.getFilter());
        List<Long> orgs = Meta.type(meta.entity).getField("org") != null ? Grants.orgs("org") : null;
        SetFilterEvent e = new SetFilterEvent(getBillList(), base, orgs == null ? null : new QFilter("org", "in", orgs),
                fp.getOrderBy());
        listPlugins().forEach(p -> p.setFilter(e));
        listPlugins().forEach(p -> p.filterColumnSetFilter(e));
        rows = Store.query(meta.entity, e.allFilters());
        Store.sort(rows, e.getOrderBy());
        selected.removeIf(r -> indexOf(r.getPrimaryKeyValue()) < 0);
        BeforePackageDataEvent before = new BeforePackageDataEvent(this,
                new DynamicObjectCollection(Meta.type(meta.entity), null, rows));
        listPlugins().forEach(p -> p.beforePackageData(before));
        for (DynamicObject row : rows) {
            Map<String, Object> line = new LinkedHashMap<>();
            for (IListColumn column : columns) {
                PackageDataEvent pe = new PackageDataEvent(column, row, row.get(column.getListFieldKey()));
                listPlugins().forEach(p -> p.packageData(pe));
                line.put(column.getListFieldKey(), Json.plain(pe.getFormatValue(), 1));
            }
            Out.line("[list] " + getFormId() + " " + row.getPkValue() + " " + JSON.toJSONString(line));
        }
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (QFilter.eq(rows.get(i).getPkValue(), pk)) {
                return i;
            }
        }
        return -1;
    }

    private Object shown(Object pk) {
        Object key = Store.key(pk);
        if (indexOf(key) < 0) {
            throw new IllegalArgumentException("row " + pk + " is not in the list " + getFormId());
        }
        return key;
    }

    /** the user selects rows of the list (the last one gets the focus) */
    public void select(List<?> pks) {
        selected.clear();
        for (Object pk : pks) {
            focus = shown(pk);
            selected.add(new ListSelectedRow(focus));
        }
        Out.line("[select] " + getFormId() + " " + selected);
    }

    /** the user clicks the hyperlink of a field in a row; unless a plug-in cancels, the row's bill opens */
    public void link(String field, Object pk) {
        focus = shown(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(getBillList(), field, indexOf(focus)));
        listPlugins().forEach(p -> p.billListHyperLinkClick(args));
        if (args.isCancel()) {
            return;
        }
        String bill = getBillFormId();
        BillShowParameter param = "base".equals(Meta.get(bill).kind) ? new BaseShowParameter() : new BillShowParameter();
        param.setFormId(bill);
        param.setPkId(focus);
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(param);
    }

    /** the user picks rows of a lookup list: they are returned to the parent and the list closes */
    public void pick(List<?> pks) {
        select(pks);
        returnDataToParent(getSelectedRows());
        close();
    }

    /** an F7 lookup without a close callback of its own sets the basedata field it was opened for */
    void answerF7(FormView parent) {
        if (f7Field == null || !(returnData instanceof ListSelectedRowCollection)) {
            return;
        }
        List<Object> ids = Arrays.asList(((ListSelectedRowCollection) returnData).getPrimaryKeyValues());
        Meta.Field f = Meta.find(parent.model.getDataEntity().getDataEntityType().getFields(), f7Field, new ArrayList<>());
        Object value = f != null && "mulbasedata".equals(f.type) ? ids : (ids.isEmpty() ? null : ids.get(0));
        parent.getModel().setValue(f7Field, value, f7Row);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    @Override
    public Object getFocusRowPkId() {
        return focus;
    }

    /** the rows a list operation works on: the selected rows, loaded from the store */
    @Override
    List<DynamicObject> operationEntities() {
        List<DynamicObject> list = new ArrayList<>();
        for (ListSelectedRow row : selected) {
            if (Store.exists(meta.entity, row.getPrimaryKeyValue())) {
                list.add(Store.load(meta.entity, row.getPrimaryKeyValue()));
            }
        }
        return list;
    }
}
