/*
 * Holds the annual subscription SKU as a public static, non-final string field.
 */
package com.server.auditor.ssh.client.billing;

public class BillingConstants {

    public static String annualSku = "annual_29.9";
}
