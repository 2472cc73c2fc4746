/*
 * Carries one email string, posted on the event bus by the registration screen.
 */
package com.server.auditor.ssh.client.fragments.loginregistration;

public class EmailHolder {
    private String email;

    public EmailHolder(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
