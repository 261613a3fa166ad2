/*
 * Interface for a request's callbacks: start, JSON text on success, error message on failure.
 */
package com.torsavel.alysjlib.data;

public interface AlysjCallback {
    void onSucceed(String json);

    void onFailed(String error);

    void onStart();

}
