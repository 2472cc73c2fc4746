package com.server.auditor.ssh.client.crypto;

import com.server.auditor.ssh.client.annotations.FieldMarker;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Applies the sync cipher to the String fields marked {@link FieldMarker} of a sync model and of
 * its superclasses. Models built from the local database carry clear values, which are encrypted
 * for the server; models that came from the server carry cipher text, which is opened.
 */
public class EncryptedFieldsProcessor {

    private final LocalCipher cipher;

    public EncryptedFieldsProcessor(LocalCipher cipher) {
        this.cipher = cipher;
    }

    /**
     * Changes the model in place and returns the same object cast to clazz, which throws
     * ClassCastException if the model is not one.
     */
    public <T> T encryptFields(Object model, Class<T> clazz) {
        if (model == null) {
            return null;
        }
        // Walks up to Object, so marked fields inherited from superclasses are handled too.
        for (Class<?> type = model.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Only instance fields of type String that carry the marker are touched; null
                // values are skipped.
                if (field.getType() != String.class || Modifier.isStatic(field.getModifiers())
                        || !field.isAnnotationPresent(FieldMarker.class)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    String value = (String) field.get(model);
                    if (value == null) {
                        continue;
                    }
                    // The direction is chosen per field by prefix: cipher text is opened and clear
                    // text is encrypted. A value that fails to open stays cipher text.
                    field.set(model, cipher.isEncrypted(value) ? cipher.decrypt(value) : cipher.encrypt(value));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return clazz.cast(model);
    }
}
