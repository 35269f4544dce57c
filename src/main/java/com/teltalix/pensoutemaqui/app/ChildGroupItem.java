/*
 * Implements one level of a cascading group picker: each item shows the subgroup chosen under its
 * parent group, and tapping it lists that parent's children in a dialog. The child list is fetched
 * once through ATGetChildGroups and then kept in groups, so later taps reuse it. Choosing a group
 * first removes every item chained below this one from the selector's contentWrapper. If the
 * chosen group has children, a fresh item for it is then appended to the same
 * GroupChildrenSelector, so the chain through child follows the path picked so far.
 */
package com.teltalix.pensoutemaqui.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltalix.pensoutemaqui.R;
import com.teltalix.pensoutemaqui.businessentities.Group;

import java.util.ArrayList;

public class ChildGroupItem extends FrameLayout {

	TextView txvSelectedChildGroup;
	RelativeLayout childGroupItemWrapper;
	/**
	 * Children of parentGroup; null until atGetChildGroupsReturned stores them, which is how the
	 * click handler decides between fetching and reopening the dialog.
	 */
	private Group[] groups;
	private Group parentGroup;
	public Group selectedGroup = null;
	/**
	 * Next item in the chain, created for selectedGroup when it has children; null at the end of
	 * the chain.
	 */
	public ChildGroupItem child;
	GroupChildrenSelector currentSelector;
	
	/**
	 * The layout is inflated before the view lookups, and the lookups run before the click
	 * listener is set on the wrapper they find.
	 */
	public ChildGroupItem(Context context, AttributeSet attrs, Group parentGroup, GroupChildrenSelector currentSelector) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.childgroupitem, this, true);
		this.currentSelector = currentSelector;
		this.parentGroup = parentGroup;
		this.InitComponentsReferences();
		this.registerEventListeners();
	}

	private void registerEventListeners() {
		childGroupItemWrapper.setOnClickListener(onSelectChildGroupClicked);
	}

	private View.OnClickListener onSelectChildGroupClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(groups == null) {
				ATGetChildGroups atChildGroups = new ATGetChildGroups(ChildGroupItem.this);
				atChildGroups.execute(parentGroup.id);
			} else {
				showSelectChildGroupDialog();	
			}
		}
	};

	/**
	 * Collects all descendants first, because each one must be found and removed from
	 * contentWrapper; dropping only this.child would leave deeper levels on screen.
	 */
	public void setSelectedGroup(Group group) {
		//remove todas as views
		ArrayList<ChildGroupItem> children = new ArrayList<ChildGroupItem>();
		ChildGroupItem pItem = this.child;
		while(pItem != null) {
			children.add(pItem);
			pItem = pItem.child;
		}
		// Example: with the chain A, B, C and A reselected, the list holds B and C; each pass
		// removes the head's view from contentWrapper and then drops it from the list.
		while(children.size() > 0) {
			for(int i=0;i<this.currentSelector.contentWrapper.getChildCount();i++) {
				ChildGroupItem view = (ChildGroupItem)this.currentSelector.contentWrapper.getChildAt(i);
				if(view == children.get(0)) {
					((ViewManager)view.getParent()).removeView(view);
					break;
				}
			}
			children.remove(0);
		}
		this.child = null;
		this.selectedGroup = group;
		this.txvSelectedChildGroup.setText(this.selectedGroup.name);
		
		//adiciona uma nova view
		if(this.selectedGroup.hasChildren) {
			// The new item's parent is the chosen group, so tapping it lists the chosen group's
			// children.
			ChildGroupItem childItem = new ChildGroupItem(getContext(), null, group, this.currentSelector);
			this.child = childItem;
			this.currentSelector.addItem(childItem);
		}
	}
	
	public void atGetChildGroupsReturned(Group[] groups) {
		this.groups = groups;
		showSelectChildGroupDialog();
	}
	
	private DialogInterface.OnClickListener onGroupSelected = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the tapped row index, and it matches groups because the dialog's adapter is
			// built from that same array.
			setSelectedGroup(ChildGroupItem.this.groups[which]);
		}
	};
	
	private void showSelectChildGroupDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this.getRootView().getContext());
		dialog.setTitle(parentGroup.name);
		ArrayAdapter<Group> groupAdapter = new ArrayAdapter<Group>(getContext(), android.R.layout.simple_dropdown_item_1line, ChildGroupItem.this.groups);
		dialog.setAdapter(groupAdapter, onGroupSelected);
		dialog.show();
	}
	
	private void InitComponentsReferences() {
		txvSelectedChildGroup = (TextView)findViewById(R.id.txvSelectedChildGroup);
		childGroupItemWrapper = (RelativeLayout)findViewById(R.id.childGroupItemWrapper);
	}
}
