/*
 * Adapts a list of MeetingInfo to rows of the same meeting_options_content_adapter layout that
 * CollectMeetingOptionAdapter uses, showing name and date_str. The list is held by reference, not
 * copied.
 */
package com.lorvito.conference.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvito.conference.R;
import com.lorvito.conference.info.MeetingInfo;

import java.util.List;

/**
 * 会议列表adapter
 */

public class MeetingOptionAdapter extends BaseAdapter{
	private List<MeetingInfo> meetingList;
	private Context context;

	public MeetingOptionAdapter(Context context, List<MeetingInfo> meetingList) {
		this.context = context;
		this.meetingList = meetingList;
	}
	public int getCount() {
		return meetingList.size();
	}
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// convertView is null only when no row can be reused. The row is then inflated and its
		// TextViews cached in a ViewHolder tag, so later calls skip findViewById.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.meeting_options_content_adapter, null);
			holder.textTitle = (TextView) convertView.findViewById(R.id.tv_Title);
			holder.textTime = (TextView) convertView.findViewById(R.id.tv_Time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Overwrites both texts each time, so a recycled row shows this position's meeting.
		holder.textTitle.setText(meetingList.get(position).getName());
		holder.textTime.setText(meetingList.get(position).getDate_str());
		return convertView;
	}
	class ViewHolder{
		TextView textTitle;
		TextView textTime;
	}
}
