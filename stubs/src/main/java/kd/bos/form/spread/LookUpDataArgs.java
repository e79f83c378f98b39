// Stand-in for the host platform's arguments of a spreadsheet cell's lookup (F7) request.
package kd.bos.form.spread;

public class LookUpDataArgs {
    private String countStart;
    private String countEnd;
    private String countModel;
    private String left;
    private String right;
    private String pipeiModel;
    private String value;
    private int r;
    private int c;

    public void setCountStart(String countStart) {
        this.countStart = countStart;
    }

    public void setCountEnd(String countEnd) {
        this.countEnd = countEnd;
    }

    public void setCountModel(String countModel) {
        this.countModel = countModel;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setPipeiModel(String pipeiModel) {
        this.pipeiModel = pipeiModel;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }
}
