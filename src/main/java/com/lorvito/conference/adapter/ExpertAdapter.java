/*
 * Shows conference experts as list rows with name, position, company and avatar. When the adapter
 * is built with isBtn true, each row also gets an action chosen from that expert's status: either
 * a fixed status label, or a button. The button either sends a friend request to the server on a
 * background thread or opens ConAccountActivity on a contact page. The request's result comes back
 * through the adapter's Handler: on success the matching experts are set to status 0 and the list
 * is redrawn, so the status stored in expertList decides how each row looks. The conference id and
 * session key given to the constructor go into every URL.
 */
package com.lorvito.conference.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvito.conference.ConAccountActivity;
import com.lorvito.conference.R;
import com.lorvito.conference.info.ExpertInfo;
import com.lorvito.conference.info.JsonMsg;
import com.lorvito.conference.json.MsgJson;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.ImageLoader;

import java.util.List;

/**
 * 专家adapter
 */

public class ExpertAdapter extends BaseAdapter{
	private List<ExpertInfo> expertList;
	private Context context;
	private ImageLoader imageLoader;//异步加载图片类
	private int positionNum;
	private String conId,sessionKey;
	/**
	 * The Handler is created along with the adapter, so it posts to that thread's looper; the
	 * adapter has to be built on the UI thread for the posted row and toast updates to run there.
	 */
	private Handler handler = new Handler();

	public ExpertAdapter(Context context, List<ExpertInfo> expertList,Boolean isBtn,String conId,String sessionKey) {
		this.sessionKey = sessionKey;
		this.context = context;
		this.expertList = expertList;
		//初始化imageLoader
		imageLoader = new ImageLoader(context, R.drawable.morenimg, 5, 1);
		this.isBtn = isBtn;
		this.conId = conId;
	}
	public int getCount() {
		return expertList.size();
	}
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		positionNum = position;
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();  
			convertView = LayoutInflater.from(context).inflate(R.layout.expert_content_adapter, null);
			holder.image = (ImageView) convertView.findViewById(R.id.imageView);
			holder.textName = (TextView) convertView.findViewById(R.id.textName);
			holder.textPosition = (TextView) convertView.findViewById(R.id.textPosition);
			holder.textCompany = (TextView) convertView.findViewById(R.id.textCompany);
			holder.btnExcute = (Button) convertView.findViewById(R.id.btnExcute);
			holder.statusText = (TextView) convertView.findViewById(R.id.statusText);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled row may still show the label or button of an earlier expert, so both are
		// hidden first and shown again only as this row's status needs.
		holder.statusText.setVisibility(View.GONE);
		holder.btnExcute.setVisibility(View.GONE);
		if(isBtn) holder.btnExcute.setVisibility(View.VISIBLE);
		if(expertList.size() > position) {
			holder.textName.setText(expertList.get(position).getName());
			holder.textPosition.setText(expertList.get(position).getPosition());
			holder.textCompany.setText(expertList.get(position).getCompany());
			// An avatar string of two characters or fewer counts as missing, and the default
			// picture is set instead, so a recycled row never keeps another expert's avatar.
			if(expertList != null && expertList.get(position).getAvatar() != null && expertList.get(position).getAvatar().length() > 2) {
				holder.image.setTag(expertList.get(position).getAvatar());
				imageLoader.DisplayImage(expertList.get(position).getAvatar(), context, holder.image,5);//加载图片
			} else holder.image.setImageResource(R.drawable.morenimg);
			if(isBtn){
				// Status 0 and 2 show only a label; 1 gets a button that opens the contact page;
				// any other value, for example 3 or -1, gets a button that sends a friend request.
				int status = expertList.get(position).getStatus();
				if(status == 0) {
					holder.btnExcute.setVisibility(View.GONE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setBackgroundResource(R.drawable.qqyf);
				} else if(status == 1) {
					holder.btnExcute.setBackgroundResource(R.drawable.qqcl_normal);
					// A new listener is attached on every bind, replacing the one a recycled
					// button held for another expert.
					holder.btnExcute.setOnClickListener(new myOnClickListener(2,holder.btnExcute,holder.statusText,expertList.get(position).getFriendAccount()));
				} else if(status == 2) {
					holder.btnExcute.setVisibility(View.GONE);
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusText.setBackgroundResource(R.drawable.yjjh);
				} else {
					holder.btnExcute.setBackgroundResource(R.drawable.jhmp_normal);
					holder.btnExcute.setOnClickListener(new myOnClickListener(1,holder.btnExcute,holder.statusText,expertList.get(position).getFriendAccount()));
				}
			}
		}
		return convertView;
	}
	class ViewHolder{
		ImageView image;
		TextView textName;
		TextView textPosition;
		TextView textCompany;
		Button btnExcute;
		TextView statusText;
	}
	/**
	 * Set only by the constructor; while it is false, no row shows a button or a status label.
	 */
	private Boolean isBtn = false;
	class myOnClickListener implements View.OnClickListener{
		/**
		 * 1 sends a friend request and 2 opens the contact page; any other value does nothing on
		 * click.
		 */
		private int num;
		private Button button;
		private TextView textView;
		private String friendAccount;
		public myOnClickListener(int num,Button button,TextView textView,String friendAccount){
			this.textView = textView;
			this.num = num;
			this.friendAccount = friendAccount;
			this.button = button;
		}
		public void onClick(View v) {
			if(num == 1){
				// The pressed background is set before the request starts and stays after a
				// success; only the failure path resets it.
				button.setBackgroundResource(R.drawable.jhmp_focus);
				// the request runs on its own thread; the row and the toast change on the UI thread
				new Thread(new Runnable() {
					public void run() {
						try {
							JsonMsg jsonMsg;
							// The reply is parsed into a success flag and a message; any exception
							// from the request or the parse goes to the catch below.
							String urlString = ServerClient.excuteHttpUrl("get", "http://www.conference.example/api/my/friend/req?con_id="+conId+"&account_id="+sessionKey+"&friend_account_id="+friendAccount, null, null,null);
							jsonMsg = MsgJson.getJsonMsg(urlString);
							final boolean success = jsonMsg.isSuccess();
							final String msg = jsonMsg.getMsg();
							handler.post(new Runnable() {
								public void run() {
									if(success){
										textView.setBackgroundResource(R.drawable.qqyf);
										textView.setVisibility(View.VISIBLE);
										v.setVisibility(View.GONE);
										// the row keeps its new status when it is shown again
										for (ExpertInfo info : expertList) {
											// Every expert with the same friend account is set to
											// status 0, not only the one in the clicked row.
											if (friendAccount.equals(info.getFriendAccount())) info.setStatus(0);
										}
										// Rebinding makes these rows go through the status 0
										// branch of getView, which shows the same label that was
										// just set by hand.
										notifyDataSetChanged();
									}
									// The server's message is shown whether or not the request
									// succeeded.
									Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
								}
							});
						} catch (Exception e) {
							e.printStackTrace();
							// a failed request leaves the button as it was, to be pressed again, and says so
							handler.post(new Runnable() {
								public void run() {
									button.setBackgroundResource(R.drawable.jhmp_normal);
									Toast.makeText(context, R.string.c_connection_out, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				}).start();
			}else if(num == 2){
				button.setBackgroundResource(R.drawable.qqcl_focus);
				// No request is sent from the adapter on this path; the conference id, friend
				// account and session key go to the activity in the URL, along with a fixed title.
				Intent intent = new Intent(context, ConAccountActivity.class);
				intent.putExtra("url", "http://www.conference.example/mp/con/friend?con_id="+conId+"&friend_id="+friendAccount+"&account_id="+sessionKey);
				intent.putExtra("title", "通讯录");
				context.startActivity(intent);
			}
		}

	}
}
