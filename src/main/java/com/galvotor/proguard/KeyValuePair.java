/*
 * One query parameter: a name and its value, both final.
 */
package com.galvotor.proguard;

public class KeyValuePair {
    public final String name;
    public final String value;

    public KeyValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
