/*
 * Processes the server's reply to a bulk sync request and folds it into local data.
 * handleBulkResponse is the entry point: it always returns the HTTP status, and stops there when
 * sync is disabled in AppSettings. On 200 or 201 it stores the server's lastSync time in
 * SharedPreferences, then merges every entity list and the delete set through the BulkMerge
 * classes. On 400 it converts the error body into a BulkBadRequest for the caller's Bundle; if
 * that throws, it falls back to storing only the server time carried in the error body.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkBadRequestWithNow;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.DeleteSet;
import com.server.auditor.ssh.client.synchronization.api.models.chainhost.ChainHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData;
import com.server.auditor.ssh.client.synchronization.api.models.group.ReorderGroupUtil;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.identity.IdentityFullData;
import com.server.auditor.ssh.client.synchronization.api.models.knownhost.KnownHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleFullData;
import com.server.auditor.ssh.client.synchronization.api.models.portknocking.PortKnockingFullData;
import com.server.auditor.ssh.client.synchronization.api.models.proxy.ProxyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippet.SnippetFullData;
import com.server.auditor.ssh.client.synchronization.api.models.snippethost.SnippetHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKeyFullData;
import com.server.auditor.ssh.client.synchronization.api.models.tag.TagFullData;
import com.server.auditor.ssh.client.synchronization.api.models.taghost.TagHostFullData;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeChainHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeGroups;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeIdentities;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeKnownHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergePortKnockings;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeProxies;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeRule;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSnippetHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSnippets;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSshConfigs;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSshKeys;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTagHosts;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTags;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTelnetConfigs;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

class BulkResponseHandler {

    /**
     * Receives the bulk sync time under the key "Last Synced Time for bulk"; both the success path
     * and the error fallback write that same key.
     */
    private SharedPreferences mSharedPreferences;

    BulkResponseHandler(SharedPreferences sharedPreferences) {
        mSharedPreferences = sharedPreferences;
    }

    /**
     * A 2xx reply with no body leaves both the stored time and local data untouched. Otherwise the
     * 'T' between date and time in lastSync is replaced with a space so the yyyy-MM-dd HH:mm:ss
     * pattern can parse it. The value is stored reformatted with that pattern; a parse failure is
     * only logged.
     */
    private void handleBulkBody(String action, Response<BulkModelFullData> response,
                                SimpleDateFormat dateFormat) {
        BulkModelFullData body = response.body();
        if (body == null) {
            return;
        }

        try {
            Date lastSyncedTime = dateFormat.parse(body.lastSync.replace('T', ' '));
            lastSyncedTime.setTime(lastSyncedTime.getTime());
            Timber.i("Sync Now: %s", body.lastSync);
            // The stored value is the server's own time, not the device clock.
            mSharedPreferences.edit().putString("Last Synced Time for bulk", dateFormat.format(lastSyncedTime)).apply();
        } catch (ParseException e) {
            Crashlytics.logException(e);
        }

        // The merge runs even when the timestamp could not be parsed, since the catch above does
        // not return.
        mergeFromBulk(action, body);
    }

    /**
     * Fallback for a 400 whose body did not convert to BulkBadRequest. The error body is converted
     * as BulkBadRequestWithNow and only its mNow server time is kept, stored the same way as on
     * success; nothing is merged. Conversion and parse errors propagate to the caller.
     */
    private void handleErrorBody(Response<BulkModelFullData> response,
                                 SimpleDateFormat dateFormat) throws IOException, ParseException {

        Converter<ResponseBody, BulkBadRequestWithNow> errorBodyConverter =
                RetrofitHelper.getRetrofit().responseBodyConverter(BulkBadRequestWithNow.class,
                        new Annotation[0]);

        BulkBadRequestWithNow errorBody = errorBodyConverter.convert(response.errorBody());

        if (errorBody != null) {
            Date lastSyncedTime = dateFormat.parse(errorBody.mNow.replace('T', ' '));
            lastSyncedTime.setTime(lastSyncedTime.getTime());
            Timber.i("Sync Now: %s", errorBody.mNow);
            mSharedPreferences.edit().putString("Last Synced Time for bulk", dateFormat.format(lastSyncedTime)).apply();
        }
    }

    /**
     * Maps the action to a merge type: "action_get_first_bulk" gives FirstMerge, and every other
     * value, including unknown ones, keeps DefaultMerge. Each entity list is then handed, with the
     * same delete set and merge type, to its own BulkMerge class in a fixed sequence.
     */
    private void mergeFromBulk(String action, BulkModelFullData data) {

        List<SshKeyFullData> sshKeys = data.sshKeys;
        List<IdentityFullData> sshIdentities = data.sshIdentities;
        List<SshConfigFullData> sshConfigs = data.sshConfigs;
        List<TelnetConfigFullData> telnetConfigs = data.telnetConfigs;
        List<ProxyFullData> proxies = data.proxies;
        List<GroupFullData> groups = data.groups;
        List<HostFullData> hosts = data.hosts;
        List<RuleFullData> pfRules = data.pfRules;
        List<TagFullData> tags = data.tags;
        List<KnownHostFullData> knownHosts = data.knownHosts;
        List<TagHostFullData> tagHosts = data.tagHosts;
        List<SnippetHostFullData> snippetHosts = data.snippetHosts;
        List<ChainHostFullData> chainHosts = data.chainHosts;
        List<SnippetFullData> snippets = data.snippets;
        List<PortKnockingFullData> portKnockings = data.portKnockings;
        DeleteSet deleteSet = data.deleteSet;
        SyncIntentService.MergeType mergeType = SyncIntentService.MergeType.DefaultMerge;

        if (action.equals("action_get_first_bulk")) {
            mergeType = SyncIntentService.MergeType.FirstMerge;
        } else if (action.equals("action_get_bulk") || action.equals("action_put_bulk")) {
            mergeType = SyncIntentService.MergeType.DefaultMerge;
        }

        // Keys and identities are merged only when identity sync is on, matching BulkModelCreator,
        // which sends neither otherwise. When it is off, any key or identity lists in the reply
        // are ignored.
        if (SyncServiceHelper.isIdentitySynced()) {
            (new BulkMergeSshKeys()).merge(sshKeys, deleteSet, mergeType);
            (new BulkMergeIdentities()).merge(sshIdentities, deleteSet, mergeType);
        }
        (new BulkMergeSnippets()).merge(snippets, deleteSet, mergeType);
        (new BulkMergeProxies()).merge(proxies, deleteSet, mergeType);
        (new BulkMergeSshConfigs()).merge(sshConfigs, deleteSet, mergeType);
        (new BulkMergeTelnetConfigs()).merge(telnetConfigs, deleteSet, mergeType);

        // Groups pass through ReorderGroupUtil before merging. Its return value is unused, so only
        // changes it makes to the groups list itself reach the merge.
        BulkMergeGroups bulkMergeGroups = new BulkMergeGroups();
        ReorderGroupUtil<GroupFullData> reorderGroupUtil = new ReorderGroupUtil<>();
        reorderGroupUtil.reorderGroupList(groups);
        bulkMergeGroups.merge(groups, deleteSet, mergeType);

        (new BulkMergeHosts()).merge(hosts, deleteSet, mergeType);
        (new BulkMergePortKnockings()).merge(portKnockings, deleteSet, mergeType);
        (new BulkMergeRule()).merge(pfRules, deleteSet, mergeType);
        (new BulkMergeTags()).merge(tags, deleteSet, mergeType);
        (new BulkMergeTagHosts()).merge(tagHosts, deleteSet, mergeType);
        (new BulkMergeSnippetHosts()).merge(snippetHosts, deleteSet, mergeType);
        (new BulkMergeChainHosts()).merge(chainHosts, deleteSet, mergeType);
        (new BulkMergeKnownHosts()).merge(knownHosts, deleteSet, mergeType);
    }

    /**
     * Returns response.code() on every path, so callers see the raw status even when nothing was
     * stored or merged. Statuses other than 200, 201 and 400 only return, and so does a 400
     * without an error body. The bundle is written only when a 400 body converts to a non-null
     * BulkBadRequest, under "bad_request_error_model".
     */
    int handleBulkResponse(String action, Response<BulkModelFullData> response,
                           Bundle bundle) {
        int status = response.code();

        // With sync turned off, the reply is neither merged nor its time stored.
        if (!AppSettings.getInstance().isSyncEnabled()) return status;

        // A new formatter per call, in the device locale, is used both to parse the server time
        // and to format the stored value, so no instance is shared between calls.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        if (status == 200 || status == 201) {
            handleBulkBody(action, response, dateFormat);
        } else if (status == 400 && response.errorBody() != null) {

            try {
                Converter<ResponseBody, BulkBadRequest> errorBodyConverter =
                        RetrofitHelper.getRetrofit().responseBodyConverter(BulkBadRequest.class,
                                new Annotation[0]);
                BulkBadRequest errorBody = errorBodyConverter.convert(response.errorBody());

                if (errorBody != null) {
                    bundle.putParcelable("bad_request_error_model", errorBody);
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
                try {
                    handleErrorBody(response, dateFormat);
                } catch (IOException | ParseException e1) {
                    Crashlytics.logException(e1);
                }
            }
        }

        return status;
    }
}
