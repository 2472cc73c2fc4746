/*
 * Callbacks the selection handler uses to lock scrolling, scroll by lines and report selection
 * changes.
 */
package com.valmenex.terminal.selection;

public interface ScrollCallback {
    void setScrollEnabled(boolean enabled);
    void onScrollRequested(int lines, boolean up);
    void onSelectionUpdated();
}
