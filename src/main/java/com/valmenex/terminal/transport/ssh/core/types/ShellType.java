/*
 * Shell kinds a detected shell is mapped to, with unknown as the fallback.
 */
package com.valmenex.terminal.transport.ssh.core.types;

public enum ShellType {
    bash,
    zsh,
    ksh,
    sh,
    unknown
}
