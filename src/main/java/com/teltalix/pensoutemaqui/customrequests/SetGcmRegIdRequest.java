/*
 * Carries a user id, a device id and a GCM registration id, all as strings.
 */
package com.teltalix.pensoutemaqui.customrequests;

public class SetGcmRegIdRequest {

    public String UserId;
    public String DeviceId;
    public String GcmRegId;
}
