package com.server.auditor.ssh.client;

/**
 * Styled attribute sets of the app's own custom views (declared in res/values/attrs.xml).
 */
public final class StyleableAttrs {

    /**
     * Holds constants only; no instances are made.
     */
    private StyleableAttrs() {
    }

    public static final class Styleable {

        // {keyLayoutEnabled, identityLayoutEnabled}
        public static final int[] IdentityEditorLayout = R.styleable.IdentityEditorLayout;

        private Styleable() {
        }
    }
}
