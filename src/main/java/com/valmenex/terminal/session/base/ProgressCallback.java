/*
 * Abstract hook that receives progress as current and total counts.
 */
package com.valmenex.terminal.session.base;

public abstract class ProgressCallback {
    public abstract void onProgress(long current, long total);
}
