package com.evrovik.model;

public interface  DrawerInterface {
    void respond(String action, int instituteid, int seriesid, String series_name);
}
