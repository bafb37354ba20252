package com.ralrenia.models;

/**
 * One drawer row: title, optional subtitle (the header's) and icon resource (0 for none).
 */
public class DrawerModel {

    private String title;
    private String subTitle;
    private int icons;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getIcons() {
        return icons;
    }

    public void setIcons(int icons) {
        this.icons = icons;
    }
}
