/*
 * Callback contract passing a message string with two integer values, frag and data.
 */
package com.evrovik.model;

public interface Communicator {

    public void respond(String message, int frag, int data);
}
