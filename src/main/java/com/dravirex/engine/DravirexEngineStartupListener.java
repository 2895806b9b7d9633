/*
 * Callback interface with one method, importComplete, taking no arguments and returning nothing.
 */
package com.dravirex.engine;

public interface DravirexEngineStartupListener {

	void importComplete();
}
