/*
 * Shared pieces of the task system. TaskParam checks the context's TaskCache before computing a
 * result and stores any result that allows caching. BatchTaskParam runs several params in one task
 * and gathers their results into a BatchTaskResult. TaskCache is a size-bounded map kept in
 * least-recently-used order. TaskSimple keeps the cancel flag, progress and skip count that the
 * executor's worker thread and the UI thread both touch.
 */
package com.bellenor.tt.cg.an.lib.task;

import android.content.Context;

import com.bellenor.tt.cg.an.lib.base.ApiBase.ApiParcelable;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskParamParcelable;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TaskCommon {

	/**
	 * A param whose cacheable results are kept in the context's TaskCache, keyed by the
	 * param's equals and hashCode.
	 */
	public static abstract class TaskParam extends ApiParcelable implements ITaskParamParcelable {
		public abstract ITaskResult createResultUncached(ITaskContext context, ITask task);

		@Override
		public ITaskResult createResult(ITaskContext context, ITask task) {
			// The cache is looked up by this param, so its equals and hashCode decide which params
			// share a result.
			TaskCache cache = context.getTaskCache();
			ITaskResult ret = cache.get(this);
			// A null from the cache means a miss; a null from createResultUncached is returned as
			// it is and is never cached.
			if (ret == null) {
				ret = createResultUncached(context, task);
				// Results that are not cacheable are computed again on every call.
				if (ret != null && ret.isCacheableResult()) cache.put(this, ret);
			}
			return ret;
		}
	}

	/**
	 * Runs its params one after another in one task, on the thread of the first param's class.
	 */
	public static class BatchTaskParam implements ITaskParam {
		private final ImmutableList<ITaskParam> params;

		public BatchTaskParam(ImmutableList<? extends ITaskParam> params) {
			// getTaskClassId reads index 0, so the batch needs at least one param.
			this.params = ImmutableList.copyOf(params);
		}

		public ImmutableList<ITaskParam> getParams() { return params; }

		@Override
		public int getTaskClassId() { return params.get(0).getTaskClassId(); }

		@Override
		public BatchTaskResult createResult(ITaskContext context, ITask task) {
			ImmutableList.Builder<ITaskResult> b = ImmutableList.builder();
			for (ITaskParam p : params) {
				ITaskResult r = p.createResult(context, task);
				// Cancellation is checked after each param, so the remaining params are skipped
				// and the partly built list is discarded.
				if (task.isCanceled()) return null;
				// Guava's builder rejects null, so a null result is replaced by that param's error
				// result; this keeps one result per param, in the same order.
				b.add(r != null ? r : p.createErrorResult());
			}
			return new BatchTaskResult(this, b.build());
		}

		@Override
		public BatchTaskResult createErrorResult() {
			// One error result per param, in the same order as the params.
			ImmutableList.Builder<ITaskResult> b = ImmutableList.builder();
			for (ITaskParam p : params) b.add(p.createErrorResult());
			return new BatchTaskResult(this, b.build());
		}
	}

	/**
	 * Valid only when every result is; errors are those of the first invalid result.
	 */
	public static class BatchTaskResult implements ITaskResult {
		private final BatchTaskParam param;
		private final ImmutableList<ITaskResult> results;

		public BatchTaskResult(BatchTaskParam param, ImmutableList<ITaskResult> results) {
			this.param = param;
			this.results = results;
		}

		public ImmutableList<ITaskResult> getResults() { return results; }

		@Override public BatchTaskParam getParam() { return param; }
		@Override public boolean isValidResult() { return getFirstInvalid() == null; }
		/**
		 * Never cached, so TaskParam.createResult would not store a batch result.
		 */
		@Override public boolean isCacheableResult() { return false; }

		@Override
		public String generateErrMsg(Context context) {
			ITaskResult r = getFirstInvalid();
			// An empty string when every result is valid; generateErrLog returns null in that
			// case.
			return r == null ? "" : r.generateErrMsg(context);
		}

		@Override
		public String generateErrLog(Context context) {
			ITaskResult r = getFirstInvalid();
			return r == null ? null : r.generateErrLog(context);
		}

		private ITaskResult getFirstInvalid() {
			for (ITaskResult r : results)
				if (!r.isValidResult()) return r;
			return null;
		}
	}

	/**
	 * Results of the last MAX_SIZE params used, shared by all tasks; thread safe under getLock().
	 */
	public static class TaskCache {
		private static final int MAX_SIZE = 20;

		/**
		 * The third argument, true, turns on access order, so get moves an entry to the end and
		 * removeEldestEntry drops the least recently used one. For example, the 21st put evicts
		 * the entry left untouched the longest. Because get changes this order, reads also take
		 * the lock.
		 */
		private final LinkedHashMap<ITaskParam, ITaskResult> map = new LinkedHashMap<ITaskParam, ITaskResult>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;
			@Override protected boolean removeEldestEntry(Map.Entry<ITaskParam, ITaskResult> eldest) { return size() > MAX_SIZE; }
		};

		/**
		 * Callers that combine several operations can synchronize on this same map.
		 */
		public Object getLock() { return map; }

		public ITaskResult get(ITaskParam param) { synchronized (map) { return map.get(param); } }
		public void put(ITaskParam param, ITaskResult result) { synchronized (map) { map.put(param, result); } }
		public void remove(ITaskParam param) { synchronized (map) { map.remove(param); } }

		/**
		 * A snapshot, so entries may be removed while iterating it.
		 */
		public Set<Map.Entry<ITaskParam, ITaskResult>> generateAll() { synchronized (map) { return ImmutableMap.copyOf(map).entrySet(); } }
	}

	/**
	 * A task run directly on the caller's thread, and the base of the executor's tasks.
	 */
	public static class TaskSimple implements ITask {
		private final ITaskParam param;
		private final String id;
		/**
		 * volatile because cancel is called from the UI thread while the worker thread polls
		 * isCanceled.
		 */
		private volatile boolean canceled = false;
		private volatile int skipCount = 0;
		private volatile int progress = 0;

		public TaskSimple(ITaskParam param, String id) {
			this.param = param;
			this.id = id;
		}

		@Override public String getId() { return id; }
		@Override public ITaskParam getParam() { return param; }
		@Override public boolean isCanceled() { return canceled; }
		public void cancel() { canceled = true; }
		@Override public int getSkipCount() { return skipCount; }
		/**
		 * synchronized because += on a volatile field is not atomic; getSkipCount reads without
		 * the lock.
		 */
		@Override public synchronized void addSkipCount(int count) { skipCount += count; }
		@Override public int getProgress() { return progress; }
		/**
		 * Only records the value; TaskExecutor.Task extends this to forward progress to the UI.
		 */
		@Override public void onTaskProgress(int progress, String progressStr) { this.progress = progress; }
	}
}
