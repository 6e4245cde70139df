/*
 * Callback contract handing an action string and a list of integers to its implementer.
 */
package com.evrovik.model;

import java.util.ArrayList;

public interface AdapterComm {
    void Adapterrespond(String action, ArrayList<Integer> list);
}
