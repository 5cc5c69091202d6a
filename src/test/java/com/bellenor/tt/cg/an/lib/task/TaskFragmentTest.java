/*
 * Checks that a task's result reaches the activity that exists when the task finishes, not the one
 * that started it. Param serves as both the task parameter and its result. Its createResult blocks
 * on a latch, so the test can recreate the activity before letting the task finish. The test then
 * idles the main looper until the new instance's onTaskCompleted has stored the result.
 */
package com.bellenor.tt.cg.an.lib.task;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITask;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskContext;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskParam;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResult;
import com.bellenor.tt.cg.an.lib.task.TaskInterfaces.ITaskResultListener;
import com.bellenor.tt.transit.android.common.TestEzrApplication;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestEzrApplication.class)
public class TaskFragmentTest {
	/**
	 * Keeps only the result of the task with id "t", the id the test starts it under; completions
	 * of other tasks leave result untouched.
	 */
	public static class TestActivity extends SherlockFragmentActivity implements TaskFragment.ITaskFragmentActivity, ITaskResultListener {
		ITaskResult result;
		@Override public TaskFragment getTaskFragment() { return TaskFragment.getInstance(this); }
		@Override public void onTaskCompleted(String taskId, ITaskResult result, Bundle bundle) { if (taskId.equals("t")) this.result = result; }
	}

	static class Param implements ITaskParam, ITaskResult {
		/**
		 * A count of 1 means the single countDown in the test releases createResult.
		 */
		final CountDownLatch go = new CountDownLatch(1);
		@Override public int getTaskClassId() { return 99; }
		@Override public ITaskResult createResult(ITaskContext context, ITask task) {
			// An interrupt ends the wait early, but the same object is returned either way, which
			// is what lets the test compare with assertSame.
			try { go.await(); } catch (InterruptedException e) { }
			return this;
		}
		@Override public ITaskResult createErrorResult() { return null; }
		@Override public ITaskParam getParam() { return this; }
		@Override public boolean isValidResult() { return true; }
		@Override public boolean isCacheableResult() { return false; }
		@Override public String generateErrMsg(Context context) { return null; }
		@Override public String generateErrLog(Context context) { return null; }
	}

	@Test
	public void resultReachesRecreatedActivity() throws InterruptedException {
		ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
		Param param = new Param();
		controller.get().getTaskFragment().executeTask("t", param, null, null);
		// The activity is recreated while createResult still waits on the latch, so completion can
		// only come after it. From here on, controller.get() returns the new instance.
		controller.recreate();
		param.go.countDown();
		// Polls up to 500 rounds of 10 ms. Each round idles the main looper, because under
		// Robolectric work queued on the main thread runs only when the test idles it.
		for (int i = 0; i < 500 && controller.get().result == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(param, controller.get().result);
	}
}
