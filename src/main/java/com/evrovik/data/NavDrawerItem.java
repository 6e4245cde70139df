package com.evrovik.data;

/**
 * One drawer row. icon tells the row kind (-1 exam, 0 section, 2 topic entry, 4 full-test entry);
 * count carries the extra text of a row, e.g. the profile picture path of the first entry.
 */
public class NavDrawerItem {
    private final String title;
    private final int icon;
    private String count;

    public NavDrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }
}
