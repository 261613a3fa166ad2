// Stand-in for MZBannerView (com.zhouwei.mzbanner), which no registry serves. Only the members
// this project calls, written from its callers.
package com.zhouwei.mzbanner.holder;

import android.content.Context;
import android.view.View;

/** Makes and fills the view of one banner page. */
public interface MZViewHolder<T> {
    /** Makes the page's view; called once per page, before onBind. */
    View createView(Context context);

    /** Shows the page's item in the view made by createView. */
    void onBind(Context context, int position, T data);
}
