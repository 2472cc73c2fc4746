/*
 * Assembles the outgoing sync payload. For each entity type it reads update models from that
 * type's bulk API adapter in AdapterRegistry and deleted remote ids from the matching database
 * adapter. It hands each update model to EncryptedFieldsProcessor, then wraps everything with the
 * full-sync flag and the caller's timestamp in a BulkModel. When identity sync is off, the key and
 * identity lists become empty and identity references on ssh configs, telnet configs and proxies
 * are nulled. In that case the delete set is also rebuilt with empty key and identity entries. The
 * class keeps no state between calls.
 */
package com.server.auditor.ssh.client.synchronization;

import android.support.annotation.NonNull;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.crypto.EncryptedFieldsProcessor;
import com.server.auditor.ssh.client.crypto.LocalCipher;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupBulk;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleBulk;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingBulk;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetBulk;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigBulk;
import com.server.auditor.ssh.client.synchronization.api.models.tag.Tag;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostBulk;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigBulk;

import java.util.ArrayList;
import java.util.List;

class BulkModelCreator {

    /**
     * Runs each element of the list through EncryptedFieldsProcessor, using a fresh LocalCipher
     * per element and the element's runtime class as the type to inspect. Nothing is returned, so
     * the same list and objects go on to be placed in the BulkModel by getBulkModel.
     */
    private void encryptBulkModel(List<?> bulkList) {
        // A null list is skipped instead of iterated, so any adapter result that is null passes
        // through to the BulkModel as null.
        if (bulkList == null) {
            return;
        }
        for (Object model : bulkList) {
            EncryptedFieldsProcessor fieldsProcessor = new EncryptedFieldsProcessor(new
                    LocalCipher());
            fieldsProcessor.encryptFields(model, model.getClass());
        }
    }

    /**
     * Builds the request body. isFull and now are passed through unchanged. Any list an adapter
     * returns may reach the BulkModel as null, except keys and identities when identity sync is
     * off, which are replaced with empty lists.
     */
    @NonNull
    BulkModel getBulkModel(boolean isFull, AdapterRegistry adapterRegistry, String now) {
        // Key and identity lists are declared without element types; they, unlike the rest, may be
        // swapped for empty ArrayLists below.
        List sshKeysUpdateList = adapterRegistry.getSshKeyBulkApiAdapter().getUpdateModels();
        List identitiesUpdateList = adapterRegistry.getIdentityBulkApiAdapter().getUpdateModels();
        List<HostBulk> hostsUpdateList = adapterRegistry.getHostBulkApiAdapter().getUpdateModels();
        List<SshConfigBulk> sshConfigsUpdateList = adapterRegistry.getSshConfigBulkApiAdapter().getUpdateModels();
        List<TelnetConfigBulk> telnetConfigsUpdateList = adapterRegistry.getTelnetConfigBulkApiAdapter().getUpdateModels();
        List<ProxyBulk> proxiesUpdateList = adapterRegistry.getProxyBulkApiAdapter().getUpdateModels();
        List<SnippetBulk> snippetsUpdateList = adapterRegistry.getSnippetBulkApiAdapter().getUpdateModels();
        List<PortKnockingBulk> portKnockingsUpdateList = adapterRegistry.getPortKnockingBulkApiAdapter().getUpdateModels();
        List<Tag> tagsUpdateList = adapterRegistry.getTagBulkApiAdapter().getUpdateModels();
        List<TagHostBulk> tagHostsUpdateList = adapterRegistry.getTagHostBulkApiAdapter().getUpdateModels();
        List<SnippetHostBulk> snippetHostsUpdateList = adapterRegistry.getSnippetHostBulkApiAdapter().getUpdateModels();
        List<ChainHostBulk> chainHostUpdateList = adapterRegistry.getChainHostBulkApiAdapter().getUpdateModels();
        List<KnownHostBulk> knownHostsUpdateList = adapterRegistry.getKnownHostBulkApiAdapter().getUpdateModels();
        List<RuleBulk> rulesUpdateList = adapterRegistry.getRuleBulkApiAdapter().getUpdateModels();
        List<GroupBulk> groupsNestedList = adapterRegistry.getGroupBulkApiAdapter().getUpdateModels();

        // DeleteSet takes its id lists by position: key ids first, then tag hosts, identities,
        // hosts and so on. Swapping two arguments would file deletions under the wrong type.
        DeleteSet deleteSet = new DeleteSet(adapterRegistry.getSshKeyDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getTagHostDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getIdentityDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getHostsDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getSshConfigDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getTelnetConfigDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getProxyDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getSnippetDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getPortKnockingDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getPfRulesDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getGroupDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getTagDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getKnownHostsDbAdapter().getDeletedRemoteId(),
                adapterRegistry.getSnippetHostDbAdapter().getDeletedRemoteId());

        // Without identity sync, keys and identities are neither sent nor referenced.
        if (!SyncServiceHelper.isIdentitySynced()) {
            // Empty lists rather than null, so the BulkModel carries explicitly empty key and
            // identity collections.
            identitiesUpdateList = new ArrayList<>();
            sshKeysUpdateList = new ArrayList<>();
            // Config and proxy lists can be null, hence the guards. Each item's identity id is
            // cleared so it does not point at an identity this request does not carry.
            if (sshConfigsUpdateList != null) {
                for (SshConfigBulk item : sshConfigsUpdateList) {
                    item.setIdentityId(null);
                }
            }
            if (telnetConfigsUpdateList != null) {
                for (TelnetConfigBulk item : telnetConfigsUpdateList) {
                    item.setIdentityId(null);
                }
            }
            if (proxiesUpdateList != null) {
                for (ProxyBulk item : proxiesUpdateList) {
                    item.setIdentityId(null);
                }
            }

            // Same positional layout as the first DeleteSet, but the first (keys) and third
            // (identities) entries are empty. Every other list is fetched again from its adapter
            // rather than taken from the first set.
            deleteSet = new DeleteSet(
                    new ArrayList(),
                    adapterRegistry.getTagHostDbAdapter().getDeletedRemoteId(),
                    new ArrayList(),
                    adapterRegistry.getHostsDbAdapter().getDeletedRemoteId(),
                    adapterRegistry.getSshConfigDbAdapter().getDeletedRemoteId(),
                    adapterRegistry.getTelnetConfigDbAdapter().getDeletedRemoteId(),
                    adapterRegistry.getProxyDbAdapter().getDeletedRemoteId(),
                    adapterRegistry.getSnippetDbAdapter().getDeletedRemoteId(),
                    adapterRegistry.getPortKnockingDbAdapter().getDeletedRemoteId(),
                    adapterRegistry.getPfRulesDbAdapter().getDeletedRemoteId(),
                    adapterRegistry.getGroupDbAdapter().getDeletedRemoteId(),
                    adapterRegistry.getTagDbAdapter().getDeletedRemoteId(),
                    adapterRegistry.getKnownHostsDbAdapter().getDeletedRemoteId(),
                    adapterRegistry.getSnippetHostDbAdapter().getDeletedRemoteId());
        }
        // Encryption runs after the identity pruning, so it sees the final lists. The emptied key
        // and identity lists still pass through, but then hold nothing to process.
        encryptBulkModel(snippetsUpdateList);
        encryptBulkModel(portKnockingsUpdateList);
        encryptBulkModel(sshKeysUpdateList);
        encryptBulkModel(identitiesUpdateList);
        encryptBulkModel(sshConfigsUpdateList);
        encryptBulkModel(telnetConfigsUpdateList);
        encryptBulkModel(proxiesUpdateList);
        encryptBulkModel(hostsUpdateList);
        encryptBulkModel(rulesUpdateList);

        encryptBulkModel(tagHostsUpdateList);
        encryptBulkModel(snippetHostsUpdateList);

        encryptBulkModel(knownHostsUpdateList);
        encryptBulkModel(tagsUpdateList);
        encryptBulkModel(groupsNestedList);
        encryptBulkModel(chainHostUpdateList);

        // This argument order follows BulkModel's constructor, not the order in which the lists
        // were read or encrypted. It is positional, so a new type must be placed to match the
        // constructor.
        return new BulkModel(isFull,
                hostsUpdateList,
                sshConfigsUpdateList,
                telnetConfigsUpdateList,
                proxiesUpdateList,
                snippetsUpdateList,
                portKnockingsUpdateList,
                sshKeysUpdateList,
                groupsNestedList,
                tagsUpdateList,
                tagHostsUpdateList,
                snippetHostsUpdateList,
                chainHostUpdateList,
                knownHostsUpdateList,
                rulesUpdateList,
                identitiesUpdateList,
                deleteSet,
                now);
    }
}
