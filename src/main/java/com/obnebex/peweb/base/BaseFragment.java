/*
 * Base for fragments that can consume the back key; each time it starts, it registers itself with
 * its host activity, which must implement BackHandledInterface or the cast throws
 * ClassCastException.
 */
package com.obnebex.peweb.base;

import android.support.v4.app.Fragment;

import com.obnebex.peweb.utils.BackHandledInterface;

public abstract class BaseFragment extends Fragment {

	/**
	 * 返回键事件，返回true表示已处理
	 */
	public abstract boolean onBackPressed();

	@Override
	public void onStart() {
		super.onStart();
		// 告诉Activity当前处理返回键的Fragment
		((BackHandledInterface) getActivity()).setSelectedFragment(this);
	}
}
