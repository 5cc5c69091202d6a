/*
 * Keeps a map from composite ids to tasks and routes the executor's callbacks back to the activity
 * or to the possibly nested fragment that owns each task. An id is the owner tag, a newline, then
 * the caller's task id. executeTask stores a placeholder, starts the work from a delayed runnable
 * and then swaps in the executor's task; the cancel methods remove the map entry before cancelling
 * at the executor. A completion is delivered only while the map still holds the same task object,
 * so results of cancelled or replaced tasks are dropped.
 */
package com.bellenor.tt.cg.an.lib.task;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.bellenor.tt.cg.an.lib.base.CommonClasses.IGlobalContextGetter;
import com.bellenor.tt.cg.an.lib.base.fragment.BaseRetainFragment;
import com.bellenor.tt.cg.an.lib.task.TaskCommon.TaskSimple;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskExecutor;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * The retained fragment through which screens run tasks. A task belongs to the fragment with
 * the given tag (nested tags are "parent|||child"; null means the activity), which gets the
 * result, and the progress if it listens for it, while resumed; a result that arrives while the
 * screen is paused or being re-created waits for the next onResume.
 */
public class TaskFragment extends BaseRetainFragment implements ITaskResultListener, ITaskProgressListener {
	public static interface ITaskFragmentActivity {
		TaskFragment getTaskFragment();
	}

	private static final String FRAGMENT_TAG = TaskFragment.class.getName();
	private static final String NESTED_TAG_SEPARATOR = "|||";
	/**
	 * Tags must not contain a newline, because getFragmentTag cuts the id at the first one and
	 * would move the rest of such a tag into the task id.
	 */
	private static final String ID_SEPARATOR = "\n";

	private ITaskExecutor executor;
	/**
	 * Holds a TaskSimple placeholder from executeTask until the delayed start runs, then the
	 * executor's own task for that id.
	 */
	private final HashMap<String, ITask> tasks = new HashMap<String, ITask>();
	private boolean pauseNewTasks = false;

	public static TaskFragment getInstance(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		TaskFragment ret = (TaskFragment)fm.findFragmentByTag(FRAGMENT_TAG);
		if (ret == null) {
			ret = new TaskFragment();
			fm.beginTransaction().add(ret, FRAGMENT_TAG).commit();
		}
		// Runs on every call, also for an instance found by tag, so the executor always comes from
		// the application's global context; the application must implement IGlobalContextGetter
		// returning an ITaskContext, or these casts throw ClassCastException.
		ret.executor = ((ITaskContext)((IGlobalContextGetter)activity.getApplication()).getGct()).getTaskExecutor();
		return ret;
	}

	@Override
	public void onDestroy() {
		executor.cancelTasksByResultHandler(this);
		tasks.clear();
		super.onDestroy();
	}

	private static String createId(String taskId, String fragmentTag) {
		// createId("load", "a|||b") gives "a|||b\nload"; createId("load", null) gives "\nload",
		// whose empty tag makes findTarget return the activity.
		return (fragmentTag == null ? "" : fragmentTag) + ID_SEPARATOR + taskId;
	}

	public void executeTask(String taskId, final ITaskParam param, final Bundle bundle, String fragmentTag) {
		final String id = createId(taskId, fragmentTag);
		// Cancels any task already under this id, so the new one replaces it instead of running
		// beside it.
		cancelTask(taskId, fragmentTag);
		final ITask pending = new TaskSimple(param, id);
		tasks.put(id, pending);
		addDelayedTask(new Runnable() { @Override public void run() {
			// Starts only if the placeholder is still the entry, so a task cancelled or
			// re-executed before the delayed run never reaches the executor.
			if (tasks.get(id) == pending) {
				executor.executeTask(id, param, bundle, TaskFragment.this, TaskFragment.this);
				tasks.put(id, executor.getTask(id, TaskFragment.this));
			}
		}});
	}

	public boolean containsTask(String taskId, String fragmentTag) {
		return tasks.containsKey(createId(taskId, fragmentTag));
	}

	public ITask getTask(String taskId, String fragmentTag) {
		return tasks.get(createId(taskId, fragmentTag));
	}

	public void cancelTask(String taskId, String fragmentTag) {
		String id = createId(taskId, fragmentTag);
		if (tasks.remove(id) != null) executor.cancelTask(id, this);
	}

	/**
	 * Also cancels the tasks of fragments nested in that one.
	 */
	public void cancelTasksByFragmentId(String fragmentTag) {
		// Iterates over a copy of the keys because entries are removed inside the loop.
		for (String id : tasks.keySet().toArray(new String[0])) {
			// Matches any level of nesting: for the id "a|||b\nx", both "a" and "b" match.
			// Pattern.quote is needed because '|' is regex alternation.
			if (Arrays.asList(getFragmentTag(id).split(Pattern.quote(NESTED_TAG_SEPARATOR))).contains(fragmentTag)) {
				tasks.remove(id);
				executor.cancelTask(id, this);
			}
		}
	}

	public void addSkipCount(String taskId, String fragmentTag, int count) {
		ITask task = getTask(taskId, fragmentTag);
		if (task != null) task.addSkipCount(count);
	}

	/**
	 * While set, new tasks wait and start when it is cleared.
	 */
	public void setPauseNewTasks(boolean pauseNewTasks) {
		this.pauseNewTasks = pauseNewTasks;
		setDelayTasks(pauseNewTasks);
	}

	public boolean isPauseNewTasks() {
		return pauseNewTasks;
	}

	@Override
	public void onTaskCompleted(final String id, final ITaskResult result, final Bundle bundle) {
		final ITask task = tasks.get(id);
		Runnable deliver = new Runnable() { @Override public void run() {
			// The task is looked up when the callback arrives, so a result waiting for onResume is
			// dropped if the id was cancelled or re-executed meanwhile.
			if (task == null || tasks.get(id) != task) return;
			tasks.remove(id);
			Object target = findTarget(id);
			if (target instanceof ITaskResultListener)
				((ITaskResultListener)target).onTaskCompleted(id.substring(id.indexOf(ID_SEPARATOR) + 1), result, bundle);
		}};
		// While fragments cannot be committed, delivery is queued rather than dropped.
		if (isReadyToCommitFragments()) deliver.run();
		else addPendingTask(deliver);
	}

	@Override
	public void onTaskProgress(String id, ITaskParam param, Bundle bundle, int progress, String progressStr) {
		// Progress is not queued: updates arriving while the screen is paused are lost.
		if (!isReadyToCommitFragments()) return;
		Object target = findTarget(id);
		if (target instanceof ITaskProgressListener)
			((ITaskProgressListener)target).onTaskProgress(id.substring(id.indexOf(ID_SEPARATOR) + 1), param, bundle, progress, progressStr);
	}

	private static String getFragmentTag(String id) {
		return id.substring(0, id.indexOf(ID_SEPARATOR));
	}

	private Object findTarget(String id) {
		String fragmentTag = getFragmentTag(id);
		// An empty tag means the task belongs to the activity.
		if (fragmentTag.length() == 0) return getActivity();
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment ret = null;
		// For "a|||b", "a" is looked up in the activity's manager and "b" in a's child manager.
		for (String tag : fragmentTag.split(Pattern.quote(NESTED_TAG_SEPARATOR))) {
			ret = fm.findFragmentByTag(tag);
			// A missing or detached owner yields null, and neither callback then forwards
			// anything.
			if (ret == null || !ret.isAdded()) return null;
			fm = ret.getChildFragmentManager();
		}
		return ret;
	}
}
