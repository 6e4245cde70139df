package com.evrovik.model;

public interface Communicator {

    public void respond(String action, int identifier, int list);
}
