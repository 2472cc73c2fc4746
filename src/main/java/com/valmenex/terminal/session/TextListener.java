/*
 * Receives pending emulator text; TerminalSession calls it from its parser thread.
 */
package com.valmenex.terminal.session;

public interface TextListener {

    void onText(String text);

}
