/*
 * Callback for a query, told its result on completion or the exception on failure.
 */
package com.raltalix.digivents.ui.components;

import com.raltalix.digivents.domain.models.DigiventsQueryResult;

public interface DigiventsQueryCallback {
    void onComplete(DigiventsQueryResult result);

    void onError(Exception ex);
}
