/*
 * Shows the paper categories as a list, and opens either the paper generator or one category's
 * paper list. onCreateView wires the views and starts a background ConnectPHPToGetJSON request to
 * paper_type.php. The reply comes back through typeHandler, which appends each category's id and
 * name to two parallel lists and refreshes the adapter built on the name list. A tap on row i
 * passes the id and name at index i, plus i itself, to PaperListActivity.
 */
package com.evdevan.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.evdevan.activity.PaperGenetatorActivity;
import com.evdevan.activity.PaperListActivity;
import com.evdevan.aq.R;
import com.evdevan.network.ConnectPHPToGetJSON;
import com.evdevan.utils.ConstUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 论文：论文库的分类列表，论文生成器。
 */
public class PaperFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private Context context;
	/**
	 * Parallel to typeNames: entry i of both lists comes from the same JSON object, so a row
	 * position picks the matching id.
	 */
	private ArrayList<String> typeIds = new ArrayList<String>();
	private ArrayList<String> typeNames = new ArrayList<String>();
	private ArrayAdapter<String> typeAdapter;

	private Handler typeHandler = new Handler() {
		public void handleMessage(Message msg) {
			// A null obj is how the request class reports that no usable reply came, whether from
			// a network error, a non-200 status or a body that is not JSON.
			if (msg.obj == null) {
				Toast.makeText(context, "网络连接失败", Toast.LENGTH_LONG).show();
				return;
			}
			try {
				JSONArray list = ((JSONObject) msg.obj).getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					typeIds.add(list.getJSONObject(i).getString("id"));
					typeNames.add(list.getJSONObject(i).getString("typename"));
				}
				// The adapter was built on typeNames itself, so adding to that list and notifying
				// is enough to show the new rows.
				typeAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.paper_fragment, null);
		context = getActivity();
		view.findViewById(R.id.layout_paper_generator).setOnClickListener(this);
		ListView typeListView = (ListView) view.findViewById(R.id.listview_paper_type);
		typeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, typeNames);
		typeListView.setAdapter(typeAdapter);
		typeListView.setOnItemClickListener(this);
		new Thread(new ConnectPHPToGetJSON(ConstUtils.BASEURL + "paper_type.php", typeHandler,
				new ArrayList<BasicNameValuePair>())).start();
		return view;
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(context, PaperGenetatorActivity.class));
	}

	// 打开这一类的论文列表；position 是 PaperListActivity 缓存这一类列表的位置
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(context, PaperListActivity.class);
		intent.putExtra("id", typeIds.get(position));
		intent.putExtra("typename", typeNames.get(position));
		intent.putExtra("position", "" + position);
		startActivity(intent);
	}
}
