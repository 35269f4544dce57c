/*
 * Groups a temporary user id, a registration id and two strings.
 */
package com.teltalix.pensoutemaqui.businessentities;

public class LastRootUpdates {

    public String tempUserId;
    public String currentGcmRegId;
    public String states;
    public String groups;
}
