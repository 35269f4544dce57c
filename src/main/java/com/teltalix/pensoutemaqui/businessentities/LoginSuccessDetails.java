package com.teltalix.pensoutemaqui.businessentities;

/**
 * Carries the registration id, token and user details returned after login.
 */
public class LoginSuccessDetails {

    public String GcmRegId;
    public String CryptographyToken;
    //Users info
    public String Email;
    public int Id;
    public String Name;
    //The Associated Supplier Name, if there is one
    public String SupplierName;
}
