/*
 * Carries an action and its parameters, both kept as plain strings.
 */
package com.teltalix.pensoutemaqui.businessentities;

public class GCMRedirectedData {

    public String action;
    public String parameters;
}
