/*
 * Converters that turn each kind of stored record into the model sent when the account password
 * changes, one static nested class per record type, each implementing
 * ApiAdapterAbstract.ConverterToApi. Seven of the ten return null when the record's server id is
 * zero or below, so a local-only record with server id -1 gives no model. The proxy, known-host
 * and SSH-key converters build a model for every record whatever its server id. Callers of the
 * checked converters must therefore handle a null result.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

import android.support.annotation.Nullable;

import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.KnownHostsDBModel;
import com.server.auditor.ssh.client.database.models.PortKnockingDBModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagChangePasswordModel;

public class ChangePasswordConverters {

    public static class HostConverter implements ApiAdapterAbstract.ConverterToApi<HostDBModel, HostChangePasswordModel> {

        @Nullable
        @Override
        public HostChangePasswordModel toApiModel(final HostDBModel itemFrom) {
            // The OS type is passed as its toString text, and the host keeps the most fields of
            // any converter here: address, title, icon, interaction date, backspace type and SSH
            // config id besides the server id.
            if (itemFrom.getIdOnServer() > 0) {
                return new HostChangePasswordModel(itemFrom.getAddress(), itemFrom.getTitle(), itemFrom.getOsModelType().toString(),
                        itemFrom.getIcon(), itemFrom.getIdOnServer(), itemFrom.getInteractionDate(), itemFrom.getBackspaceType(), itemFrom.getSshConfigId());
            }
            return null;
        }
    }

    public static class IdentityConverter implements ApiAdapterAbstract.ConverterToApi<IdentityDBModel, IdentityChangePasswordModel> {

        @Nullable
        @Override
        public IdentityChangePasswordModel toApiModel(final IdentityDBModel itemFrom) {
            // Only username, title and password travel with the server id, and a server id of -1
            // yields null.
            if (itemFrom.getIdOnServer() > 0) {
                return new IdentityChangePasswordModel(itemFrom.getUsername(), itemFrom.getTitle(), itemFrom.getPassword(), itemFrom.getIdOnServer());
            }
            return null;
        }
    }

    public static class SnippetConverter implements ApiAdapterAbstract.ConverterToApi<SnippetDBModel, SnippetChangePasswordModel> {

        @Nullable
        @Override
        public SnippetChangePasswordModel toApiModel(final SnippetDBModel itemFrom) {
            // The close-after-run flag is passed along with title and expression, which the
            // port-knocking converter below leaves out.
            if (itemFrom.getIdOnServer() > 0) {
                return new SnippetChangePasswordModel(itemFrom.getTitle(), itemFrom.getExpression(), itemFrom.getCloseAfterRunDefault(), itemFrom.getIdOnServer());
            }
            return null;
        }
    }

    public static class PortKnockingConverter implements ApiAdapterAbstract.ConverterToApi<PortKnockingDBModel, PortKnockingChangePasswordModel> {

        @Nullable
        @Override
        public PortKnockingChangePasswordModel toApiModel(final PortKnockingDBModel itemFrom) {
            // Port knocking reuses the snippet shape minus the close-after-run flag.
            if (itemFrom.getIdOnServer() > 0) {
                return new PortKnockingChangePasswordModel(itemFrom.getTitle(), itemFrom.getExpression(), itemFrom.getIdOnServer());
            }
            return null;
        }
    }

    public static class ProxyConverter implements ApiAdapterAbstract.ConverterToApi<ProxyDBModel, ProxyChangePasswordModel> {

        @Override
        public ProxyChangePasswordModel toApiModel(final ProxyDBModel itemFrom) {
            // There is no server-id check here: the whole record and its server id go to the
            // model, so a local-only proxy with id -1 still produces a model.
            return new ProxyChangePasswordModel(itemFrom, itemFrom.getIdOnServer());
        }
    }

    public static class RuleConverter implements ApiAdapterAbstract.ConverterToApi<RuleDBModel, RuleChangePasswordModel> {

        @Nullable
        @Override
        public RuleChangePasswordModel toApiModel(final RuleDBModel itemFrom) {
            if (itemFrom.getIdOnServer() > 0) {
                // The whole record is handed to the model rather than picked fields, plus the
                // server id as a separate argument.
                return new RuleChangePasswordModel(itemFrom, itemFrom.getIdOnServer());
            }
            return null;
        }
    }

    public static class GroupConverter implements ApiAdapterAbstract.ConverterToApi<GroupDBModel, GroupChangePasswordModel> {

        @Nullable
        @Override
        public GroupChangePasswordModel toApiModel(final GroupDBModel itemFrom) {
            if (itemFrom.getIdOnServer() > 0) {
                // A group carries only its title alongside the server id.
                return new GroupChangePasswordModel(itemFrom.getTitle(), itemFrom.getIdOnServer());
            }
            return null;
        }
    }

    public static class TagConverter implements ApiAdapterAbstract.ConverterToApi<TagDBModel, TagChangePasswordModel> {

        @Nullable
        @Override
        public TagChangePasswordModel toApiModel(final TagDBModel itemFrom) {
            if (itemFrom.getIdOnServer() > 0) {
                // The long server id is cast to int, which keeps only its low 32 bits; for example
                // 4294967297 becomes 1, while ids up to Integer.MAX_VALUE pass unchanged.
                return new TagChangePasswordModel(itemFrom, (int) itemFrom.getIdOnServer());
            }
            return null;
        }
    }

    public static class KnownHostConverter implements ApiAdapterAbstract.ConverterToApi<KnownHostsDBModel, KnownHostChangePasswordModel> {

        @Override
        public KnownHostChangePasswordModel toApiModel(final KnownHostsDBModel itemFrom) {
            // No server-id check, and the id is narrowed to int as in the tag converter, so every
            // known-host record gives a model.
            return new KnownHostChangePasswordModel(itemFrom, (int) itemFrom.getIdOnServer());
        }
    }

    public static class SshKeyConverter implements ApiAdapterAbstract.ConverterToApi<SshKeyDBModel, SshKeyChangePasswordModel> {

        @Override
        public SshKeyChangePasswordModel toApiModel(final SshKeyDBModel itemFrom) {
            // No server-id check, and unlike the known-host converter the server id is passed
            // without narrowing.
            return new SshKeyChangePasswordModel(itemFrom, itemFrom.getIdOnServer());
        }
    }
}
