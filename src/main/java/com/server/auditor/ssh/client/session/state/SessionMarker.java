/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.server.auditor.ssh.client.session.state;

public class SessionMarker {
}
