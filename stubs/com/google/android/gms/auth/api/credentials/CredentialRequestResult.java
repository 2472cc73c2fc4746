// Stand-in for Google Play services auth (com.google.android.gms:play-services-auth 11.x), which no registry serves.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class CredentialRequestResult implements Result {

    private final Status status;
    private final Credential credential;

    CredentialRequestResult(Status status, Credential credential) {
        this.status = status;
        this.credential = credential;
    }

    public Credential getCredential() {
        return credential;
    }

    @Override
    public Status getStatus() {
        return status;
    }
}
