// Stand-in for the host platform's combo field editor: its items are sent to the browser
// (each as its value, or value:caption when the caption differs).
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        client("setComboItems", items.stream().map(ComboEdit::text).collect(Collectors.toList()));
    }

    private static String text(ComboItem item) {
        String caption = item.getCaption() == null ? null : item.getCaption().toString();
        return caption == null || caption.equals(item.getValue()) ? item.getValue() : item.getValue() + ":" + caption;
    }
}
