/*
 * Holds a single compile-time switch, DEBUG, set to true.
 */
package com.zenvivio.liborbwebiot;

public class ZenvivioIOTManager {
    public static final boolean DEBUG = true;
}
