/*
 * Serves a prebuilt list of fragments to a ViewPager, with page positions mapping directly onto
 * that list and fixed titles.
 */
package com.server.auditor.ssh.client.fragments.snippets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class SnippetPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

    private final List<Fragment> pages = new ArrayList<>(2);

    SnippetPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    void setPages(Collection<Fragment> fragments) {
        // Replaces all pages; the collection's iteration order sets each page's position.
        pages.clear();
        pages.addAll(fragments);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Position 0 is "Hosts"; every other position falls through default to "Terminals".
        switch (position) {
            case 0: {
                return "Hosts";
            }
            default:
            case 1: {
                return "Terminals";
            }
        }
    }
}
