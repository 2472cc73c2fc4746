/*
 * Creates, updates and removes local shell config rows through the local config DB adapter.
 * Callers store the returned id on a host row, and HostSaver uses these methods to keep that id in
 * step with the host's local properties.
 */
package com.server.auditor.ssh.client.utils.connection;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.models.properties.LocalProperties;

public class LocalConfigSaver {

    public static long updateLocalConfig(long localConfigId,
                                         LocalProperties localProperties) {
        LocalConfigDBModel localConfigDBModel = AdapterRegistry.getInstance().getLocalConfigDbAdapter()
                .getItemByLocalId(localConfigId);

        // Charset, colour scheme, font size, shell path and arguments are overwritten on the
        // stored model, so localProperties must not be null.
        localConfigDBModel = applyLocalProperties(localConfigDBModel, localProperties);

        // Startup snippet cases: if both new and stored are set but differ, the new id is used; no
        // new snippet clears it; no stored snippet takes the new one; equal ids are left as they
        // are. For example, stored 3 and new 4 give 4, while stored 3 and new 3 stay 3.
        if (localProperties.getStartupSnippet() != null
                && localConfigDBModel.getStartupSnippetId() != null
                && localProperties.getStartupSnippet().getId() != localConfigDBModel.getStartupSnippetId().longValue()) {
            localConfigDBModel.setStartupSnippetId(localProperties.getStartupSnippet().getId());
        } else if (localProperties.getStartupSnippet() == null) {
            localConfigDBModel.setStartupSnippetId(null);
        } else if (localConfigDBModel.getStartupSnippetId() == null) {
            localConfigDBModel.setStartupSnippetId(localProperties.getStartupSnippet().getId());
        }

        AdapterRegistry.getInstance().getLocalConfigDbAdapter()
                .editByLocalId(localConfigId, localConfigDBModel.toContentValues());
        // Returns the id read from the edited model.
        return localConfigDBModel.getId();
    }

    private static LocalConfigDBModel applyLocalProperties(LocalConfigDBModel localConfigDBModel,
                                                           LocalProperties localProperties) {

        localConfigDBModel.setCharset(localProperties.getCharset());
        localConfigDBModel.setColorScheme(localProperties.getColorScheme());
        localConfigDBModel.setFontSize(localProperties.getFontSize());
        localConfigDBModel.setLocalShellPath(localProperties.getLocalPath());
        localConfigDBModel.setLocalShellArgc(localProperties.getLocalArgv());

        return localConfigDBModel;
    }

    public static Long addLocalConfig(LocalProperties localProperties) {
        // Null properties mean no config, so null is returned and the host row gets no local
        // config id.
        if (localProperties == null) {
            return null;
        }

        LocalConfigDBModel localConfigDBModel = localProperties.toDBModel();

        return AdapterRegistry.getInstance().getLocalConfigDbAdapter().add(localConfigDBModel);
    }

    public static void deleteLocalConfig(long localConfigId) {
        AdapterRegistry.getInstance().getLocalConfigDbAdapter().removeItemByLocalId(localConfigId);
    }
}
