/*
 * Builds the JSON text of an ssh command from a host, a user name and a port.
 */
package com.server.auditor.ssh.client.utils;

import com.server.auditor.ssh.client.crypto.AppCipher;
import com.server.auditor.ssh.client.crypto.api.TextCipher;

import org.json.JSONException;
import org.json.JSONObject;

public class SshCommandBuilder {

    private static final TextCipher serializer = new AppCipher();

    public static String buildSshCommandJson(String address, String username, int port) throws JSONException {
        // With org.json, a null host or username removes that key instead of storing null, so the
        // output then lacks it.
        JSONObject sshCommand = new JSONObject()
                .put("command", "ssh")
                .put("host", address)
                .put("username", username)
                .put("port", port);
        return sshCommand.toString();
    }
}
