/*
 * Declares an empty public class with no fields or methods.
 */
package com.valmenex.terminal.completion;

public class EmptySuggestionStub {
}
