// Stand-in for the host platform's date field editor: its limits are sent to the browser.
package kd.bos.form.field;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeEdit extends FieldEdit {
    public void setMinDate(Date date) {
        client("setMinDate", date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date));
    }
}
