/*
 * Holds one round of completion results: the anchor where they were found, the input text and the
 * candidate list, stored as passed without copying. The cursor position starts null and changes
 * only through its setter.
 */
package com.valmenex.terminal.completion;

import java.util.List;

public class CompletionSnapshot {
    private Integer startPosition = null;
    private Integer cursorPosition = null;
    private String text = null;
    private List<Suggestion> candidates = null;

    CompletionSnapshot(Integer startPosition, String text, List<Suggestion> candidates) {
        this.startPosition = startPosition;
        this.text = text;
        this.candidates = candidates;
    }

    public Integer getStartPosition() {
        return startPosition;
    }

    public Integer getCursorPosition() {
        return cursorPosition;
    }

    public void setCursorPosition(Integer cursorPosition) {
        this.cursorPosition = cursorPosition;
    }

    public String getText() {
        return text;
    }

    public List<Suggestion> getCandidates() {
        return candidates;
    }
}
