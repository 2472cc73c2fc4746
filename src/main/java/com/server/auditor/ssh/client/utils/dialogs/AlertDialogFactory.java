/*
 * Configures ready-made confirmation and warning dialogs for the caller to finish and show. Each
 * method writes title, message, icon or cancel flag onto the single AlertDialog.Builder held in
 * the field, then returns that same builder so the caller can add buttons and call create or show.
 * The builder is shared, so anything a method does not set stays on it until setBuilder swaps in
 * another builder. Examples are a view left by reloadDataDialog or an icon from an earlier call.
 * Two methods read strings from the resources reached through AdapterRegistry rather than from the
 * builder's context.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

public class AlertDialogFactory {

    /**
     * Shared target of every dialog method; it is replaced only through setBuilder.
     */
    private AlertDialog.Builder builder;

    public AlertDialogFactory(AlertDialog.Builder builder) {
        setBuilder(builder);
    }

    private String getConnectionLabel(Connection connection){
        String connectionLabel = connection.getHost();

        if(!TextUtils.isEmpty(connection.getAlias())){
            connectionLabel = connection.getAlias();
        }

        return connectionLabel;
    }

    public AlertDialog.Builder deleteGroupDialog(){
        builder.setTitle(R.string.dialog_title_delete_group).
                setMessage(R.string.dialog_message_delete_group).
                setIcon(R.drawable.ic_warning_grey600_36dp).
                setCancelable(true);
        return builder;
    }

    /**
     * The passed layout becomes the dialog's custom view, shown together with the warning message;
     * no cancelable flag is set here, so the builder keeps whatever value it already had.
     */
    public AlertDialog.Builder reloadDataDialog(View reloadDataLayout) {
        builder
                .setTitle(R.string.reload_data)
                .setView(reloadDataLayout)
                .setIcon(R.drawable.ic_warning_grey600_36dp)
                .setMessage(R.string.reload_data_warning_message);
        return builder;
    }

    public AlertDialog.Builder deleteRecentConnectionDialog(String connectionName){
        // The message reads as the resource text, a space, the name and a question mark. It is not
        // cancelable, so back does not close it and the user must pick a button.
        String deleteMessage = AdapterRegistry.getInstance().getResources().getString(R.string.message_delete_recent_connection);
        builder.setMessage(deleteMessage + " " + connectionName + "?").
                setCancelable(false);
        return builder;
    }

    /**
     * Picks a singular or plural message by connection count and lists the connections that use
     * the key; a null list fails at size().
     */
    public AlertDialog.Builder deleteKeyDialog(String keyName, List<Connection> connectionList){

        int count = connectionList.size();

        int connectionWithThisKeyMessagePattern=0; //message pattern

        if (count > 1) {
            connectionWithThisKeyMessagePattern=R.string.delete_key_many_auth_alert_message;
        } else if (count == 1) {
            connectionWithThisKeyMessagePattern=R.string.delete_key_alert_message;
        }else{
            // An empty list is rejected, so the dialog is only built when at least one connection
            // uses the key.
            throw new IllegalArgumentException("How can you delete 0 ssh keys?O_o");
        }

        String connectionWithThisKeyMessageFormat = AdapterRegistry.getInstance().getResources().getString(connectionWithThisKeyMessagePattern);
        StringBuilder builderMessage = new StringBuilder();
        // The chosen pattern is expected to hold one %s, which receives the key name.
        String connectionWithThisKeyMessage = String.format(connectionWithThisKeyMessageFormat, keyName);
        builderMessage.append(connectionWithThisKeyMessage);

        // With several connections each label goes on its own line after " - ". For two
        // connections "web" and "db" this gives the formatted text, then "\n - web\n - db". A
        // single connection is appended on the same line as " - web".
        if (count >1) {
            for(Connection connection :connectionList){
                builderMessage.append("\n");
                builderMessage.append(" - ");
                builderMessage.append(getConnectionLabel(connection));
            }
        }else{
            builderMessage.append(" - ");
            builderMessage.append(getConnectionLabel(connectionList.get(0)));
        }

        builder.setMessage(builderMessage.toString()).
                setCancelable(true).
                setIcon(R.drawable.ic_warning_grey600_36dp).
                setTitle(R.string.delete_key_alert_title);

        return builder;
    }

    public void setBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    public AlertDialog.Builder wirelessConnectingDialog() {
        builder
                .setTitle(R.string.title_promt_wireless_connecting)
                .setIcon(R.drawable.ic_warning_grey600_36dp)
                .setMessage(R.string.promt_wireless_connecting)
                .setCancelable(true);
        return builder;
    }

    public AlertDialog.Builder clearAllRecentDialog() {
        builder.setTitle(R.string.title_promt_clear_all_recent_connection).
                setMessage(R.string.promt_clear_all_recent_connection).
                setCancelable(false);
        return builder;
    }

    public AlertDialog.Builder parsePrivateKeyDialog() {
        builder.setTitle(R.string.title_alert_parse_private_key).
                setIcon(R.drawable.ic_warning_grey600_36dp).
                setMessage(R.string.alert_parse_private_key).
                setCancelable(false);
        return builder;
    }

    public AlertDialog.Builder logoutDialog() {
        builder.setTitle(R.string.logout_alert_title).
                setIcon(R.drawable.ic_warning_grey600_36dp).
                setMessage(R.string.logout_alert_message).
                setCancelable(false);
        return builder;
    }

    public AlertDialog.Builder temporarilyLockedDialog() {
        builder
                .setTitle(R.string.temporarily_locked)
                .setIcon(R.drawable.ic_warning_grey600_36dp)
                .setMessage(R.string.temporarily_locked_message);
        return builder;
    }

}
