/*
 * Controls the terminal's navigation drawer. It installs an ActionBarDrawerToggle that forwards
 * open, close and state events to a supplied listener, and it sets the toolbar as the action bar.
 * It also builds side-panel content through a factory for each type and gives the panel a fixed
 * width on tablets. The session id and connection set from outside are read by the panel factories
 * and by the SessionConnectionEvent posted each time the drawer opens. attachView must run before
 * the drawer is used, because it installs the toggle and records the view group that detach
 * resizes.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanel;
import com.server.auditor.ssh.client.ssh.terminal.panel.SidePanelController;
import com.server.auditor.ssh.client.ssh.terminal.history.SnippetPanelFactory;
import com.server.auditor.ssh.client.ssh.terminal.quickconnect.QuickConnectPanelFactory;
import com.server.auditor.ssh.client.ssh.terminal.sftp.SftpPanelFactory;
import com.server.auditor.ssh.client.utils.EventBusProvider;

public class DrawerPanelController implements SidePanelController {
    private DrawerLayout mDrawerLayout;
    private DrawerLayout.DrawerListener mDrawerListener;
    private Context mContext;
    private View.OnClickListener mBackClickListener;
    private ViewGroup mViewGroup;
    /**
     * Nullable. Null means no session, and then no event is posted when the drawer opens.
     * getSessionId unboxes this value, so it may only be called after an id is set.
     */
    private Integer mSessionId;
    private Connection mConnection;

    public View.OnClickListener getBackClickListener() {
        return mBackClickListener;
    }

    public int getSessionId() {
        return mSessionId;
    }

    public Connection getConnection() {
        return mConnection;
    }

    public DrawerPanelController(Context context, View.OnClickListener backClickListener,
                                 DrawerLayout drawerLayout, DrawerLayout.DrawerListener drawerListener) {
        mContext = context;
        mBackClickListener = backClickListener;
        mDrawerListener = drawerListener;
        mDrawerLayout = drawerLayout;
    }

    private DrawerLayout.DrawerListener createDrawerToggle(View view) {
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle((Activity) mContext, mDrawerLayout, setupToolbar(view),
                0, 0) {


            @Override
            public void onDrawerClosed(View drawerView) {
                // Each override calls super first so the toggle keeps its own drawer state, then
                // forwards the same event to the supplied listener.
                super.onDrawerClosed(drawerView);
                mDrawerListener.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                mDrawerListener.onDrawerOpened(drawerView);
                // The event is posted only after setSessionId has given a non-null id. It carries
                // whatever connection is set at that moment, which may be null.
                if (mSessionId != null)
                    EventBusProvider.getEventBus().post(new SessionConnectionEvent(mSessionId, mConnection));
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                mDrawerListener.onDrawerStateChanged(newState);
            }
        };
        // The drawer indicator is turned off, so the toolbar shows the up arrow, and navigation
        // clicks go to the back-click listener.
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.setToolbarNavigationClickListener(mBackClickListener);

        return drawerToggle;
    }

    private Toolbar setupToolbar(View view) {
        // The tab layout inside the drawer view is hidden on phones only.
        if (!mContext.getResources().getBoolean(R.bool.isTablet)) {
            view.findViewById(R.id.tabLayout).setVisibility(View.GONE);
        }
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        ((AppCompatActivity) mContext).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) mContext).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.show();
        }
        return toolbar;
    }

    @Override
    public SidePanelType getType() {
        // Always reports Snippets. SidePanelFragment uses this value when asked to show a null
        // type.
        return SidePanelType.Snippets;
    }

    @Override
    public SidePanel setType(SidePanelController.SidePanelType type) {
        // Each call builds fresh content from a new factory. A type outside the three cases leaves
        // the result null.
        SidePanel sidePanel = null;
        switch (type) {
            case Snippets:
                sidePanel = new SnippetPanelFactory().createPanel(this);
                break;
            case Sftp:
                sidePanel = new SftpPanelFactory().createPanel(this);
                break;
            case QC:
                sidePanel = new QuickConnectPanelFactory().createPanel(this);
                break;
        }
        return sidePanel;
    }

    @Override
    public void attachView(ViewGroup viewGroup, View view) {
        // The new toggle replaces any drawer listener set earlier. detach runs right after so the
        // tablet width applies at once.
        mDrawerLayout.setDrawerListener(createDrawerToggle(view));
        mViewGroup = viewGroup;
        detach();
    }

    public void setConnection(Connection connection) {
        mConnection = connection;
    }

    public void setSessionId(Integer sessionId) {
        mSessionId = sessionId;
    }

    @Override
    public void detach() {
        // On tablets the panel is given a fixed width.
        if (mContext.getResources().getBoolean(R.bool.isTablet) && mViewGroup != null) {
            // The dimension resource is converted to pixels and truncated to an int.
            int width = (int) mContext.getResources().getDimension(R.dimen.side_panel_width);
            ViewGroup.LayoutParams params = mViewGroup.getLayoutParams();
            params.width = width;
            mDrawerLayout.updateViewLayout(mViewGroup, params);
            // Also moves the right edge now, so the current bounds match the new width before the
            // next layout pass.
            mViewGroup.setRight(mViewGroup.getLeft() + width);
        }
    }
}
