/*
 * Plain district record with its own and its city's ids, a parent id that may be null, and a
 * hasChildren flag; toString returns the name alone.
 */
package com.teltalix.pensoutemaqui.businessentities;

public class District {

    public int id;
    public int cityId;
    public String name;
    public Integer parentId;
    public boolean hasChildren;

    @Override
    public String toString() {
        return name;
    }

}
