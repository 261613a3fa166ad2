/*
 * Declares the same three callbacks: start, JSON text on success, error message on failure.
 */
package com.torsavel.alysjlib.data;

public interface AlysjCallback2 {
    void onSucceed(String json);

    void onFailed(String error);

    void onStart();

}
