package com.zenlabex.jp.sbrowser4android.control;

/**
 * One entry of the top screen's menu.
 */
public class SdeCntlMenuInfo {
    private final int no;
    private final int icon;
    private String name;
    private final boolean setBar;

    /**
     * @param no menu number
     * @param icon drawable resource
     * @param name label
     * @param setBar true: toolbar, false: side menu
     */
    public SdeCntlMenuInfo(int no, int icon, String name, boolean setBar) {
        this.no = no;
        this.icon = icon;
        this.name = name;
        this.setBar = setBar;
    }

    public int getNo() {
        return no;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSetBar() {
        return setBar;
    }
}
