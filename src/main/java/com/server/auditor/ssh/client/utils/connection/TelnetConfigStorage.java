/*
 * Writes a connection's Telnet settings to storage, following the SSH steps without a proxy or
 * startup snippet. createTelnetConfig posts the identity and sets its id on the properties before
 * building the model. updateTelnetConfig copies scalar settings onto the stored config, reconciles
 * the identity and sends the model through putItem. deleteTelnetConfig removes a hidden identity
 * and then the config.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

public class TelnetConfigStorage {
    /**
     * Returns the config's local id; configId must name a stored Telnet config.
     */
    public static long updateTelnetConfig(long configId, TelnetProperties connection) {
        TelnetRemoteConfigDBModel editingModel = AdapterRegistry.getInstance().getTelnetConfigDbAdapter().getItemByLocalId(configId);
        editingModel = applyTelnetProperties(editingModel, connection);
        editingModel.setIdOnServer(editingModel.getIdOnServer());

        // When the same identity is on both sides, it is updated through saveTelnetIdentity and
        // the returned id is kept.
        if (connection.getIdentity() != null && editingModel.getIdentityId() != null && connection.getIdentity().getId() == editingModel.getIdentityId()) {
            editingModel.setIdentityId(IdentitySaver.saveTelnetIdentity(editingModel.getIdentityId(), connection));

        } else if (connection.getIdentity() == null) {
            // With no identity given but one stored, the stored one still goes through
            // saveTelnetIdentity, and its returned id replaces the old one.
            if (editingModel.getIdentityId() != null) {
                editingModel.setIdentityId(IdentitySaver.saveTelnetIdentity(editingModel.getIdentityId(), connection));

            }
        } else {
            // For a different or newly added identity, the old one is deleted only if it is not
            // visible. The given identity is then posted and its new id stored.
            Long identityToRemoveId = editingModel.getIdentityId();
            if (identityToRemoveId != null) {
                IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDbAdapter().getItemByLocalId(identityToRemoveId);
                if (!identityDBModel.isVisible()) {
                    IdentitySaver.deleteIdentity(identityToRemoveId);
                }
            }
            editingModel.setIdentityId(IdentitySaver.postIdentity(connection.getIdentity()));
        }

        AdapterRegistry.getInstance().getTelnetConfigApiAdapter().putItem(editingModel);

        return editingModel.getIdInDatabase();
    }

    /**
     * Copies charset, color scheme, font size, cursor blink and port, and returns the same model
     * it was given.
     */
    private static TelnetRemoteConfigDBModel applyTelnetProperties(TelnetRemoteConfigDBModel telnetRemoteConfig, TelnetProperties connection) {
        telnetRemoteConfig.setCharset(connection.getCharset());
        telnetRemoteConfig.setColorScheme(connection.getColorScheme());
        telnetRemoteConfig.setFontSize(connection.getFontSize());
        telnetRemoteConfig.setIsCursorBlink(connection.isCursorBlink());
        telnetRemoteConfig.setPort(connection.getPort());
        return telnetRemoteConfig;
    }

    public static Long createTelnetConfig(TelnetProperties connection) {
        // A null input returns null and writes nothing.
        if (connection == null) {
            return null;
        }

        // The identity id is set on the properties before toDBModel, so the built model can carry
        // it.
        Long identityId = IdentitySaver.postIdentity(connection.getIdentity());
        if (connection.getIdentity() != null && identityId != null) {
            connection.getIdentity().setId(identityId);
        }
        TelnetRemoteConfigDBModel telnetRemoteConfigDBModel = connection.toDBModel();

        return AdapterRegistry.getInstance().getTelnetConfigApiAdapter().postItem(telnetRemoteConfigDBModel);
    }

    /**
     * Only a non-visible identity is removed, before the config itself is deleted through the API
     * adapter.
     */
    public static void deleteTelnetConfig(long id) {
        TelnetRemoteConfigDBModel telnetRemoteConfigDBModel = AdapterRegistry.getInstance().getTelnetConfigDbAdapter().getItemByLocalId(id);
        if (telnetRemoteConfigDBModel.getIdentityId() != null) {
            IdentityDBModel identityDBModel = AdapterRegistry.getInstance().getIdentityDbAdapter().getItemByLocalId(telnetRemoteConfigDBModel.getIdentityId());
            if (!identityDBModel.isVisible()) {
                AdapterRegistry.getInstance().getIdentityApiAdapter().deleteItem(identityDBModel);
            }
        }

        AdapterRegistry.getInstance().getTelnetConfigApiAdapter().deleteItem(telnetRemoteConfigDBModel);
    }

}
