/*
 * Callback contract passing an action, an exam index, a drawer position and a subtype string.
 */
package com.evrovik.model;

public interface  DrawerInterface {
    void respond(String action, int examIndex, int drawerPosition, String subtype);
}
