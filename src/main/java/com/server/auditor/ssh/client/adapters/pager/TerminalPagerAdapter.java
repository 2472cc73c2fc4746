/*
 * Feeds terminal side panels to a pager. Each SidePanel is cast to a Fragment, and each page is
 * titled from the string resource id the panel reports, resolved through the application context.
 */
package com.server.auditor.ssh.client.adapters.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanel;

import java.util.ArrayList;
import java.util.List;

public class TerminalPagerAdapter extends FragmentStatePagerAdapter {
    private List<SidePanel> tabs = new ArrayList<SidePanel>(2);

    public TerminalPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) tabs.get(position);
    }

    /**
     * Keeps the given list itself. Every element must also be a Fragment, or getItem fails with a
     * cast error.
     */
    public void setTabs(List<SidePanel> tabs) {
        this.tabs = tabs;
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TermiusApplication.getAppContext().getResources().getString(tabs.get(position).getTitleResId());
    }
}
