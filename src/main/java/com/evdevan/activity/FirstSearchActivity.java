/*
 * Search entry screen: reads a keyword from one text field and opens a result list for it. The
 * keyboard's search action and the search button share one rule, where an exactly empty keyword
 * only shows a toast and otherwise SearchResultListActivity starts with the text as the "keyword"
 * extra. Three category rows open the feed, user or paper result list with the current text and no
 * empty check. Every handler re-reads the text field into keyword at the moment of the tap, so the
 * value sent is always what is typed at that time.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.utils.ProgressDialogShowOrHide;

public class FirstSearchActivity extends Activity {

	private ImageView backImg;

	private Context context;

	private EditText search;

	private Button btnSearch;

	private LinearLayout btnSearchFeed;

	private LinearLayout btnSearchUser;
	
	private LinearLayout btnSearchPaper;

	private String keyword;
    
	public int list_num;

	public int start_pos;

	private ProgressDialogShowOrHide pdsh;
	
	private String type_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_search_paper);
		context = this;
		type_id = this.getIntent().getStringExtra("type_id");
		backImg = (ImageView) this.findViewById(R.id.btn_title_back);
		backImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				FirstSearchActivity.this.finish();
			}
		});
		search = (EditText) this.findViewById(R.id.et_paper_search);
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the IME search action is handled; other editor actions, such as Next or
				// Done, do nothing here.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					// 隐藏系统软键盘
					InputMethodManager imm = (InputMethodManager) search
							.getContext().getSystemService(
									INPUT_METHOD_SERVICE);
					// The soft keyboard is hidden through the window token of the currently
					// focused view before the text is read.
					imm.hideSoftInputFromWindow(FirstSearchActivity.this
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					// 从input按下回车键的操作
					keyword = search.getText().toString();
					// equals("") matches only a zero-length string, so a keyword of spaces such as
					// "  " passes and is sent unchanged.
					if("".equals(keyword)){
						Toast.makeText(context, "请输入搜索关键字", Toast.LENGTH_SHORT).show();	
					}else{
						Intent intent = new Intent(context, SearchResultListActivity.class);
						intent.putExtra("keyword", keyword);
						startActivity(intent);
					}
				}
				// Returning false leaves the editor action unconsumed, even after a search screen
				// has been started.
				return false;
			}
		});
		btnSearch = (Button) this.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same empty check as the keyboard search path, so both entry points behave alike.
				keyword = search.getText().toString();
				if("".equals(keyword)){
					Toast.makeText(context, "请输入搜索关键字", Toast.LENGTH_SHORT).show();	
				}else{
					Intent intent = new Intent(context, SearchResultListActivity.class);
					intent.putExtra("keyword", keyword);
					startActivity(intent);			
				}
			}
		});
		btnSearchFeed = (LinearLayout) this.findViewById(R.id.btn_search_post);
		btnSearchFeed.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// No empty check on this path; an empty field sends "" as the keyword to the feed
				// list.
				keyword = search.getText().toString();
				
				Intent intent = new Intent(context, SearchFeedListActivity.class);
				intent.putExtra("keyword", keyword);
				startActivity(intent);		
			}
		});
		
		btnSearchUser = (LinearLayout) this.findViewById(R.id.btn_search_user);
		btnSearchUser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// As with the feed row, the user list receives whatever text is present, empty
				// included.
				keyword = search.getText().toString();
				
				Intent intent = new Intent(context, SearchUserListActivity.class);
				intent.putExtra("keyword", keyword);
				startActivity(intent);		
			}
		});
		
		btnSearchPaper = (LinearLayout) this.findViewById(R.id.btn_search_paper);
		btnSearchPaper.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The paper list is opened with the current text, empty included.
				keyword = search.getText().toString();
				
				Intent intent = new Intent(context, SearchPaperListActivity.class);
				intent.putExtra("keyword", keyword);
				startActivity(intent);		
			}
		});
	}

	
	

}
