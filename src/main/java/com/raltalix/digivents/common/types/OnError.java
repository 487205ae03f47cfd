/*
 * Receives the exception that ended a failed asynchronous call.
 */
package com.raltalix.digivents.common.types;

public interface OnError {
    void error(Exception error);
}
