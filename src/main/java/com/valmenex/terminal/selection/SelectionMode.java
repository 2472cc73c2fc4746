/*
 * Copy shows a range with two handles; paste shows one cursor handle.
 */
package com.valmenex.terminal.selection;

enum SelectionMode {
    copy, paste
}
