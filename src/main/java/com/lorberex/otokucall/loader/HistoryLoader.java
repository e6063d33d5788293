/*
 * Runs CallLogUtil.getCallLogs in the background for one direction, yielding the call log as
 * groups of consecutive entries from the same caller.
 */
package com.lorberex.otokucall.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.lorberex.otokucall.utility.CallLogUtil;

import java.util.ArrayList;

public class HistoryLoader extends AsyncTaskLoader<ArrayList<ArrayList<CallLogUtil.CallLogData>>> {
	private final CallLogUtil.CallLogDirection direction;

	public HistoryLoader(final Context context, final CallLogUtil.CallLogDirection direction) {
		super(context);
		this.direction = direction;
	}

	@Override
	public ArrayList<ArrayList<CallLogUtil.CallLogData>> loadInBackground() {
		return CallLogUtil.getCallLogs(this.getContext(), this.direction);
	}

	@Override
	protected void onStartLoading() {
		super.onStartLoading();
		// Reloads on start only after a content change was reported; takeContentChanged resets
		// that flag.
		if (this.takeContentChanged())
			this.forceLoad();
	}
}
