/*
 * Plain state record with an id, a name and an acronym; toString returns the name alone.
 */
package com.teltalix.pensoutemaqui.businessentities;

public class State {
    
    public int id;
    public String name;
    public String acronym;

    @Override
    public String toString() {
        return name;
    }
    
}
