/*
 * Fills one row of a terminals list from a TerminalsAdapter.TerminalItem: title and footer text,
 * an OS icon, an optional live terminal preview, a close button and, in snippet mode, an exit
 * status. Each part is chosen by looking up the row's id in SessionManager: whether a terminal
 * session exists decides the active or inactive icon, whether the preview is shown, and whether
 * the close button is visible. bindConnection runs the steps in a fixed order, and later steps
 * overwrite the footer text and the background set by earlier ones. The flags given to the
 * constructor decide which steps run.
 */
package com.server.auditor.ssh.client.fragments.connections;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.valmenex.terminal.attr.ColorScheme;
import com.valmenex.terminal.attr.ColorSchemes;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.view.TerminalPreviewView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.icons.HostIconResolver;
import com.server.auditor.ssh.client.fragments.n.SelectableViewHolder;
import com.server.auditor.ssh.client.models.ActiveConnection;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.session.service.SessionRunner;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.connection.ConnectionTagsFormatter;

import java.net.URI;

/**
 * A recycled row is rebound through bindItem, so every view state that one bind sets is reset or
 * recomputed by the next bind.
 */
class ConnectionViewHolder extends SelectableViewHolder {
    View closeButton, progressView2, backgroundHolder, exitStatusView;
    /**
     * hideDetails switches the footer from connection tags to the exit status; closable lets the
     * close button show while a session is alive.
     */
    boolean previewEnabled, closable, hideDetails, hasHostId;
    TerminalPreviewView previewView;

    ConnectionViewHolder(View itemView, final TerminalsAdapter.TerminalsRecyclerListener listener, boolean previewEnabled,
                         final boolean closable, boolean hideDetails) {
        super(itemView, listener);

        this.previewEnabled = previewEnabled;
        this.hideDetails = hideDetails;
        this.closable = closable;

        closeButton = itemView.findViewById(R.id.button_close);
        previewView = (TerminalPreviewView) itemView.findViewById(R.id.preview_image);
        progressView2 = itemView.findViewById(R.id.progress);
        exitStatusView = itemView.findViewById(R.id.exit_status);
        backgroundHolder = itemView.findViewById(R.id.terminal_item_background_holder);

        // The position is read at click time, because the holder may have been moved or rebound
        // since it was built; NO_POSITION means the row is being removed.
        closeButton.setOnClickListener(v -> {
            int position = this.getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(position);
            }
        });

        // Hidden once here; updatePreview and updateExitStatus make it visible again only when
        // closable is true.
        if (!closable)
            closeButton.setVisibility(View.GONE);

    }

    /**
     * Picks one of four footer states from the runner's exit code and the session. Exit code -1 is
     * treated as having no result yet. A result of 0 shows a success circle, Integer.MIN_VALUE
     * shows connection refused, and any other code shows an error circle with the code. With no
     * result but a live session, it shows progress with running or connecting. With neither, it
     * shows connection refused.
     */
    private void updateExitStatus(Connection connection) {
        Context context = itemView.getContext();
        try {
            final TerminalSession session = SessionManager.getInstance().getTerminalSession((int) connection.getId());
            final SessionRunner runner = SessionManager.getInstance().getSessionRunner((int) connection.getId());
            if (runner != null && runner.getExitCode() != -1) {
                if (runner.getExitCode() == 0) {
                    exitStatusView.setBackgroundResource(R.drawable.snippet_success_exit_code_circle);
                    if (getFooterText() != null) {
                        getFooterText().setText(context.getString(R.string.snippet_status_exit_code, runner.getExitCode()));
                    }
                } else if (runner.getExitCode() == Integer.MIN_VALUE) {
                    exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    if (getFooterText() != null) {
                        getFooterText().setText(R.string.snippet_status_connection_refused);
                    }
                } else {
                    exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                    if (getFooterText() != null) {
                        getFooterText().setText(context.getString(R.string.snippet_status_exit_code, runner.getExitCode()));
                    }
                }
                progressView2.setVisibility(View.GONE);
                exitStatusView.setVisibility(View.VISIBLE);
            } else if (session != null) {
                if (getFooterText() != null) {
                    progressView2.setVisibility(View.VISIBLE);
                    exitStatusView.setVisibility(View.GONE);

                    if (session.isConnected()) {
                        getFooterText().setText(R.string.snippet_status_running_snippet);
                    } else {
                        getFooterText().setText(R.string.progressdialog_connecting);
                    }
                }
            } else {
                exitStatusView.setBackgroundResource(R.drawable.snippet_error_exit_code_circle);
                if (getFooterText() != null) {
                    progressView2.setVisibility(View.GONE);
                    exitStatusView.setVisibility(View.VISIBLE);
                    getFooterText().setText(R.string.snippet_status_connection_refused);
                }
            }

            // With no session the close button and spinner are hidden and the row is tinted;
            // updatePreview resets the tint to white on the next bind.
            if (session == null) {
                closeButton.setVisibility(View.GONE);
                progressView2.setVisibility(View.GONE);
                backgroundHolder.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.primary_light_b95));
            } else if (closable) {
                closeButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Any failure in the lookups or view updates is logged and the row keeps whatever
            // state it had reached.
            Crashlytics.logException(e);
        }
    }

    /**
     * The footer is written first by setTitle and then overwritten by setDetails when details are
     * shown, or by updateExitStatus when they are hidden. The isEnabled argument is not used here.
     */
    protected void bindConnection(TerminalsAdapter.TerminalItem terminalItem, boolean isEnabled) {
        ActiveConnection connection = terminalItem.connection;
        setTitle(connection.getUri(), connection.getAlias());
        hasHostId = connection.getHostId() != null;
        ConnectionTagsFormatter connectionTagsFormatter = new ConnectionTagsFormatter(getFooterText().getContext());

        // Each of these steps reads the session from SessionManager again, so a session that ends
        // during a bind can give mixed states across the views.
        loadIcon(connection);
        setDetails(connection, connectionTagsFormatter);
        updatePreview(connection);
        if (hideDetails) {
            updateExitStatus(connection);
        }
    }

    /**
     * A stored host, found by local host id, supplies the OS model type. Without one, a local
     * connection uses the LOCAL icon set, and any other connection is cast to ActiveConnection for
     * its own OS type. A non-local connection without a stored host must therefore be an
     * ActiveConnection. The active icon is used only while a terminal session exists.
     */
    void loadIcon(Connection connection) {
        HostDBModel host = null;
        if (connection.getHostId() != null) {
            host = AdapterRegistry.getInstance().getHostsDbAdapter().getItemByLocalId(connection.getHostId());
        }

        TerminalSession session = SessionManager.getInstance().getTerminalSession((int) connection.getId());
        if (host == null) {
            if (connection.getType() == ConnectionType.local) {
                if (session != null) {
                    getIconImage().setImageDrawable(HostIconResolver.LOCAL.getActiveIcon(itemView.getContext()));
                } else {
                    getIconImage().setImageDrawable(HostIconResolver.LOCAL.getInactiveIcon(itemView.getContext()));
                }
            } else {
                ActiveConnection sshConnection = ((ActiveConnection) connection);
                if (session != null) {
                    getIconImage().setImageDrawable(HostIconResolver.fromOsModelType(sshConnection.getOsModelType()).getActiveIcon(itemView.getContext()));
                } else {
                    getIconImage().setImageDrawable(HostIconResolver.fromOsModelType(sshConnection.getOsModelType()).getInactiveIcon(itemView.getContext()));
                }
            }
        } else {
            if (session != null) {
                getIconImage().setImageDrawable(HostIconResolver.fromOsModelType(host.getOsModelType()).getActiveIcon(itemView.getContext()));
            } else {
                getIconImage().setImageDrawable(HostIconResolver.fromOsModelType(host.getOsModelType()).getInactiveIcon(itemView.getContext()));
            }
        }
    }

    void setDetails(Connection connection, ConnectionTagsFormatter connectionTagsFormatter) {
        if (!hideDetails) {
            getFooterText().setText(connectionTagsFormatter.buildTagsText(connection));
        }
    }

    /**
     * Example: with a URI and alias "prod", the header shows "prod" and the footer shows the
     * formatted URI. With an empty alias, the header shows the URI and the footer is cleared. A
     * null URI gives an empty title.
     */
    void setTitle(URI uri, String alias) {
        String title = "";
        if (uri != null) {
            title = CommonUtils.formatUri(uri);
        }
        if (TextUtils.isEmpty(alias)) {
            getHeaderText().setText(title);
            getFooterText().setText("");
        } else {
            getHeaderText().setText(alias);
            getFooterText().setText(title);
        }
    }

    void updatePreview(Connection connection) {

        // Clears any tint that updateExitStatus left on this recycled row in an earlier bind.
        backgroundHolder.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.white));

        if (previewEnabled) {
            try {
                if (SessionManager.getInstance().getTerminalSession((int) connection.getId()) != null)
                {
                    previewView.setTerminalSessionId((int) connection.getId());
                    previewView.setAttachedView(true);
                    previewView.setVisibility(View.VISIBLE);
                    String scheme = connection.getColorScheme();
                    // The connection's own color scheme wins, and an empty one falls back to the
                    // adapter-wide TerminalsAdapter.colorScheme.
                    ColorScheme colorScheme = ColorSchemes.findScheme(TextUtils.isEmpty(scheme) ? TerminalsAdapter.colorScheme : scheme);
                    previewView.setBackgroundColor(colorScheme.getColor(Color.WHITE));
                    previewView.requestLayout();
                } else {
                    previewView.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                Crashlytics.logException(e);
            }

        }
        // The preview's parent is collapsed (GONE, not just invisible) whenever there is nothing
        // to show, so the row takes no space for it. If the try block above failed, the preview
        // keeps its visibility from the previous bind.
        if (previewEnabled) {
            if (previewView.getVisibility() == View.INVISIBLE) {
                ((View) previewView.getParent()).setVisibility(View.GONE);
            } else {
                ((View) previewView.getParent()).setVisibility(View.VISIBLE);
            }
        } else {
            ((View) previewView.getParent()).setVisibility(View.GONE);
        }

        // The same visibility rule as in updateExitStatus, applied here so that it also holds when
        // details are shown.
        if (SessionManager.getInstance().getTerminalSession((int) connection.getId()) == null) {
            closeButton.setVisibility(View.GONE);
        } else if (closable) {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void bindItem(Object item, boolean selected) {
        // Items bound to this holder must be TerminalItem; the selection flag arrives as
        // isEnabled.
        bindConnection((TerminalsAdapter.TerminalItem) item, selected);
    }
}
