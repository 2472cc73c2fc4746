/*
 * Drives the header above the SFTP file list: a title showing the host icon and "host:path", an
 * overflow menu of navigation and file actions, and a search bar that filters the list adapter.
 * Menu choices become calls on the session controller (back, forward, change directory) or on the
 * SftpSessionListener bridge. The menu is rebuilt on every tap from the current sort mode, history
 * and directories. The owner must call setListAdapter before the search field gains focus, and
 * must call setDirectories and setPath as the session moves, since the title and menu read those
 * fields.
 */
package com.server.auditor.ssh.client.sftp.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.types.SortMode;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.fragments.hostpicker.HostPicker;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.AbstractSftpController;
import com.server.auditor.ssh.client.sftp.SftpSessionListener;

import java.io.File;

public class SftpPathHeader {
    private ImageView menuButton;
    private HostPicker titleView;
    private Context context;
    private String path;
    private ViewGroup rootView;
    /**
     * Current sort mode. Each toggle flips only the name/size half and keeps the show/hide half,
     * and the new value is pushed to the bridge.
     */
    private SortMode sortMode = SortMode.Abc_show;
    private AbstractSftpController sftpSession;
    /**
     * Set only through setDirectories; while currentDir is empty, the menu offers neither root nor
     * home.
     */
    private String currentDir;
    private String homeDir;
    private SftpListAdapter adapter;
    private LinearLayout searchHeader;
    private LinearLayout switchHostHeader;
    private SftpSessionListener sftpBridge;

    public SftpPathHeader(Context context, ViewGroup rootView, HostPicker titleView, SftpSessionListener sftpBridge, AbstractSftpController sftpSession) {
        this.titleView = titleView;
        this.rootView = rootView;
        this.sftpBridge = sftpBridge;
        this.context = context;
        this.sftpSession = sftpSession;
        initViews();
    }

    private void bindMenuActions(PopupMenu popup){
        // Item ids here match the ids added in setupMenuButton, so a case below fires only if that
        // menu build added its item.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case 0: // copy path
                        // The current path with a trailing slash is wrapped in a FileModel and
                        // passed to onEntrySelected.
                        sftpBridge.onEntrySelected(new FileModel(SftpPathHeader.this.path+"/", "", 0, true, 0));
                        break;
                    case 1: // new directory
                        sftpBridge.onUploadRequested(SftpPathHeader.this.path);
                        break;
                    case 2: // search
                        showSearch();
                        break;
                    case 3: // script
                        sftpBridge.onDownloadRequested("");
                        break;
                    case 4: // toggle sort order
                        // Example: Abc_show becomes Size_show, and Size_hide becomes Abc_hide.
                        switch (sortMode){
                            case Abc_hide:
                                sortMode = SortMode.Size_hide;
                                break;
                            case Abc_show:
                                sortMode = SortMode.Size_show;
                                break;
                            case Size_show:
                                sortMode = SortMode.Abc_show;
                                break;
                            case Size_hide:
                                sortMode = SortMode.Abc_hide;
                                break;
                        }
                        sftpBridge.onTransportChanged(sortMode);
                        break;
                    case 5: // put
                        sftpBridge.onFileOpened("");
                        break;
                    case 6: // backward
                        sftpSession.goBack();
                        break;
                    case 7: // forward
                        sftpSession.goForward();
                        break;
                    case 8: // home
                        // homeDir comes from setDirectories; this item is only offered when
                        // currentDir differs from it.
                        sftpSession.changeDirectory(homeDir);
                        break;
                    case 9: // root
                        // File.separator serves as the root path, the same value the menu compares
                        // currentDir with.
                        sftpSession.changeDirectory(File.separator);
                        break;
                }
                return true;
            }
        });
    }

    private void initViews(){
        switchHostHeader = (LinearLayout) rootView.findViewById(R.id.switch_host_sftp_header_lin_lay);
        searchHeader = (LinearLayout) rootView.findViewById(R.id.search_sftp_header_lin_lay);
        // The title is drawn at construction from the session alone; setPath and setSession redraw
        // it later.
        updateTitle();
        menuButton = (ImageView) rootView.findViewById(R.id.buttonActionMenuHeader);
        // Starts with the host-switch header visible and the search header hidden.
        hideSearch();
        setupMenuButton();
        setupSearch();
    }

    private void setupMenuButton(){
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                popup.getMenu().add(Menu.NONE, 2, Menu.NONE, context.getString(R.string.search));
                popup.getMenu().add(Menu.NONE, 1, Menu.NONE, context.getString(R.string.new_dir_menu));
                // The sort entry's label names the mode a tap will switch to: name-sorted modes
                // offer size, and size-sorted modes offer alphabetical.
                switch (sortMode){
                    case Abc_show:
                        popup.getMenu().add(Menu.NONE, 4, Menu.NONE, context.getString(R.string.sort_size_menu));
                        break;
                    case Abc_hide:
                        popup.getMenu().add(Menu.NONE, 4, Menu.NONE, context.getString(R.string.sort_size_menu));
                        break;
                    case Size_show:
                        popup.getMenu().add(Menu.NONE, 4, Menu.NONE, context.getString(R.string.sort_alpha_beta_menu));
                        break;
                    case Size_hide:
                        popup.getMenu().add(Menu.NONE, 4, Menu.NONE, context.getString(R.string.sort_alpha_beta_menu));
                        break;
                }

                // Put and script are offered only when the session has a listener and the header
                // is not hosted by the navigation drawer activity; otherwise copy path is offered.
                if(sftpSession.getListener() != null && !(context instanceof SshNavigationDrawerActivity)){
                    popup.getMenu().add(Menu.NONE, 5, Menu.NONE, context.getString(R.string.put));
                    popup.getMenu().add(Menu.NONE, 3, Menu.NONE, context.getString(R.string.script));
                }else {
                    popup.getMenu().add(Menu.NONE, 0, Menu.NONE, context.getString(R.string.copy_path_menu));
                }

                if(sftpSession.canGoBack()) popup.getMenu().add(Menu.NONE, 6, Menu.NONE, R.string.backward_sftp);
                if(sftpSession.canGoForward()) popup.getMenu().add(Menu.NONE, 7, Menu.NONE, R.string.forward_sftp);
                // Root and home need a known current directory. For example, in /home/u with home
                // /home/u only root is added, and at / with home /home/u only home is added.
                if(!TextUtils.isEmpty(currentDir)){
                    boolean isRoot = currentDir.equals(File.separator);
                    boolean isHome = currentDir.equals(homeDir);
                    if(!isRoot) popup.getMenu().add(Menu.NONE, 9, Menu.NONE, R.string.root_sftp);
                    if(!isHome) popup.getMenu().add(Menu.NONE, 8, Menu.NONE, R.string.home_sftp);
                }
                popup.show();
                // The click listener is attached after show; this still works because items can
                // only be clicked later.
                bindMenuActions(popup);
            }
        });
    }

    private void setupSearch() {
        final EditText searchField = (EditText) searchHeader.findViewById(R.id.path_editText);
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus hides the keyboard and clears the text, which triggers one more
                // filter with an empty string over the snapshot. It then restores the full
                // snapshot into the adapter.
                if(!hasFocus){
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    searchField.getText().clear();
                    adapter.restoreItems();
                }else{
                    // Gaining focus snapshots the current listing first, so filter has a full list
                    // to search.
                    adapter.saveItems();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(v, 0);
                }
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit reruns the filter on the saved snapshot rather than on the previous
                // result, so deleting characters widens the match again.
                SftpPathHeader.this.adapter.filter(editable.toString());
            }
        });
        ((ImageView) rootView.findViewById(R.id.imageView1)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close icon swaps back to the host-switch header.
                hideSearch();
            }
        });
    }

    private void updateTitle(){
        Connection connection = sftpSession.getConnection();
        String alias = sftpSession.getTitle();
        // hostId is null when there is no connection, which sends the icon choice to the alias or
        // generic branch.
        Long hostId = connection != null ? connection.getHostId() : null;


        String label = "";
        // A saved host gets an OS-specific icon; if the host lookup returns null, the icon is left
        // unchanged.
        if (hostId != null){
            Host host = AdapterRegistry.getInstance().getHostsDbAdapter().getApplicationModel(hostId);
            if (host != null){
                Drawable iconDrawable = HostIconResolver
                        .fromOsModelType(host.getOsModelType())
                        .getIconDrawable(context);
                titleView.setIcon(iconDrawable);
            }
        }else if (!TextUtils.isEmpty(alias)){
            Drawable iconDrawable = HostIconResolver
                    .SFTP
                    .getIconDrawable(context);
            titleView.setIcon(iconDrawable);
        }else{
            Drawable iconDrawable = HostIconResolver
                    .GENERIC
                    .getIconDrawable(context);
            titleView.setIcon(iconDrawable);
        }

        // The label prefers the connection alias, then the connection host name, then the session
        // title; e.g. alias "web" with path "/var" shows "web:/var".
        if (connection != null){
            String host;

            if (!TextUtils.isEmpty(connection.getAlias())){
                host = connection.getAlias();
            }else{
                host = connection.getHost();
            }

            label = host;

        }else if(!TextUtils.isEmpty(alias)){
            label = alias;
        }

        // With neither a connection nor an alias the label is empty, so the title reads ":"
        // followed by the path.
        label = String.format("%s:%s", label, path);
        titleView.setLabel(label);
    }

    public void hideSearch(){
        searchHeader.setVisibility(View.INVISIBLE);
        switchHostHeader.setVisibility(View.VISIBLE);
    }

    public void setSession(AbstractSftpController sftpSession) {
        // Replacing the session redraws the title; the menu reads the new session on its next tap.
        this.sftpSession = sftpSession;
        updateTitle();
    }

    public void setListAdapter(SftpListAdapter adapter){
        this.adapter = adapter;
    }

    public void setPath(String path){
        this.path = path;
        updateTitle();
    }

    public void setDirectories(String currentDir, String homeDir){
        this.currentDir = currentDir;
        this.homeDir = homeDir;
    }

    public void showSearch(){
        switchHostHeader.setVisibility(View.INVISIBLE);
        searchHeader.setVisibility(View.VISIBLE);
        // Requesting focus fires the focus listener set in setupSearch, which snapshots the list
        // and shows the keyboard.
        searchHeader.findViewById(R.id.path_editText).requestFocus();
    }
}
