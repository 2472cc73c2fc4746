/*
 * Shows a loading overlay in the SFTP frame layout while a connection opens, with the target URI
 * and an optional tap-to-cancel. show() and hide() add and remove it with transactions that run at
 * once, and keep a shown flag that onStart checks. While its view exists it listens on the event
 * bus: a file-system close request for its connection calls the cancel listener, and a terminal
 * connection hides it. The "Cancelable", "Uri" and "ConnectionId" arguments are read when the view
 * is created.
 */
package com.server.auditor.ssh.client.sftp.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.valmenex.terminal.session.type.SessionType;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.FabFragment;
import com.server.auditor.ssh.client.session.state.CloseRequest;
import com.server.auditor.ssh.client.session.state.ConnectionEntry;
import com.server.auditor.ssh.client.utils.EventBusProvider;

import org.greenrobot.eventbus.Subscribe;

public class SftpLoadingFragment extends FabFragment {

    /**
     * Set by show() before the add transaction and cleared by hide(); onStart uses it to drop an
     * instance that was restored without show().
     */
    private boolean shown;
    private ProgressUpdate cancelListener;
    private Animation animation;
    private boolean cancelable;
    private long connectionId;

    public interface ProgressUpdate {
        void onCancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View loadingLayout = inflater.inflate(R.layout.sftp_loading_layout, null);
        animation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_in);

        TextView cancelButton = (TextView) loadingLayout.findViewById(R.id.textViewCancel);

        // Stays null when there are no arguments or no Uri; then the label stays hidden and the
        // fade-in starts 500 ms later.
        String uri = null;

        if (getArguments() != null) {
            cancelable = getArguments().getBoolean("Cancelable");
            uri = getArguments().getString("Uri");
            connectionId = getArguments().getLong("ConnectionId");

            if (cancelable) {
                cancelButton.setText(getString(R.string.sftp_connect_to_cancelable, uri));
            } else {
                cancelButton.setText(getString(R.string.sftp_connect_to, uri));
            }
        }

        if (uri != null) {
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            animation.setStartOffset(500);
        }

        loadingLayout.setAnimation(animation);

        // A tap anywhere on the overlay cancels only when Cancelable was true; the listener runs
        // before the overlay is removed.
        loadingLayout.setOnClickListener(v -> {
            if (!cancelable) {
                return;
            }

            if (cancelListener != null) {
                cancelListener.onCancel();
            }

            hide(getFragmentManager());
        });

        // Unregistered in onDestroyView, so events reach this fragment only while its view exists.
        EventBusProvider.getEventBus().register(this);

        return loadingLayout;
    }

    @Override
    public void onDestroyView() {
        EventBusProvider.getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Removes the fragment again if it was restored without being shown through show()
        if (!shown) hide(getFragmentManager());
        super.onStart();
    }

    public void show(FragmentManager fragmentManager) {
        // Prevents a second add; shown is set before committing, so a repeated call during the
        // transaction returns early.
        if (shown || isAdded()) return;

        try {
            shown = true;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.sftp_file_system_frame_layout, this);
            // Committing with state loss allowed and then executing pending transactions makes the
            // add take effect at once, even after state was saved.
            fragmentTransaction.commitAllowingStateLoss();
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    public void hide(FragmentManager fragmentManager) {
        // Cleared first, so the flag resets even when the fragment is not attached and nothing
        // else happens.
        shown = false;

        if (!isAdded()) return;

        animation.cancel();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(this);
        fragmentTransaction.commitAllowingStateLoss();
        fragmentManager.executePendingTransactions();
    }

    public void setCancelListener(ProgressUpdate l) {
        cancelListener = l;
    }

    @Subscribe
    public void onSessionDisconnected(CloseRequest closeRequest) {
        // Only file-system close requests count, and the ids must match: a close for id 7 calls
        // onCancel only if ConnectionId was 7. This handler does not hide the overlay itself.
        if (closeRequest.type != SessionType.FileSystem) {
            return;
        }

        if (Long.valueOf(closeRequest.connectionId).equals(connectionId) && cancelListener != null) {
            cancelListener.onCancel();
        }
    }

    @Subscribe
    public void onSessionConnected(ConnectionEntry connection) {
        // A terminal connection removes the overlay; other session types leave it shown.
        if (connection.sessionType == SessionType.Terminal) {
            hide(getFragmentManager());
        }
    }
}
