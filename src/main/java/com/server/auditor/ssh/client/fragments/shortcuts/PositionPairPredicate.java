/*
 * Predicate over a pair of positions, tested as from and to.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

interface PositionPairPredicate {
    boolean test(int from, int to);
}
