/*
 * Feeds an expandable list of meeting categories. Groups come from groupList, and each group's
 * children come from the list at the same index in subList, so the two lists must stay parallel.
 * Each child row has a button that toggles that category in or out of a selection kept in two
 * cache files, one for ids and one for names, each stored as items ending in ";". The toggle also
 * updates the child's isSelected flag, which getChildView reads to draw the button when the row is
 * shown again.
 */
package com.lorvito.conference.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lorvito.conference.R;
import com.lorvito.conference.info.MeetingCategoryInfo;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.StringKit;

import java.util.List;

/**
 * 会议分类adapter
 */

public class MeetingCategoryAdapter extends BaseExpandableListAdapter {
	private List<MeetingCategoryInfo> groupList;
	private List<List<MeetingCategoryInfo>> subList;
	private Context context;

	public MeetingCategoryAdapter(Context context, List<MeetingCategoryInfo> groupList, List<List<MeetingCategoryInfo>> subList) {
		this.context = context;
		this.groupList = groupList;
		this.subList = subList;
	}
	public MeetingCategoryInfo getChild(int groupPosition, int childPosition) {
		// Returns null when the group's child list is null or empty; otherwise childPosition must
		// be within that list.
		return subList.get(groupPosition) != null && subList.get(groupPosition).size() > 0 ? subList.get(groupPosition).get(childPosition) : null;
	}
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();  
			convertView = LayoutInflater.from(context).inflate(R.layout.meetingcategory_content_adapter2, null);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.btnSelected = (Button) convertView.findViewById(R.id.btnSelected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MeetingCategoryInfo mci = getChild(groupPosition,childPosition);
		String id = mci.getId();
		String name = mci.getName();
		Boolean isSelected = mci.getIsSelected();
		holder.textName.setText(name);
		// The button background follows the model flag on every bind, because a recycled row may
		// still carry another category's state.
		if(isSelected) holder.btnSelected.setBackgroundResource(R.drawable.open);
		else holder.btnSelected.setBackgroundResource(R.drawable.close);
		// A new listener on every bind ties the button to this row's category object and its id
		// and name.
		holder.btnSelected.setOnClickListener(new btnSelectedListener(id,name,mci));
		return convertView;
	}
	public int getChildrenCount(int groupPosition) {
		return subList.get(groupPosition).size();
	}
	public MeetingCategoryInfo getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}
	public int getGroupCount() {
		return groupList.size();
	}
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();  
			// Group rows use the same holder class but fill only textName; btnSelected stays null
			// for them.
			convertView = LayoutInflater.from(context).inflate(R.layout.meetingcategory_content_adapter, null);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textName.setText(getGroup(groupPosition).getName());
		return convertView;
	}
	public boolean hasStableIds() {
		return true;
	}
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	class ViewHolder{
		TextView textName;
		Button btnSelected;
	}
	class btnSelectedListener implements View.OnClickListener{
		private String id,name;
		private MeetingCategoryInfo mci;
		btnSelectedListener(String id,String name,MeetingCategoryInfo mci){
			this.id = id;
			this.name = name;
			this.mci = mci;
		}
		public void onClick(View v) {
			try {
				//已选分类的id和名称以";"分隔保存在缓存中
				String conId = ConfigCache.getConfigCache("selectedconcategory.txt");
				String conName = ConfigCache.getConfigCache("selectedconcategoryname.txt");
				if(StringKit.isBlank(conId)) conId = "";
				if(StringKit.isBlank(conName)) conName = "";
				// Putting ";" in front makes the first item matchable and prevents partial
				// matches: with ids "3;17;", id "7" is not found because ";3;17;" has no ";7;",
				// while id "17" is found.
				if((";"+conId).contains(";"+id+";")){
					v.setBackgroundResource(R.drawable.close);
					// Removal example: "3;17;" becomes ";3;17;", then ";3;" after ";17;" is
					// replaced with ";", then "3;" once the leading separator is dropped.
					conId = (";"+conId).replace(";"+id+";", ";").substring(1);
					// Names are removed by the same text match, so the name list shrinks in step
					// with the id list.
					conName = (";"+conName).replace(";"+name+";", ";").substring(1);
					mci.setIsSelected(false);
				}else{
					v.setBackgroundResource(R.drawable.open);
					// Adding appends the item and its terminator: "3;" plus id 5 gives "3;5;".
					conId += id+";";
					conName += name+";";
					mci.setIsSelected(true);
				}
				// Both lists are written back on every toggle; if reading or writing throws, only
				// the stack trace is printed, and the button's look and the model flag may already
				// have changed.
				ConfigCache.setConfigCache(conId,"selectedconcategory.txt");
				ConfigCache.setConfigCache(conName,"selectedconcategoryname.txt");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
