/*
 * Key algorithms offered for generation, with toJschType giving the type code passed to JSch's
 * KeyPair.genKeyPair. RSA shares the default branch.
 */
package com.valmenex.terminal.transport.ssh.keygen;

import com.jcraft.jsch.KeyPair;

public enum KeyType {
    RSA,
    DSA,
    ECDSA,
    ED25519;

    public static int toJschType(KeyType keyType) {
        switch (keyType) {
            case ED25519:
                return 5;
            case DSA:
                return KeyPair.DSA;
            case ECDSA:
                return KeyPair.ECDSA;
            case RSA:
            default:
                return KeyPair.RSA;
        }
    }
}
