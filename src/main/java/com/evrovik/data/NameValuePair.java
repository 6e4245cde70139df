package com.evrovik.data;

/**
 * One form field of a server call. Connection writes each pair as a multipart part named
 * getName() with the text getValue().
 */
public class NameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
