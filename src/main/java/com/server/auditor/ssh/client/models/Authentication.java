/*
 * Exposes a user name, password and SSH key, with a type telling which of password and key, if
 * any, are present.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * Credentials a transport provider authenticates with.
 */
public interface Authentication {

    enum Type {
        None,
        Password,
        Key,
        PasswordAndKey
    }

    Type getType();

    String getUsername();

    String getPassword();

    SshKeyDBModel getSshKey();
}
