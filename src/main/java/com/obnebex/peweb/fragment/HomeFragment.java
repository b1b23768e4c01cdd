/*
 * Home screen with four web pages switched by a radio-button tab bar. onCreateView rebuilds the
 * page list. showPage puts the chosen page's root view into the content frame and records its
 * index. onBackPressed uses that index to step the shown page's WebView back before letting the
 * back key reach the activity.
 */
package com.obnebex.peweb.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RadioGroup;

import com.obnebex.peweb.R;
import com.obnebex.peweb.base.BaseFragment;
import com.obnebex.peweb.base.BasePage;
import com.obnebex.peweb.home.DemocracyPage;
import com.obnebex.peweb.home.DemocracyPageNews;
import com.obnebex.peweb.home.NewsPage;
import com.obnebex.peweb.home.ThreedPage;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment {

	/**
	 * Order matters: tab N shows list entry N, so the buttons in the tab group must follow this
	 * order.
	 */
	public List<BasePage> list = new ArrayList<BasePage>();
	private FrameLayout homeContent;
	private int currentIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		homeContent = (FrameLayout) view.findViewById(R.id.home_content);
		// 页面以Activity为Context，newsFlashEdit的结果才能回到MainActivity
		list.clear();
		list.add(new NewsPage(getActivity()));
		list.add(new ThreedPage(getActivity()));
		list.add(new DemocracyPageNews(getActivity()));
		list.add(new DemocracyPage(getActivity()));
		RadioGroup tabs = (RadioGroup) view.findViewById(R.id.home_tabs);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The index is the checked button's position among the group's children, e.g.
				// checking the second button gives 1 and shows ThreedPage.
				showPage(group.indexOfChild(group.findViewById(checkedId)));
			}
		});
		// Shows the first page directly; no check change fires for it.
		showPage(0);
		return view;
	}

	private void showPage(int index) {
		currentIndex = index;
		// Clearing first keeps exactly one page in the frame.
		homeContent.removeAllViews();
		homeContent.addView(list.get(index).getRootView());
	}

	@Override
	public boolean onBackPressed() {
		WebView webView = list.get(currentIndex).webView;
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// false hands the key back to the caller, which then does its own back handling, such as
		// finishing the activity.
		return false;
	}
}
