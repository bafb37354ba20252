/*
 * Holds one task row's site name, tag name and date, all as text as received; nothing parses or
 * checks the date.
 */
package com.ralrenia.models;

public class TaskModel {

    private String siteName;
    private String tagName;
    private String date;

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
