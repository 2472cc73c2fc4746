/*
 * Lets a fragment supply the string resource id shown as its title.
 */
package com.server.auditor.ssh.client.callbacks;

public interface TitledFragment {

    int getTitleResId();

}
