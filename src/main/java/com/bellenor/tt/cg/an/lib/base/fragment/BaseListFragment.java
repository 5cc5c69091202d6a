/*
 * Runs queued work only while fragment transactions can be committed: readyToCommitFragments is
 * true from onResume until onPause or onSaveInstanceState. Pending tasks wait for the next
 * onResume; delayed tasks are held while delaying is on, then run at once when ready or move to
 * the pending queue.
 */
package com.bellenor.tt.cg.an.lib.base.fragment;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseFragment for list screens: the same pending and delayed tasks on a SherlockListFragment.
 */
public class BaseListFragment extends SherlockListFragment {
	private final List<Runnable> pendingTasks = new ArrayList<Runnable>();
	
	private boolean readyToCommitFragments = false;
	
	private final List<Runnable> delayedTasks = new ArrayList<Runnable>();
	private boolean delayTasks = false;
	
	@Override
	public void onResume() {
		super.onResume();
		// Set before the pending tasks run, so any of them that checks isReadyToCommitFragments
		// sees true.
		readyToCommitFragments = true;
		
		for (Runnable r : pendingTasks) {
			r.run();
		}
		pendingTasks.clear();
	}
	
	@Override
	public void onPause() {
		readyToCommitFragments = false;
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Committing a fragment transaction after the state is saved throws, so readiness ends
		// here.
		readyToCommitFragments = false;
		super.onSaveInstanceState(outState);
	}
	
	public void addPendingTask(Runnable task) {
		pendingTasks.add(task);
	}
	
	public boolean isReadyToCommitFragments() {
		return readyToCommitFragments;
	}
	
	public void addDelayedTask(Runnable task) {
		if (!delayTasks) {
			task.run();
		} else {
			delayedTasks.add(task);
		}
	}
	
	public void setDelayTasks(boolean delayTasks) {
		// Only a real change acts, so turning delaying off twice runs the held tasks once.
		if (this.delayTasks != delayTasks) {
			this.delayTasks = delayTasks;
			if (!delayTasks) {					
				if (readyToCommitFragments) {
					for (Runnable task : delayedTasks) {
						task.run();
					}
				} else {
					for (Runnable task : delayedTasks) {
						addPendingTask(task);
					}
				}
				// Each held task has now been run or queued exactly once.
				delayedTasks.clear();
			}
		}
	}	
	
}
