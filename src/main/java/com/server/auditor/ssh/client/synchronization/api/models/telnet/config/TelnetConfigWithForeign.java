/*
 * A concrete telnet config with no fields of its own beyond the shared settings, where each
 * constructor and writeToParcel forwards to the base class.
 */
package com.server.auditor.ssh.client.synchronization.api.models.telnet.config;

import android.os.Parcel;
import android.os.Parcelable;

public class TelnetConfigWithForeign extends TelnetConfigWithoutForeign {

    /**
     * The primitive arguments are boxed into the base's Integer and Boolean fields, so this path
     * can never set them to null.
     */
    public TelnetConfigWithForeign(String colorScheme, int port, int fontSize, String charset, boolean cursorBlink) {
        super(colorScheme, port, fontSize, charset, cursorBlink);
    }

    public TelnetConfigWithForeign(Parcel in) {
        super(in);
    }

    public TelnetConfigWithForeign() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<TelnetConfigWithForeign> CREATOR =
            new Parcelable.Creator<TelnetConfigWithForeign>() {
                @Override
                public TelnetConfigWithForeign createFromParcel(Parcel source) {
                    return new TelnetConfigWithForeign(source);
                }

                @Override
                public TelnetConfigWithForeign[] newArray(int size) {
                    return new TelnetConfigWithForeign[size];
                }
            };
}
