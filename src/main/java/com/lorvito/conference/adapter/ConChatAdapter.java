/*
 * Turns a list of conference chat messages into list rows, choosing one of two row layouts per
 * message: one with the sender's picture when the message has a usable picture URL, and one
 * without. The screen width, read once in the constructor from shared preferences, decides which
 * size of each picture is requested, and the ImageLoader then loads it into the row's ImageView.
 * Every call to getView inflates a new row and ignores convertView, so each row's holder type
 * always matches its layout.
 */
package com.lorvito.conference.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvito.conference.R;
import com.lorvito.conference.info.ConChatInfo;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.ImageLoader;
import com.lorvito.conference.util.SharedPrefUtil;

import java.util.List;

/**
 * 会议讨论adapter
 */

public class ConChatAdapter extends BaseAdapter{
	private List<ConChatInfo> chatList;
	private Context context;
	private ImageLoader imageLoader;//异步加载图片类
	private int widthPixels;
	
	public ConChatAdapter(Context context, List<ConChatInfo> chatList) {
		this.context = context;
		this.chatList = chatList;
		//初始化imageLoader
		imageLoader = new ImageLoader(context, R.drawable.morenimg, 5, 1);
		// The stored screen width in pixels is parsed only once, so a later change to that
		// preference does not reach an adapter that already exists.
		widthPixels = Integer.parseInt(SharedPrefUtil.getSharedPrefData(context, DoctorPublic.PHONE_PIXEL_WIDTH, null));
	}
	public int getCount() {
		return chatList.size();
	}
	public Object getItem(int position) {
		return position;
	}
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		LayoutInflater inflater = LayoutInflater.from(context);
		String pictureUrl = chatList.get(position).getPicture();
		String nickname = chatList.get(position).getNickname();
		// A picture URL counts as usable only if it is longer than two characters and is not the
		// text "null"; any other value gets the layout without an image.
		if(chatList != null && pictureUrl != null && pictureUrl.length() > 2 && !"null".equalsIgnoreCase(pictureUrl)) {
			//按屏幕宽度选择小/中/大尺寸图片
			if(widthPixels <= 200) pictureUrl = pictureUrl.substring(0, pictureUrl.lastIndexOf(".")) + "_s" + pictureUrl.substring(pictureUrl.lastIndexOf("."));
			else if(200 < widthPixels && widthPixels < 720) pictureUrl = pictureUrl.substring(0, pictureUrl.lastIndexOf(".")) + "_m" + pictureUrl.substring(pictureUrl.lastIndexOf("."));
			else if(widthPixels >= 720) pictureUrl = pictureUrl.substring(0, pictureUrl.lastIndexOf(".")) + "_l" + pictureUrl.substring(pictureUrl.lastIndexOf("."));
			ViewHolder holder = new ViewHolder();
			view = inflater.inflate(R.layout.conchat_content_adapter, null);
			holder.image = (ImageView) view.findViewById(R.id.imageView);
			holder.textNickname = (TextView) view.findViewById(R.id.textNickname);
			holder.textSendDate = (TextView) view.findViewById(R.id.textSendDate);
			holder.textMessage = (TextView) view.findViewById(R.id.textMessage);
			view.setTag(holder);
			// A missing nickname, or the text "null", leaves the nickname view with whatever text
			// the layout gives it.
			if(nickname != null && !"null".equalsIgnoreCase(nickname))
				holder.textNickname.setText(nickname);
			holder.textSendDate.setText(chatList.get(position).getSend_date());
			holder.textMessage.setText(chatList.get(position).getMessage());
			// The ImageView is tagged with the sized URL, the same string passed to DisplayImage
			// below, not the URL stored in the message.
			holder.image.setTag(pictureUrl);
			imageLoader.DisplayImage(pictureUrl, context, holder.image,10);
		} else {
			ViewHolder2 holder2 = new ViewHolder2();
			view = inflater.inflate(R.layout.conchat_content_noimg_adapter, null);
			holder2.textNickname = (TextView) view.findViewById(R.id.textNickname);
			holder2.textSendDate = (TextView) view.findViewById(R.id.textSendDate);
			holder2.textMessage = (TextView) view.findViewById(R.id.textMessage);
			view.setTag(holder2);
			// The same nickname rule applies to rows without an image.
			if(nickname != null && !"null".equalsIgnoreCase(nickname))
				holder2.textNickname.setText(nickname);
			holder2.textSendDate.setText(chatList.get(position).getSend_date());
			holder2.textMessage.setText(chatList.get(position).getMessage());
		}
		return view;
	}
	class ViewHolder{
		ImageView image;
		TextView textNickname;
		TextView textSendDate;
		TextView textMessage;
	}
	class ViewHolder2{
		TextView textNickname;
		TextView textSendDate;
		TextView textMessage;
	}
}
