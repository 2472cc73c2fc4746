/*
 * Exposes the input cells as codes, plus their count as the history size.
 */
package com.valmenex.terminal.completion;

public interface InputHistory {
    long[] getCodes();

    int getSize();
}
