/*
 * Swaps the local and remote ports of each port_forwarding row whose type is "Remote Rule",
 * ignoring case. All rows are read into RuleDBModel objects and the cursor is closed before any
 * update runs, then each collected rule is written back by its _id.
 */
package com.server.auditor.ssh.client.database.patches.tables;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.patches.AbsPatch;

import java.util.ArrayList;
import java.util.List;

public class RemoteRulesPortMixPatch
        extends AbsPatch {

    @Override
    public void apply(SQLiteDatabase db, Context c) {
        List<RuleDBModel> modelsToUpdate = new ArrayList<>();
        Cursor cursor = null;

        // The finally block closes the cursor even if building a RuleDBModel throws.
        try {
            cursor = db.query("port_forwarding", null, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RuleDBModel model = new RuleDBModel(cursor);
                    if (model.getType().equalsIgnoreCase("Remote Rule")) {
                        modelsToUpdate.add(model);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (modelsToUpdate.size() > 0) {

            // Remote rules had their local and remote ports stored the other way round
            for (RuleDBModel ruleDBModel : modelsToUpdate) {
                // The old remote port is kept in tmp, since setRemotePort overwrites it before
                // setLocalPort needs it.
                int tmp = ruleDBModel.getRemotePort();
                ruleDBModel.setRemotePort(ruleDBModel.getLocalPort());
                ruleDBModel.setLocalPort(tmp);

                // One update per rule; running this patch again would swap the ports back.
                db.update("port_forwarding", ruleDBModel.toContentValues(),
                        "_id=?",
                        new String[]{String.valueOf(ruleDBModel.getId())});
            }
        }
    }
}
