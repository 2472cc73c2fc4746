/*
 * Supplies terminal pages to a pager: one TerminalFragment per session id when multiple sessions
 * are enabled, otherwise a single page for the constructor's session id. An ordered list of
 * session ids is the page model, and a sparse map records which fragment is currently attached at
 * each position; instantiateItem fills that map and destroyItem clears it. addTerminalFragment and
 * removeTerminalFragment edit the list and call notifyDataSetChanged, after which the pager asks
 * getItemPosition whether each live fragment still sits where it was. Page titles come from the
 * session's active connection.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.AppSettings;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class TerminalPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Position-to-fragment map for pages currently attached; written by instantiateItem and
     * destroyItem, read by getItemPosition and getFragmentAt.
     */
    private SparseArray<TerminalFragment> fragments = new SparseArray<>();
    /**
     * Page model: the index of an id is its page position when multiple sessions are enabled. The
     * constructor copies the caller's list into this one, so later edits to the caller's list do
     * not reach the adapter.
     */
    private List<Integer> sessionIds = new ArrayList<>();
    private Context context;
    private OnPageInstantiatedListener listener;
    /**
     * Session shown by the only page when multiple sessions are disabled.
     */
    private int sessionId;
    private boolean multipleSessionsEnabled;

    public TerminalPagerAdapter(FragmentManager fm, Context context, List<Integer> sessionIds, int sessionId,
                                final OnPageInstantiatedListener listener) {
        super(fm);
        this.context = context;

        // Read once; a later change to the setting has no effect on getCount or createFragment for
        // this adapter.
        multipleSessionsEnabled = AppSettings.getInstance().isMultipleSessionsEnabled();
        this.sessionId = sessionId;
        this.sessionIds.addAll(sessionIds);

        this.listener = listener;
    }

    // getItemPosition
    @Override
    public int getItemPosition(Object object) {
        timber.log.Timber.d("getItemPosition() called with: object = [%s]", object);

        if (object instanceof TerminalFragment) {
            TerminalFragment fragment = (TerminalFragment) object;
            int sessionId = fragment.getSessionId();

            // Compares the session's current index in the list with the position the fragment was
            // stored under. Example: ids [5,7,9], position 0 removed, giving [7,9]; the fragment
            // for 7 was stored at 1 but indexOf(7) is now 0, so POSITION_NONE makes the pager
            // rebuild that page.
            if (sessionIds.indexOf(sessionId) == fragments.keyAt(fragments.indexOfValue(fragment))) {
                timber.log.Timber.v("getItemPosition() returns POSITION_UNCHANGED");
                // POSITION_UNCHANGED
                return -1;
            }
        }

        timber.log.Timber.v("getItemPosition() returns POSITION_NONE");
        // POSITION_NONE
        return -2;
    }

    // getItem
    @Override
    public Fragment getItem(final int position) {
        return createFragment(position);
    }

    // instantiateItem
    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        timber.log.Timber.d("instantiateItem() called with: container = [%s], position = [%d]", container, position);
        // The superclass reuses a saved fragment for this position or calls getItem; the cast
        // holds because createFragment only returns TerminalFragment.
        TerminalFragment fragment = (TerminalFragment) super.instantiateItem(container, position);

        // Recorded before the listener runs so the listener can already reach it through
        // getFragmentAt.
        fragments.put(position, fragment);

        if (listener != null) {
            listener.onPageInstantiated(position);
        }

        return fragment;
    }

    // destroyItem
    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        timber.log.Timber.d("destroyItem() called with: container = [%s], position = [%d], object = [%s]", container, position,
                object);
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    // getCount
    @Override
    public int getCount() {
        // With multiple sessions disabled there is exactly one page, whatever the list holds.
        return multipleSessionsEnabled ? sessionIds.size() : 1;
    }

    /**
     * A position past the end falls back to the last session id; an empty list yields a fragment
     * created without any session id.
     */
    public TerminalFragment createFragment(int position) {
        if (multipleSessionsEnabled) {
            if (sessionIds.size() > position) {
                return TerminalFragment.newInstance(sessionIds.get(position));
            } else if (sessionIds.size() > 0) {
                return TerminalFragment.newInstance(sessionIds.get(sessionIds.size() - 1));
            } else {
                return new TerminalFragment();
            }
        } else {
            return TerminalFragment.newInstance(sessionId);
        }
    }

    // getPageTitle
    @Override
    public CharSequence getPageTitle(int position) {
        if (position >= sessionIds.size()) {
            return "";
        }

        int sessionId = sessionIds.get(position);

        String title = "";
        ActiveConnection connection = SessionManager.getInstance().getActiveConnection(sessionId);

        // The id check ensures the title only uses a connection whose id matches the requested
        // session.
        if (connection != null && connection.getId() == sessionId) {
            // Title precedence: SFTP edit command, then alias, then saved host title, then the
            // local hint or the URI authority. Example: no alias, host id set, saved title empty,
            // remote URI, so the authority is used.
            if (connection.isSftpEdit()) {
                title = connection.getSftpCommand();
            } else if (!TextUtils.isEmpty(connection.getAlias()) || connection.getHostId() == null) {
                if (!TextUtils.isEmpty(connection.getAlias())) {
                    title = connection.getAlias();
                } else {
                    URI uri = connection.getUri();

                    if (TextUtils.isEmpty(title) && uri != null) {
                        if (connection.getType() == ConnectionType.local) {
                            title = context.getString(R.string.local_alias_hint);
                        } else {
                            title = uri.getAuthority();
                        }
                    }
                }
            } else {
                // A connection with a host id and no alias takes its title from the saved host
                // record.
                HostDBModel dbModel = AdapterRegistry.getInstance().getHostsDbAdapter()
                        .getItemByLocalId(connection.getHostId());

                if (dbModel != null) {
                    title = dbModel.getTitle();
                }

                URI uri = connection.getUri();

                if (TextUtils.isEmpty(title) && uri != null) {
                    if (connection.getType() == ConnectionType.local) {
                        title = context.getString(R.string.local_alias_hint);
                    } else {
                        title = uri.getAuthority();
                    }
                }
            }
        }

        return title;
    }

    public int getSessionId() {
        return sessionId;
    }

    public TerminalFragment getFragmentAt(int position) {
        return fragments != null ? fragments.get(position) : null;
    }

    public void addTerminalFragment(int sessionId) {
        timber.log.Timber.d("addTerminalFragment() called with: sessionId = [%d]", sessionId);
        // Appends, so the new session becomes the last page.
        sessionIds.add(sessionIds.size(), sessionId);
        notifyDataSetChanged();
    }

    public void removeTerminalFragment(int position) {
        timber.log.Timber.d("removeTerminalFragmentWithNotify() called with: position = [%d]", position);
        // remove(int) removes by index, not by session id; later pages then shift down one and are
        // rebuilt via getItemPosition.
        sessionIds.remove(position);
        notifyDataSetChanged();
    }

    public interface OnPageInstantiatedListener {
        void onPageInstantiated(int position);
    }

}
