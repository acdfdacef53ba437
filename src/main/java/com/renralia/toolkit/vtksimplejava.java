/*
 * An empty class that makes the interface's constant reachable through vtksimplejava.
 */
package com.renralia.toolkit;

public class vtksimplejava implements vtksimplejavaConstants {
}
