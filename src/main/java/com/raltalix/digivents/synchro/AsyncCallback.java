/*
 * Result callback: done gets the value, error gets the exception that stopped the work.
 */
package com.raltalix.digivents.synchro;

public interface AsyncCallback<T> {
    void done(T result);

    void error(Exception e);
}
