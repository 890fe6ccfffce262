// Stand-in for droidparts' AsyncTaskResultListener, not the real library.
package org.droidparts.concurrent.task;

public interface AsyncTaskResultListener<Result> {

	void onAsyncTaskSuccess(Result result);

	void onAsyncTaskFailure(Exception e);
}
