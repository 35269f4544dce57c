/*
 * Holds a vertical chain of ChildGroupItem pickers under a root group and reports the path chosen
 * so far. setRootGroup clears contentWrapper and, when the root has children, adds the first
 * picker; each picker appends the next one through addItem. The getters walk from firstChild along
 * child while a group is selected. Each one returns the root first, then one entry per chosen
 * level, and stops at the first picker still unset.
 */
package com.teltalix.pensoutemaqui.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.businessentities.Group;

import java.util.ArrayList;
import java.util.List;

public class GroupChildrenSelector extends FrameLayout {
	
	/**
	 * Public because ChildGroupItem removes its descendants from it directly.
	 */
	public LinearLayout contentWrapper;
	ChildGroupItem firstChild;
	Group rootGroup;
	
	public GroupChildrenSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.groupchildrenselector, this, true);
		contentWrapper = (LinearLayout)findViewById(R.id.contentWrapper);
	}
	
	public void setRootGroup(Group rootGroup) {
		contentWrapper.removeAllViews();
		this.rootGroup = rootGroup;
		this.firstChild = null;
		if(rootGroup.hasChildren) {
			ChildGroupItem newChild = new ChildGroupItem(this.getContext(), null, rootGroup, this);
			contentWrapper.addView(newChild);
			this.firstChild = newChild;
		}
	}
	
	public void addItem(ChildGroupItem item) {
		contentWrapper.addView(item);
		// Records the first added item when setRootGroup created no picker.
		if(this.firstChild == null)
			this.firstChild = item;
	}
	
	/**
	 * Example: root 1, with pickers set to 5 and then 9 and a third still unset, yields [1, 5, 9];
	 * without a root the list starts at the first picker.
	 */
	public List<Integer> getGroupIds() {
		List<Integer> retVal = new ArrayList<Integer>();
		if(rootGroup != null)
			retVal.add(rootGroup.id);
		ChildGroupItem pItem = firstChild;
		while(pItem != null && pItem.selectedGroup != null) {
			retVal.add(pItem.selectedGroup.id);
			pItem = pItem.child;
		}
		return retVal;
	}
	
	public List<String> getGroupNames() {
		List<String> retVal = new ArrayList<String>();
		if(rootGroup != null)
			retVal.add(rootGroup.name);
		ChildGroupItem pItem = firstChild;
		while(pItem != null && pItem.selectedGroup != null) {
			retVal.add(pItem.selectedGroup.name);
			pItem = pItem.child;
		}
		return retVal;
	}
	
	public List<Boolean> getGroupsHasChildren() {
		List<Boolean> retVal = new ArrayList<Boolean>();
		if(rootGroup != null)
			retVal.add(rootGroup.hasChildren);
		ChildGroupItem pItem = firstChild;
		while(pItem != null && pItem.selectedGroup != null) {
			retVal.add(pItem.selectedGroup.hasChildren);
			pItem = pItem.child;
		}
		return retVal;
	}
	
	/**
	 * Returns the deepest chosen name, the root's name when nothing below it is selected, or an
	 * empty string when there is no root.
	 */
	public String getLeafGroupName() {
		String retVal = "";
		if(rootGroup != null) {
			retVal = rootGroup.name;
			ChildGroupItem pItem = firstChild;
			while(pItem != null && pItem.selectedGroup != null) {
				retVal = pItem.selectedGroup.name;
				pItem = pItem.child;
			}
		}
		return retVal;
	}
}
