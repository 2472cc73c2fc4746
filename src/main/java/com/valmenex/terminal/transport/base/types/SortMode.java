/*
 * Chooses ordering by name or by size, and whether dot-prefixed entries are hidden.
 */
package com.valmenex.terminal.transport.base.types;

public enum SortMode {
    Size_hide,
    Size_show,
    Abc_hide,
    Abc_show,
}
