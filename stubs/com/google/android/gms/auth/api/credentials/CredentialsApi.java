// Stand-in for Google Play services auth (com.google.android.gms:play-services-auth 11.x), which no registry serves:
// with no Play services nothing is saved or read, every request ends with API_NOT_CONNECTED.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class CredentialsApi {

    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        return new PendingResult<>(new CredentialRequestResult(new Status(Status.API_NOT_CONNECTED), null));
    }

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        return new PendingResult<>(new Status(Status.API_NOT_CONNECTED));
    }
}
