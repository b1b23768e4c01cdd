/*
 * Hosts the home fragment behind a left sliding menu and checks for an app update at startup.
 * Registration with EventBus happens before updateCheck queues a Volley request tagged TAG,
 * because the reply arrives later as an UpgraderCallBack event. onEventMainThread compares the
 * reported version with the installed one and may call showUpdaterDialog, which stores the version
 * gap when the user cancels so that later prompts are held back. Back presses go first to the
 * fragment registered through setSelectedFragment. onDestroy cancels pending requests and
 * unregisters.
 */
package com.obnebex.peweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.obnebex.peweb.base.BaseFragment;
import com.obnebex.peweb.fragment.HomeFragment;
import com.obnebex.peweb.utils.BackHandledInterface;
import com.obnebex.peweb.utils.Constant;
import com.obnebex.peweb.utils.PeApplication;
import com.obnebex.peweb.utils.PreferenceUtil;
import com.obnebex.peweb.utils.update.AppUtils;
import com.obnebex.peweb.utils.update.HelpEngine;
import com.obnebex.peweb.utils.update.UpdateDownloader;
import com.obnebex.peweb.utils.update.Upgrader;
import com.obnebex.peweb.utils.update.UpgraderCallBack;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends SlidingFragmentActivity implements
		BackHandledInterface {

	private static final String TAG = MainActivity.class.getSimpleName();
	private SlidingMenu sm;
	private HomeFragment homeFragment;
	private BaseFragment mBackHandledFragment;
	/**
	 * Stays 0 if the installed version could not be read; updateCheck then shows a toast and makes
	 * no request.
	 */
	private int versionCode = 0;
	private String packageName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		   // Requested before setContentView, since window features must be set before content is
		   // added.
		   requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setBehindContentView(R.layout.menu);
		setContentView(R.layout.content);

		//注册事件
        EventBus.getDefault().register(this);
        
        //检测升级
        updateCheck();
		
		sm = getSlidingMenu();
		sm.setMode(SlidingMenu.LEFT);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setFadeDegree(0.35f);
		// TOUCHMODE_NONE means swiping over the content never opens the menu; it moves only
		// through calls such as toggle.
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		// After recreation, the fragment manager restores the existing fragment, so it is found by
		// the "Home" tag instead of a second one being added.
		if (savedInstanceState == null) {
			homeFragment = new HomeFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, homeFragment, "Home")
					.commit();
		} else {
			homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("Home");
		}
	}
	
	private void updateCheck(){
    	versionCode = AppUtils.getVersionCode(MainActivity.this);
    	packageName = AppUtils.getPackageName(MainActivity.this);
    	
    	if (versionCode == 0 || "".equals(packageName)) {
			Toast.makeText(MainActivity.this,
					"您的手机无法检查版本更新，请到官方网站下载最新版",
					Toast.LENGTH_SHORT).show();
		}else{
			HelpEngine helpEngine = new HelpEngine();
			JsonObjectRequest jsObjRequest = helpEngine.getAppVersion(packageName, UpgraderCallBack.HOME_ACTIVITY);
			// The TAG lets onDestroy cancel this request if the activity goes away before the
			// reply.
			PeApplication.getInstance().addToRequestQueue(jsObjRequest, TAG);
		}
    }
	
	@Subscribe
    public void onEventMainThread(UpgraderCallBack upgraderCallBack) {
        // Only replies tagged HOME_ACTIVITY belong to this screen, and a version code of 0 in the
        // reply is treated as carrying no update.
        if (upgraderCallBack.getWhere() == UpgraderCallBack.HOME_ACTIVITY) {
            Upgrader upgrader = upgraderCallBack.getUpgrader();
            if (upgrader != null && upgrader.getVersionCode() != 0) {
            	
            	//用户上次取消更新时记下的版本差，-1 表示未记录
            	int appStatus = PreferenceUtil.getValue(PeApplication.getInstance(), Constant.STORE_NODE, Constant.CHECK_UPDATE, -1);
            	
            	String content = "更新时间: \n" + upgrader.getUpdateTime() + "\n更新内容: \n" + upgrader.getChangeLog();
            	
            	if (upgrader.getVersionCode() > versionCode ) {
            		// When the server status is 1 and a gap is stored, the prompt waits for a
            		// larger gap. For example, with local 5, server 8 and stored -1, the gap 3
            		// prompts; if the user cancels, 3 is stored, so server 8 stays silent but
            		// server 9 prompts. Any other status, or a stored 0, prompts every time and
            		// passes 0.
            		if (upgrader.getAppStatus() == 1 && appStatus != 0) {
            			//只有版本差大于上次取消时记下的版本差时才再次提示
            			if ((upgrader.getVersionCode() - versionCode) > appStatus) {
            				showUpdaterDialog(content, upgrader.getAppUrl(), upgrader.getVersionCode() - versionCode);
            			}
					} else {
						//其他情况每次都提示更新
						showUpdaterDialog(content, upgrader.getAppUrl(), 0);
					}
				}
            }
        }
    }
	
	/**
	 * minusVersionCode is the gap to store if the user cancels; the always-prompt path passes 0.
	 */
	private void showUpdaterDialog(final String content, final String downloadUrl, final int minusVersionCode){
		if (isContextValid(MainActivity.this)) {
            // Buttons are placed in array order, so position 0 is download and 1 is cancel.
            new AlertView(getString(R.string.android_auto_update_dialog_title), 
                    content, null, null, new String[]{
            		getString(R.string.android_auto_update_dialog_btn_download),
            		getString(R.string.android_auto_update_dialog_btn_cancel)}, 
                    MainActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    // Storing -1 afterwards makes the next newer version prompt regardless of
                    // earlier cancels.
                    if (position == 0) {
                    	//去下载
                        UpdateDownloader.goToDownload(MainActivity.this, downloadUrl);
                        //清除之前记的版本差
                        PreferenceUtil.saveValue(PeApplication.getInstance(), Constant.STORE_NODE, Constant.CHECK_UPDATE, -1);
                    }
                    
                    if (position == 1) {
                        //取消 记录当前版本差
                        PreferenceUtil.saveValue(PeApplication.getInstance(), Constant.STORE_NODE, Constant.CHECK_UPDATE, minusVersionCode);
                    }
                }
            }).setCancelable(true).show();
        }
	}
	
	/**
	 * 切换Fragment
	 * 
	 * @param fragment
	 */
	public void switchFragment(Fragment fragment) {
		// Replaces without adding to the back stack, so Back does not return to the previous
		// fragment. toggle flips the menu, which closes it when this is called from the open menu.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commit();
		//关闭左边侧滑菜单
		sm.toggle();
	}

	@Override
	public void setSelectedFragment(BaseFragment selectedFragment) {
		this.mBackHandledFragment = selectedFragment;
	}

	@Override
	public void onBackPressed() {
		// A fragment that returns true consumes the press; otherwise the back stack is popped, or
		// the activity's default handling runs when the stack is empty.
		if (mBackHandledFragment == null || !mBackHandledFragment.onBackPressed()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				super.onBackPressed();
				
			} else {
				getSupportFragmentManager().popBackStack();
				
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On success, the first entry of homeFragment's list reloads its WebView and the "result"
		// extra is shown; this reads data directly, so a success result needs an Intent with
		// extras.
		if (requestCode == Constant.KX_EDIT) {
			if (resultCode == Constant.KX_EDIT_SUCCESS) {
				homeFragment.list.get(0).webView.reload();
				Bundle bundle = data.getExtras();
				String resultStr = bundle.getString("result");
				Toast.makeText(MainActivity.this, resultStr, Toast.LENGTH_SHORT)
						.show();
			} else {
				Log.d(TAG, "");
			}
		}
	}
	
	/**
	 * Returns true only for an Activity that is not finishing, so showUpdaterDialog skips the
	 * dialog once the screen is closing.
	 */
	private boolean isContextValid(Context context) {
        if (context != null && context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
	
	@Override
	protected void onDestroy() {
        super.onDestroy();
        // Requests still queued under TAG are dropped, so no reply event arrives after
        // destruction.
        PeApplication.getInstance().cancelRequests(TAG);
        //注销事件
        EventBus.getDefault().unregister(this);
	}

}
