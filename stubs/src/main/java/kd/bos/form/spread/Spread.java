// Stand-in for the host platform's spreadsheet control: holds the data the browser posted with its current event.
package kd.bos.form.spread;

import kd.bos.form.control.Control;

public class Spread extends Control {
    private SpreadPostDataInfo postDataInfo;

    public SpreadPostDataInfo getPostDataInfo() {
        return postDataInfo;
    }

    /** the host sets the posted data before it hands the event to the ISpreadAction service */
    public void setPostDataInfo(SpreadPostDataInfo postDataInfo) {
        this.postDataInfo = postDataInfo;
    }
}
