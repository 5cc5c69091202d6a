package com.bellenor.tt.cg.an.lib.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.bellenor.tt.cg.an.lib.base.ApiBase.IApiParcelable;
import com.bellenor.tt.cg.an.lib.base.CommonClasses.IGlobalContext;

public class TaskInterfaces {

	public static interface ITaskContext extends IGlobalContext {
		ITaskExecutor getTaskExecutor();
		TaskCommon.TaskCache getTaskCache();
	}

	/**
	 * The work of a task. Tasks with the same class id run one after another on one thread.
	 */
	public static interface ITaskParam {
		int getTaskClassId();
		ITaskResult createResult(ITaskContext context, ITask task);
		ITaskResult createErrorResult();
	}

	public static interface ITaskResult {
		ITaskParam getParam();
		boolean isValidResult();
		boolean isCacheableResult();
		String generateErrMsg(Context context);
		String generateErrLog(Context context);
	}

	public static interface ITaskParamParcelable extends ITaskParam, IApiParcelable {
	}

	public static interface ITaskResultParcelable extends ITaskResult, IApiParcelable {
	}

	/**
	 * A running task as its param's work sees it.
	 */
	public static interface ITask {
		String getId();
		ITaskParam getParam();
		boolean isCanceled();
		int getSkipCount();
		void addSkipCount(int count);
		int getProgress();
		void onTaskProgress(int progress, String progressStr);
	}

	public static interface ITaskResultListener {
		void onTaskCompleted(String taskId, ITaskResult result, Bundle bundle);
	}

	public static interface ITaskProgressListener {
		void onTaskProgress(String taskId, ITaskParam param, Bundle bundle, int progress, String progressStr);
	}

	/**
	 * A task is known by its id together with its result listener. Listeners are called on the
	 * main thread.
	 */
	public static interface ITaskExecutor {
		void executeTask(String taskId, ITaskParam param, Bundle bundle, ITaskResultListener listener, ITaskProgressListener progressListener);
		boolean containsTask(String taskId, ITaskResultListener listener);
		ITask getTask(String taskId, ITaskResultListener listener);
		void cancelTask(String taskId, ITaskResultListener listener);
		void cancelTasksByResultHandler(ITaskResultListener listener);
		Handler getHandlerUi();
	}
}
