/*
 * Callback interface with one method that takes no arguments and returns nothing.
 */
package com.dravirex.engine.utils;

public interface DravirexEngineRefreshResultTableList {

	void refreshResultTableListWhenAsyncTaskFinished();
}
