/*
 * Page types, each with the numeric string returned by getNum, from 5 for task viewing to 8 for
 * the detail fill-content menu.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * 表格页面类型：前端按类型隐藏（或显示）功能区的配置菜单
 */
public enum PageTypeEnum {
    /** 填报任务查看 */
    FILLTASKVIEW("5"),
    /** 填报任务填报 */
    FILLTASKEDIT("6"),
    /** 明细表填报：另有行批注 */
    FILLTASKEDITDETAIL("7"),
    /** 明细表的填报内容菜单 */
    DETAILFILLSHOWCOMMAND("8");

    private final String num;

    PageTypeEnum(String num) {
        this.num = num;
    }

    public String getNum() {
        return num;
    }
}
