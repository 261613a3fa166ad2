// Stand-in for XPopup (com.lxj.xpopup), which no registry serves. Only the members this project
// calls, written from its callers.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

/** Builds popups over the current screen. */
public final class XPopup {
    private XPopup() {
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /** A loading popup: a spinning progress indicator, shown with show(), hidden with dismiss(). */
        public BasePopupView asLoading() {
            return BasePopupView.loading(context);
        }
    }
}
