/*
 * Holds a name and a value fixed at construction, with no setters, and getPort returns that value.
 */
package ru.zenrenix.taxophone.api.zenrenix.security;

public class NameValuePair {
    private String name;
    private String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getPort() {
        return value;
    }
}
