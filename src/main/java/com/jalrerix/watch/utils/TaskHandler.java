/*
 * Api.getCategory passes its ArrayList of Ch as result, so callers cast it.
 */
package com.jalrerix.watch.utils;

/**
 * Receives the result of a background task on the main thread: onSuccess or onFailure, then
 * onFinish either way.
 */
public interface TaskHandler {

	void onSuccess(Object result);

	void onFailure();

	void onFinish();
}
