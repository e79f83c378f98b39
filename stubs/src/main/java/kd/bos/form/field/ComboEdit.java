// Stand-in for the host platform's combo field editor: its items are sent to the browser.
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        client("setComboItems", items.stream().map(ComboItem::getValue).collect(Collectors.toList()));
    }
}
