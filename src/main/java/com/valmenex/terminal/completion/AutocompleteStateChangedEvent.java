package com.valmenex.terminal.completion;

/**
 * Posted on the event bus when the stored autocomplete state has been changed.
 */
public class AutocompleteStateChangedEvent {
}
