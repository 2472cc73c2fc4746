/*
 * Contract for objects that export their fields as an Android ContentValues map.
 */
package com.server.auditor.ssh.client.callbacks;

import android.content.ContentValues;

public interface ContentValuesSource {

    ContentValues toContentValues();

}
