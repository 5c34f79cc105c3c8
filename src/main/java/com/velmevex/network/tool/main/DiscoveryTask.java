/*
 * Base for a background scan that walks an IP range and mirrors its progress in the discovery
 * screen. A caller sets the range with setScanRange before execute. onPreExecute then derives
 * hostCount and sizes the progress bar. Subclasses scan in runDiscovery on the worker thread and
 * publish HostBean results, which onProgressUpdate passes to updateProgress on the UI thread.
 * Completion goes through onScanFinished and cancellation through onCancelled; both hide the info
 * panel. The activity is held only weakly, so every UI step first checks it is still alive.
 */
package com.velmevex.network.tool.main;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmevex.network.tool.R;
import com.velmevex.network.tool.network.HostBean;
import com.velmevex.network.tool.network.IpAddress;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.lang.ref.WeakReference;
import java.util.Random;

public abstract class DiscoveryTask extends AsyncTask<Void, HostBean, Void> {

	private String logTag = "AbstractDiscovery";
	/**
	 * Gates every Log call in this class; while false nothing about the scan is logged.
	 */
	private boolean debugEnabled = false;

	/**
	 * Held weakly so a running scan does not keep a closed screen reachable; each UI callback
	 * returns early when get() yields null.
	 */
	protected final WeakReference<ActivityDiscovery> discoveryRef;

	/**
	 * 依目前IP計算出來掃描時要達到的目標IP
	 */
	protected long targetIp;
	/**
	 * 放已經完成搜尋的機器數量
	 */
	protected int hostsDone = 0;

	/**
	 * 掃描起始Ip
	 */
	protected long startIp = 0;
	/**
	 * 最大的Ip
	 */
	protected long endIp = 0;
	/**
	 * 要連線ping的機器數
	 */
	protected long hostCount = 0;

	/**
	 * 進度條的最大值是否需要多讀取兩次
	 */
	protected boolean extraEnabled = false;
	/**
	 * 增加多少倍 MAX
	 */
	protected int extraMultiplier = 2; // double

	/**
	 * 掃描作業是否正在執行
	 */
	protected boolean running = false;

	/**
	 * 同步進度條顯示機器數量
	 */
	private ProgressBar progressBar;
	/**
	 * These views are looked up in showInfoContainer or showStartUi, and updateProgress uses them
	 * directly, so one of those must run first.
	 */
	private TextView scanTitleView;
	private TextView deviceCountView;

	public DiscoveryTask(ActivityDiscovery activity) {
		discoveryRef = new WeakReference<ActivityDiscovery>(activity);
	}
	/**
	 * 隱藏掃描資訊區塊
	 * @param activity
	 */
	private void hideInfoContainer(ActivityDiscovery activity){
		// Each orientation branch sets the same GONE visibility, so the panel hides whatever the
		// orientation.
		switch (activity.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				activity.findViewById(R.id.info_container).setVisibility(View.GONE);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				activity.findViewById(R.id.info_container).setVisibility(View.GONE);
				break;
			default:
				activity.findViewById(R.id.info_container).setVisibility(View.GONE);
				break;
		}
	}

	/**
	 * 顯示目前掃描到IP的數量
	 * @param activity
	 */
	private void showInfoContainer(ActivityDiscovery activity){
		switch (activity.getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				activity.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				activity.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
				break;
			default:
				activity.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
				break;
		}

		// The views are looked up again here, so updateProgress has them even when showStartUi was
		// never called.
		scanTitleView = activity.findViewById(R.id.scanTitleText);
		deviceCountView = activity.findViewById(R.id.info_device_count);
		progressBar = activity.findViewById(R.id.scanProgressBar);

		// With extraEnabled the max is hostCount plus extraMultiplier times hostCount, e.g. 254
		// hosts with multiplier 2 give 254 + 508 = 762.
		if(extraEnabled){
			progressBar.setMax((int)hostCount + (int)(extraMultiplier * hostCount));
		}else{
			progressBar.setMax((int)hostCount);
		}

		if(debugEnabled){
			Log.e(logTag, "setDiscoverStartUiHandler()->MAX:"+ progressBar.getMax());
		}
	}


	/**
	 * Runs on the worker thread through doInBackground; the UI sees progress only through
	 * published HostBean values and hostsDone, which updateProgress reads.
	 */
	protected abstract Void runDiscovery(Void ... args);

	/**
	 * 取得欲掃描IP資訊
	 * @param currentIp
	 * @param startIp
	 * @param endIp
	 */
	public void setScanRange(long currentIp, long startIp, long endIp) {
		if(debugEnabled){
			Log.e(logTag, "ip:"+ IpAddress.longToIp(currentIp)+", start:"+ IpAddress.longToIp(startIp)+", end:"+ IpAddress.longToIp(endIp));
		}

		// startIp and endIp must be set before execute, because onPreExecute computes hostCount
		// from them.
		this.targetIp = currentIp;
		this.startIp = startIp;
		this.endIp = endIp;
	}

	/**
	 * 一開始掃描要呼叫的UI
	 * @param activity
	 */
	public void showStartUi(ActivityDiscovery activity) {
		scanTitleView = activity.findViewById(R.id.scanTitleText);
		scanTitleView.setText("Resolving...");

		deviceCountView = activity.findViewById(R.id.info_device_count);
		// Resets the counter to 0 online of 0 total; each count is followed by a color that
		// depends on themeMode.
		deviceCountView.setText(Html.fromHtml(
				activity.getString(R.string.net_alive_total_device,// Formatted arguments
						0,  // online
						ActivityDiscovery.themeMode==1 ? activity.getResources().getColor(R.color.info_ip) : activity.getResources().getColor(R.color.info_ip_dark),
						0,  // total
						ActivityDiscovery.themeMode==1 ? activity.getResources().getColor(R.color.info_ip) : activity.getResources().getColor(R.color.info_ip_dark)
				)
		));

		// The max comes from hostCount, which is still 0 if this runs before onPreExecute.
		progressBar = activity.findViewById(R.id.scanProgressBar);
		if(extraEnabled){
			progressBar.setMax((int)hostCount + (int)(extraMultiplier * hostCount));
		}else{
			progressBar.setMax((int)hostCount);
		}

		if(debugEnabled){
			Log.e(logTag, "setProgressbarUiHanlder()->MAX:"+ progressBar.getMax());
		}
	}

	
	
	protected void onScanFinished(Void ret){

		if(discoveryRef != null) {
			final ActivityDiscovery activity = discoveryRef.get();
			if (activity != null) {

				activity.setTitle(R.string.app_name); // back title to normal

				activity.scanFinished = true;
				activity.stopDiscovering(R.string.discover_finished);

				// GA REPORT
				EasyTracker.getInstance(activity).send(MapBuilder.createEvent("Status", "Scan Progress", "Finish", 0L).build());

				// A placeholder ad row is appended only when ads are enabled, more than one device
				// was found and discovery is enabled; otherwise a null host is added once the list
				// holds 500 or more devices.
				if(ActivityDiscovery.adsDisabled == false && activity.getDeviceCount()>1 && activity.isDiscoveryEnabled()) {

					HostBean bean = new HostBean();
					Random rand = new Random();
					// num falls in 1..550, and both branches below assign the same values, so the
					// resulting row is the same either way.
					int num = rand.nextInt(550) + 1;
					if( (num % 3 != 1) && ActivityDiscovery.adLoaded
							||  activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT){

						bean.ipAddress = "0.0.0.0";
						bean.ip_cut = 1;

						activity.setShowAds(true);

					}else{
						bean.ipAddress = "0.0.0.0";
						bean.ip_cut = 1;

						activity.setShowAds(true);
					}
					// The ad row is marked through its MAC and vendor fields, which read "Ads"
					// instead of real hardware data.
					bean.deviceType = 0;
					bean.hardwareAddress = "Ads";
					bean.nicVendor = "Ads";
					bean.recv_ttl = 30;
					activity.addHost(bean, true);
					if(debugEnabled){
						Log.i(logTag,"-----------------------------------");
						Log.i(logTag,"\t\t\tadd ads from abstract");
						Log.i(logTag,"-----------------------------------");
					}
				}else{

					if(activity.getDeviceCount() > 499)
						activity.addHost(null, true);
				}

				hideInfoContainer(activity);
				
				if(activity.discoveredCount > 1){
					
				}
				// Reached only when the activity is still alive; if it is gone, running stays set
				// here.
				running = false;
			}
		}
	}

	
	
	
	
	protected void updateProgress(HostBean... hosts){

		if(discoveryRef != null) {
			final ActivityDiscovery activity = discoveryRef.get();
			// Updates are dropped once the task is cancelled or the activity is gone.
			if (activity != null && !this.isCancelled()) {
				// Only the first published host is used; a null entry skips the list and text
				// updates but still moves the bar.
				if (hosts[0] != null) {

					// An empty MAC means the device is not resolved yet; hardwareAddress must be
					// non-null here.
					if (!hosts[0].hardwareAddress.equalsIgnoreCase("")) {
						
						
						hosts[0].ip_cut = 1;
						// The second argument turns false once the activity holds 500 devices,
						// e.g. the 501st host is added with false.
						if( activity.getDeviceCount() < 500){ // Max 500
							activity.addHost(hosts[0], true);
						}else
							activity.addHost(hosts[0], false);
						// Yellow marks a host with a known MAC; white below marks one still
						// unresolved.
						scanTitleView.setTextColor(Color.YELLOW);


						if(debugEnabled){
							Log.e(logTag, "IP:"+hosts[0].ipAddress);
							Log.e(logTag, "MAC:"+hosts[0].hardwareAddress);
						}

					} else {
						/**
						 * 尚未抓到device的mac
						 */

						scanTitleView.setTextColor(Color.WHITE);

					}

					scanTitleView.setText(activity.getResources().getString(R.string.btn_discover) + " " + hosts[0].ipAddress + "...");
					deviceCountView.setText(Html.fromHtml(
							activity.getString(R.string.net_alive_total_device,// Formatted arguments
									activity.getOnlineHostCount(),  // online
									ActivityDiscovery.themeMode==1 ? activity.getResources().getColor(R.color.info_ip) : activity.getResources().getColor(R.color.info_ip_dark),
									activity.getHostCount(),  // total
									ActivityDiscovery.themeMode==1 ? activity.getResources().getColor(R.color.info_ip) : activity.getResources().getColor(R.color.info_ip_dark)
							)
					));

				}

				// The bar follows hostsDone, which subclasses advance; while hostCount is 0 the
				// bar is left untouched.
				if (hostCount > 0) {
					progressBar.setProgress(hostsDone);

					if(debugEnabled)
						Log.e(logTag, "hosts_done:"+hostsDone);
				}


			}
		}
	}

	
	@Override
	protected Void doInBackground(Void... args) {
		return runDiscovery(args);
	}

	@Override
	protected void onCancelled() {
		if(discoveryRef != null) {
			final ActivityDiscovery activity = discoveryRef.get();
			if (activity != null) {
				activity.setTitle(R.string.app_name);
				hideInfoContainer(activity);
			}
		}
		// Cleared even when the activity is gone, unlike in onScanFinished.
		running = false;
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Void ret) {
		onScanFinished(ret);
	}

	@Override
	protected void onPreExecute() {
		hostCount = this.endIp - this.startIp+1;
		running = true;
		
		if(debugEnabled)
			Log.e(logTag, "size:"+hostCount);
		
		if(discoveryRef != null) {
			final ActivityDiscovery activity = discoveryRef.get();
			if (activity != null) {
				showInfoContainer(activity);
				// showInfoContainer has just assigned progressBar, and this reset relies on that.
				progressBar.setProgress(0);
			}
		}
	}

	@Override
	protected void onProgressUpdate(HostBean... hosts) {
		updateProgress(hosts);
	}
}
