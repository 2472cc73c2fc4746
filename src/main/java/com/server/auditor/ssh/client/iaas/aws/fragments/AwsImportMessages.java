/*
 * Supplies the AWS-specific string resources for the base class's one-host and many-hosts import
 * message hooks.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.iaas.base.messages.BaseImportMessages;

public class AwsImportMessages extends BaseImportMessages {

    @Override
    protected int getOneHostImportedMessage() {
        return R.string.aws_imported_one_host;
    }

    @Override
    protected int getManyHostsImportedMessage() {
        return R.string.aws_imported_many_hosts;
    }
}
