/*
 * Lets the user choose one of three fixed report reasons and submit it against the user id passed
 * in the launching intent under REPORTED_USER_ID. onCreate builds the reason list and resets the
 * selection fields before the views are wired, because the adapter reads that list. A row tap
 * records the choice in mSelectedIndex, mReportContent and mReportId, and redraws the list so that
 * only that row shows its check image. The commit button posts the reason and user id on a
 * background thread. A Handler created on the UI thread then hides the progress dialog, shows a
 * result toast and closes the screen.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONPost;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatReportActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra key for the reported user's id, which is sent to the server as the "mobile"
	 * parameter.
	 */
	public static final String REPORTED_USER_ID = "reported_user_id";

	private ImageButton mReturnBtn;
	private TextView mTitle;
	private ImageButton mMenuBtn;

	private ListView mListView;

	private ArrayList<String> mReportContents = null;

	private ChatReportAdapter mAdapter;

	private Button mCommitButton;
	/** 举报内容 */
	private String mReportContent;
	/** 举报内容 id */
	private int mReportId;

	/**
	 * Chosen row position, -1 until a row is tapped; getView compares each position with it to
	 * decide which check image is shown.
	 */
	private int mSelectedIndex;
	/** 被举报用户名 */
	private String mReportedUserId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat_report);

		initActionBar();
		initData();
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_report_commit_bt:
			// initData resets both fields to "" and -1, and a row tap sets both together, so this
			// branch only means no reason has been picked yet.
			if (mReportContent.equals("") && mReportId == -1) {
				Toast.makeText(this, "请选择您要举报的消息", Toast.LENGTH_SHORT).show();
			} else {
				reportToServer(mReportContent, mReportId);
			}
			break;

		default:
			break;
		}
	}

	private void initActionBar() {
	}

	private void initData() {
		mReportContents = new ArrayList<String>();
		mReportContents.add("垃圾消息骚扰");
		mReportContents.add("传播色情/暴力/反动等不良信息");
		mReportContents.add("欺诈骗钱");

		mReportContent = "";
		mReportId = -1;
		mSelectedIndex = -1;

		// getStringExtra returns null when the launching intent did not supply this key.
		mReportedUserId = getIntent().getStringExtra(REPORTED_USER_ID);
	}

	private void initView() {
		mReturnBtn = (ImageButton) findViewById(R.id.return_btn);
		mReturnBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(getString(R.string.chat_report_title));

		mMenuBtn = (ImageButton) findViewById(R.id.right_btn);
		mMenuBtn.setVisibility(View.GONE);

		mListView = (ListView) findViewById(R.id.chat_report_list_lv);

		mAdapter = new ChatReportAdapter(this, mReportContents);
		mListView.setAdapter(mAdapter);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mAdapter.notifyDataSetChanged();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				mSelectedIndex = position;

				mReportContent = mReportContents.get(position);
				// The row position doubles as the reason id, so the ids run from 0 to 2 in list
				// order.
				mReportId = position;

				// Shows the tapped row's check at once; notifyDataSetChanged then rebinds every
				// row against mSelectedIndex, which hides the previously checked one.
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.imageView.setVisibility(View.VISIBLE);
				mAdapter.notifyDataSetChanged();

			}
		});

		mCommitButton = (Button) findViewById(R.id.chat_report_commit_bt);
		mCommitButton.setOnClickListener(this);
	}

	/**
	 * 上报举报内容到服务器
	 * 
	 * @param reportContent
	 *            举报内容
	 * @param reportId
	 *            举报 id
	 */
	private void reportToServer(String reportContent, int reportId) {
		// A fresh dialog helper is made for each submit, and the handler below closes over it to
		// hide it.
		final ProgressDialogShowOrHide pdsh = new ProgressDialogShowOrHide();
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("mobile", mReportedUserId));
		params.add(new BasicNameValuePair("reason", reportContent));

		String reportUrl = ConstUtils.BASEURL2 + "user_report";
		// The request runs off the main thread; the Handler is built here on the UI thread, so its
		// handleMessage runs there and may touch views.
		new Thread(new ConnectPHPToGetJSONPost(reportUrl, new Handler() {
			private int result;

			@Override
			public void handleMessage(Message msg) {
				if (msg.obj == null) {
					pdsh.hideCustomProgressDialog();
					Toast.makeText(ChatReportActivity.this, "网络连接失败", Toast.LENGTH_LONG)
							.show();
				} else {
					pdsh.hideCustomProgressDialog();

					try {
						// A result of 0 means success and any other value means failure; the
						// screen finishes in both cases. A JSONException only logs, and the screen
						// stays open.
						result = ((JSONObject) msg.obj).getInt("result");
						if (result == 0) {
							Toast.makeText(ChatReportActivity.this,
									"向APP平台举报成功！", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(ChatReportActivity.this,
									"向APP平台举报失败！", Toast.LENGTH_LONG).show();
						}
						ChatReportActivity.this.finish();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				super.handleMessage(msg);
			}
		}, params)).start();

		// Shown after the thread starts; the handler hides it on every path.
		pdsh.showCustomProgrssDialog("", this);
	}

	static class ViewHolder {
		public TextView textView;
		public ImageView imageView;
	}

	private class ChatReportAdapter extends BaseAdapter {
		private HashMap<String, Boolean> states = new HashMap<String, Boolean>();
		private Context mContext;
		private ArrayList<String> mList;

		public ChatReportAdapter(Context context, ArrayList<String> list) {
			mContext = context;
			mList = list;
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			ViewHolder viewHolder;
			// Inflate and cache child views only for new rows; recycled rows reuse the ViewHolder
			// stored in the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.listview_item_chat_report, null);

				viewHolder.textView = (TextView) convertView
						.findViewById(R.id.chat_report_content_item_tv);
				viewHolder.imageView = (ImageView) convertView
						.findViewById(R.id.chat_report_checked_item_iv);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.textView.setText(mList.get(position));

			// INVISIBLE rather than GONE keeps unchecked rows the same width as the checked one.
			if (mSelectedIndex == position) {
				viewHolder.imageView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.imageView.setVisibility(View.INVISIBLE);
			}

			return convertView;

		}
	};
}
