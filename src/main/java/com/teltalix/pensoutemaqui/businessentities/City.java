/*
 * Plain city record holding its own and its state's ids; toString returns the name alone.
 */
package com.teltalix.pensoutemaqui.businessentities;

public class City {

    public int id;
    public int stateId;
    public String name;

    @Override
    public String toString() {
        return name;
    }
    
}
