package com.valmenex.terminal.attr;

/**
 * Font, color and cursor settings of a terminal, filled from the user preferences.
 */
public class TerminalSettingsContainer extends TerminalSettings {
}
