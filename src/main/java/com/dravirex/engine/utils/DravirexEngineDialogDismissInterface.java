/*
 * Callback interface with one method that receives a boolean success flag.
 */
package com.dravirex.engine.utils;

public interface DravirexEngineDialogDismissInterface {

	void dismissDialogWhenAsyncTaskFinished(boolean success);
}
