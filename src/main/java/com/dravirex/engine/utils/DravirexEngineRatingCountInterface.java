/*
 * Callback pair: one method receives a total vote count, and the other reports failure.
 */
package com.dravirex.engine.utils;

public interface DravirexEngineRatingCountInterface {

	void ratingCountFetchedFromRemote(int totalVotes);

	void ratingCountFetchFailedFromRemote();
}
