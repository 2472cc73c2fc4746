package com.valmenex.terminal.session.type;

/**
 * Session type
 */
public enum SessionType {
	/** Terminal emulation session */
	Terminal,
	/** Session to run single command */
	Exec,
	/** File system session */
	FileSystem,
	/**
	 * Each constant must match the transport's reported type when a session is built.
	 */
	Background
}
