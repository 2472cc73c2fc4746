/*
 * Receives, on each selection draw, whether each end handle was drawn flipped at the view edge.
 */
package com.valmenex.terminal.selection;

public interface HandleVisibilityListener {
    void onLeftHandleVisibility(boolean visible);
    void onRightHandleVisibility(boolean visible);
}
