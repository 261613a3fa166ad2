// Stand-in for MZBannerView (com.zhouwei.mzbanner), which no registry serves. Only the members
// this project calls, written from its callers.
package com.zhouwei.mzbanner.holder;

/** Supplies a new holder for each banner page. */
public interface MZHolderCreator<VH extends MZViewHolder> {
    VH createViewHolder();
}
