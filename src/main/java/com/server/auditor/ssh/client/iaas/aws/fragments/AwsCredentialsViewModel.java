/*
 * Activity-scoped holder of the AWS access key, secret key and region string shared by the import
 * screen, the bucket list and the region picker. Construction reads both keys from shared
 * preferences and decrypts them with AppCipher. saveCredentials encrypts the keys and writes them
 * back under the same two preference keys.
 */
package com.server.auditor.ssh.client.iaas.aws.fragments;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.crypto.AppCipher;

public class AwsCredentialsViewModel extends ViewModel {

    private MutableLiveData<String> accessKey = new MutableLiveData<>();
    private MutableLiveData<String> secretKey = new MutableLiveData<>();
    private MutableLiveData<String> region = new MutableLiveData<>();
    /**
     * Whether the import screen should persist the keys. It is kept only in memory and starts as
     * true.
     */
    private boolean saveCredentials = true;

    /**
     * LiveData.setValue must run on the main thread, so this view model has to be created there.
     */
    public AwsCredentialsViewModel() {
        AppCipher cipher = new AppCipher();
        String encryptedAccessKey = AdapterRegistry.getInstance()
                .getSharedPreferences()
                .getString("key_access_s3", "");
        String encryptedSecretKey = AdapterRegistry.getInstance()
                .getSharedPreferences()
                .getString("key_secret_s3", "");
        String decryptedAccessKey = cipher.decrypt(encryptedAccessKey);
        String decryptedSecretKey = cipher.decrypt(encryptedSecretKey);
        accessKey.setValue(decryptedAccessKey);
        secretKey.setValue(decryptedSecretKey);

        // The region always starts as this single name, not as the last selection.
        region.setValue("us-east-1");
    }

    /**
     * Writes unconditionally; it does not consult the saveCredentials flag.
     */
    public void saveCredentials(String key, String secret) {
        AppCipher cipher = new AppCipher();
        String encryptedAccessKey = cipher.encrypt(key);
        String encryptedSecretKey = cipher.encrypt(secret);

        AdapterRegistry.getInstance()
                .getSharedPreferences()
                .edit()
                .putString("key_access_s3", encryptedAccessKey)
                .putString("key_secret_s3", encryptedSecretKey)
                .apply();
    }

    public void setSaveCredentials(boolean saveCredentials) {
        this.saveCredentials = saveCredentials;
    }

    public MutableLiveData<String> getAccessKey() {
        return accessKey;
    }

    public MutableLiveData<String> getSecretKey() {
        return secretKey;
    }

    public MutableLiveData<String> getRegion() {
        return region;
    }

    public boolean isSaveCredentials() {
        return saveCredentials;
    }
}
