/*
 * Lists the halls of the con_id extra from one JSON reply that ConHallJson and MapAddrJson both
 * parse. A worker thread takes the reply from the cache file conhall<con_id>.txt and asks the
 * server only when that text is blank and a network is connected. It then hands the text to a
 * handler on the main thread. The handler fills the list. The row whose hall id is viewMap opens a
 * map search for the address when one was parsed; any other row opens ConPlaneImageActivity.
 */
package com.lorvito.conference;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorvito.conference.info.ConHall;
import com.lorvito.conference.info.MapAddr;
import com.lorvito.conference.json.ConHallJson;
import com.lorvito.conference.json.MapAddrJson;
import com.lorvito.conference.net.ServerClient;
import com.lorvito.conference.util.ConfigCache;
import com.lorvito.conference.util.DoctorPublic;
import com.lorvito.conference.util.NetworkCheck;
import com.lorvito.conference.util.SharedPrefUtil;
import com.lorvito.conference.util.StringKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 会议地图: the map entry and the halls of con_id, from one cached reply of /api/con/hall/list.
 */
public class MapMainActivity extends Activity {
	private String conId;
	/**
	 * Set by the handler and indexed by list position in the click listener, so it must keep the
	 * order in which the rows were built.
	 */
	private List<ConHall> halls;
	private MapAddr mapAddr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.map_main);
		conId = getIntent().getStringExtra("con_id");
		findViewById(R.id.btnback).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_left_ins, R.anim.push_left_outs);
			}
		});
		new Thread(new Runnable() {
			@Override
			public void run() {
				// For con_id 7 the cache file is conhall7.txt. Once that file holds non-blank
				// text, the server is not asked again for that conference.
				String value = ConfigCache.getConfigCache("conhall" + conId + ".txt");
				if (StringKit.isBlank(value) && NetworkCheck.check(MapMainActivity.this) != null) {
					String url = "http://www.conference.example/api/con/hall/list?con_id=" + conId + "&"
							+ DoctorPublic.URLSTR + SharedPrefUtil.getClientId(MapMainActivity.this);
					try {
						// If the request throws, value keeps its blank content and nothing is
						// cached.
						value = ServerClient.excuteHttpUrl("get", url, null, null, null);
						ConfigCache.setConfigCache(value, "conhall" + conId + ".txt");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Posted even when the text is blank or null, so the list step always runs on the
				// main thread.
				handler.sendMessage(handler.obtainMessage(1, value));
			}
		}).start();
	}

	/**
	 * Created in a field initializer on the thread that builds the activity, so it is bound to the
	 * main looper and handleMessage may touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			halls = ConHallJson.getJson((String) msg.obj);
			mapAddr = MapAddrJson.getJson((String) msg.obj);
			List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
			for (ConHall hall : halls) {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("image", hall.getIcon());
				item.put("title", hall.getName());
				listItems.add(item);
			}
			ListView listHall = (ListView) findViewById(R.id.listHall);
			listHall.setAdapter(new SimpleAdapter(MapMainActivity.this, listItems,
					R.layout.map_content_adapter, new String[] { "image", "title" },
					new int[] { R.id.image, R.id.title }));
			listHall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					String hallId = halls.get(position).getId();
					if (!"viewMap".equals(hallId)) {
						Intent intent = new Intent(MapMainActivity.this, ConPlaneImageActivity.class);
						intent.putExtra("con_id", conId);
						intent.putExtra("hall_id", hallId);
						startActivity(intent);
					} else if (mapAddr != null) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="
								+ Uri.encode(mapAddr.getProvice() + mapAddr.getCity()
										+ mapAddr.getArea() + mapAddr.getAddr()))));
					}
				}
			});
		}
	};
}
