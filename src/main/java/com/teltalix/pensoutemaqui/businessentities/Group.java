/*
 * Plain group record with its parent id, a level index that may be null, and a hasChildren flag;
 * toString returns the name alone.
 */
package com.teltalix.pensoutemaqui.businessentities;

public class Group {
    
    public int id;
    public int parentId;
    public Integer levelIndex;
    public String name;
    public boolean hasChildren;
    
    @Override
    public String toString() {
        return name;
    }
    
}
