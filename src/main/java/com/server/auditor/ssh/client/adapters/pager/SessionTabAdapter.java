/*
 * Supplies session tab fragments to a pager from a list set by the caller, and titles the first
 * two tabs after their SFTP connection.
 */
package com.server.auditor.ssh.client.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;

import com.server.auditor.ssh.client.sftp.AbstractSftpController;
import com.server.auditor.ssh.client.sftp.fragments.SftpFileSystemFragment;

import java.util.ArrayList;
import java.util.List;

public class SessionTabAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments = new ArrayList<>(2);

    public SessionTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Keeps the given list reference without copying it, so the pager sees any later changes to
     * that list.
     */
    public void setFragments(List<Fragment> fragments) {
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0 and 1 must hold SftpFileSystemFragment instances. The title is the
        // connection alias, or the host when the alias is empty. With no connection it is the file
        // system's own title. With no file system, or at any other position, it is "LOCAL".
        switch (position) {
            case 0:
            case 1:
                AbstractSftpController fileSystem = ((SftpFileSystemFragment)fragments.get(position)).getFileSystem();
                if (fileSystem != null && fileSystem.getConnection() != null) {
                    return !TextUtils.isEmpty(fileSystem.getConnection().getAlias()) ?
                            fileSystem.getConnection().getAlias() :
                            fileSystem.getConnection().getHost();
                } else if (fileSystem != null) {
                    return fileSystem.getTitle();
                } else {
                    return "LOCAL";
                }
        }
        return "LOCAL";
    }
}
