/*
 * A single static flag, false at start, that any code can read or set.
 */
package com.ralbevik.untierope.common;

public class GlobalFlags {
    public static boolean enabled = false;
}
