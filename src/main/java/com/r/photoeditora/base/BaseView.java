/*
 * Contract for showing short messages and a loading indicator, with an optional custom message,
 * and for cancelling that indicator.
 */
package com.r.photoeditora.base;

public interface BaseView {
    void showMessage(CharSequence message);
    void showLoading();
    void showLoading(CharSequence msg);
    void cancelLoading();
}
