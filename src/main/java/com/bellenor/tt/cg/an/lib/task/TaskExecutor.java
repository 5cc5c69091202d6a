/*
 * Runs task params on one single-thread executor per task class id and hands results to listeners
 * on the main looper. The tasks list records pending and running tasks; each is identified by its
 * id together with the identity of its listener. The tasks monitor guards the list and the
 * executor map. A worker computes the result and posts delivery to the UI thread. There the
 * canceled flag is checked under the same lock that cancelTask holds, so a canceled task never
 * reaches its listener.
 */
package com.bellenor.tt.cg.an.lib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.bellenor.tt.cg.an.lib.task.TaskCommon.TaskSimple;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskExecutor;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskProgressListener;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each param's work on a background thread of its task class id (one thread per id, so
 * tasks of one class run in order) and hands the result to the listener on the main thread.
 * A new task with the id and listener of a running one replaces it.
 */
public class TaskExecutor implements ITaskExecutor {
	private static final String TAG = TaskExecutor.class.getSimpleName();

	private final ITaskContext context;
	/**
	 * Bound to the main looper whatever thread builds the executor, so listeners always run there.
	 */
	private final Handler handlerUi = new Handler(Looper.getMainLooper());
	/**
	 * SparseArray is not thread-safe, so it is touched only inside synchronized (tasks).
	 */
	private final SparseArray<ExecutorService> threads = new SparseArray<ExecutorService>();
	private final ArrayList<Task> tasks = new ArrayList<Task>();

	public TaskExecutor(ITaskContext context) {
		this.context = context;
	}

	@Override
	public Handler getHandlerUi() { return handlerUi; }

	@Override
	public void executeTask(String taskId, ITaskParam param, Bundle bundle, ITaskResultListener listener, ITaskProgressListener progressListener) {
		Task task = new Task(taskId, param, bundle, listener, progressListener);
		ExecutorService thread;
		synchronized (tasks) {
			// Canceling and adding under one lock makes the replacement atomic, so two tasks with
			// the same id and listener are never both listed.
			cancelTask(taskId, listener);
			tasks.add(task);
			thread = threads.get(param.getTaskClassId());
			if (thread == null) {
				// A single thread runs tasks of one class id one at a time, in submission order,
				// while different class ids run in parallel.
				thread = Executors.newSingleThreadExecutor();
				threads.put(param.getTaskClassId(), thread);
			}
		}
		// Submitted outside the lock; if the task is canceled before it starts, run returns at
		// once.
		thread.execute(task);
	}

	@Override
	public ITask getTask(String taskId, ITaskResultListener listener) {
		synchronized (tasks) {
			for (Task t : tasks)
				if (t.listener == listener && t.getId().equals(taskId)) return t;
			return null;
		}
	}

	@Override
	public boolean containsTask(String taskId, ITaskResultListener listener) {
		return getTask(taskId, listener) != null;
	}

	@Override
	public void cancelTask(String taskId, ITaskResultListener listener) {
		synchronized (tasks) {
			// Java monitors are reentrant, so getTask can take the tasks lock again here.
			Task t = (Task)getTask(taskId, listener);
			if (t != null) {
				// Only sets the flag; work already running stops early only where the param polls
				// isCanceled.
				t.cancel();
				tasks.remove(t);
			}
		}
	}

	@Override
	public void cancelTasksByResultHandler(ITaskResultListener listener) {
		synchronized (tasks) {
			// Walks backwards so remove(i) does not shift entries not yet visited.
			for (int i = tasks.size() - 1; i >= 0; i--) {
				if (tasks.get(i).listener == listener) {
					tasks.get(i).cancel();
					tasks.remove(i);
				}
			}
		}
	}

	private class Task extends TaskSimple implements Runnable {
		private final Bundle bundle;
		private final ITaskResultListener listener;
		private final ITaskProgressListener progressListener;

		public Task(String taskId, ITaskParam param, Bundle bundle, ITaskResultListener listener, ITaskProgressListener progressListener) {
			super(param, taskId);
			this.bundle = bundle;
			this.listener = listener;
			this.progressListener = progressListener;
		}

		@Override
		public void run() {
			if (isCanceled()) return;
			ITaskResult result;
			try {
				result = getParam().createResult(context, this);
				// A null result after cancellation stays null; the canceled check on the UI thread
				// drops it.
				if (result == null && !isCanceled()) result = getParam().createErrorResult();
			} catch (Throwable ex) {
				Log.e(TAG, "Task " + getId() + " failed", ex);
				result = getParam().createErrorResult();
			}
			final ITaskResult res = result;
			handlerUi.post(new Runnable() { @Override public void run() {
				synchronized (tasks) {
					// Checked under the lock that cancelTask takes, so a task removed by
					// cancellation cannot deliver its result.
					if (isCanceled()) return;
					// Removed before the listener runs, so containsTask is already false there and
					// a new task with this id can be started at once.
					tasks.remove(Task.this);
				}
				// Called outside the lock, so the listener may call back into the executor.
				listener.onTaskCompleted(getId(), res, bundle);
			}});
		}

		@Override
		public void onTaskProgress(final int progress, final String progressStr) {
			super.onTaskProgress(progress, progressStr);
			if (progressListener != null) {
				handlerUi.post(new Runnable() { @Override public void run() {
					// Progress posted before a cancel is dropped if it runs after the cancel.
					if (!isCanceled()) progressListener.onTaskProgress(getId(), getParam(), bundle, progress, progressStr);
				}});
			}
		}
	}
}
