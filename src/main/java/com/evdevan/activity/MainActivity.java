package com.evdevan.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evdevan.fragment.CoachFragment;
import com.evdevan.fragment.HomeFragment;
import com.evdevan.fragment.MineFragment;
import com.evdevan.fragment.PaperFragment;
import com.mirirel.android.entity.Event;

import cn.jpush.im.android.api.JMessageClient;
import de.greenrobot.event.EventBus;

/**
 * 主界面：底部四个选项卡(首页、辅导、论文、我的)，上面显示对应的页面。每个页面只添加一次，之后切换时只显示/隐藏。
 */
public class MainActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

	// CoachFragment 通过它切换到"我的"选项卡
	public static RadioGroup main_tab_RadioGroup;

	private HomeFragment homeFragment;
	private CoachFragment coachFragment;
	private PaperFragment paperFragment;
	private MineFragment mineFragment;
	// "我的"选项卡上的未读通知数
	private TextView badgeMine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Static, so it refers to the most recently created MainActivity.
		main_tab_RadioGroup = (RadioGroup) findViewById(R.id.main_tab_RadioGroup);
		main_tab_RadioGroup.setOnCheckedChangeListener(this);
		badgeMine = (TextView) findViewById(R.id.btn_target_mine);
		// Registered for the whole life of the activity and unregistered in onDestroy. Without the
		// unregister, EventBus keeps delivering events to a destroyed activity.
		EventBus.getDefault().register(this);
		// 默认显示辅导页
		myOwnCheckedChanged(main_tab_RadioGroup, R.id.radio_coach);
	}

	/** 设置里的"清除聊天记录"：删除全部单聊会话 */
	public void onEventMainThread(Event.ClearAllEvent event) {
		if ("clear_all_single".equals(event.getWhat())) {
			JMessageClient.deleteAllSingleConversations();
		}
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * 未读通知数：type 1 显示在"我的"选项卡上(0 时隐藏)，type 2 (退出登录)清除。
	 */
	public void onEventMainThread(Event.BadgeEvent event) {
		// Any type other than 1 counts as 0, which hides the badge.
		int count = event.getType() == 1 ? event.getAppNumber() : 0;
		badgeMine.setText(String.valueOf(count));
		badgeMine.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		showTab(checkedId);
	}

	/**
	 * 选中 checkedId 对应的选项卡并显示它的页面。选项卡已经选中时 check 不会回调监听，所以直接显示。
	 */
	public void myOwnCheckedChanged(RadioGroup group, int checkedId) {
		if (group.getCheckedRadioButtonId() != checkedId) {
			group.check(checkedId);	// 由 onCheckedChanged 显示页面
		} else {
			showTab(checkedId);
		}
	}

	/**
	 * Each page is added at most once and kept. Switching hides the others, so a page keeps its
	 * state across tab changes.
	 */
	private void showTab(int checkedId) {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment show = null;
		if (checkedId == R.id.radio_home) {
			if (homeFragment == null) {
				homeFragment = new HomeFragment();
				ft.add(R.id.container_tab, homeFragment);
			}
			show = homeFragment;
		} else if (checkedId == R.id.radio_coach) {
			if (coachFragment == null) {
				coachFragment = new CoachFragment();
				ft.add(R.id.container_tab, coachFragment);
			}
			show = coachFragment;
		} else if (checkedId == R.id.radio_paper) {
			if (paperFragment == null) {
				paperFragment = new PaperFragment();
				ft.add(R.id.container_tab, paperFragment);
			}
			show = paperFragment;
		} else if (checkedId == R.id.radio_mine) {
			if (mineFragment == null) {
				mineFragment = new MineFragment();
				ft.add(R.id.container_tab, mineFragment);
			}
			show = mineFragment;
		} else {
			// An unknown id returns before commit, so nothing is added or hidden.
			return;
		}
		for (Fragment f : new Fragment[] { homeFragment, coachFragment, paperFragment, mineFragment }) {
			if (f != null && f != show) {
				ft.hide(f);
			}
		}
		ft.show(show);
		// commitAllowingStateLoss does not throw when a tab is switched after the activity has
		// saved its state.
		ft.commitAllowingStateLoss();
	}
}
