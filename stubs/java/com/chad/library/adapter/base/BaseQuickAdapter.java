// Stand-in for BaseRecyclerViewAdapterHelper (com.chad.library.adapter.base, v2 API), which no
// registry serves. Only the members this project calls, written from its callers.
package com.chad.library.adapter.base;

import android.animation.ObjectAnimator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter that inflates one item layout, binds each row through
 * {@link #convert(BaseViewHolder, Object)} and reports item clicks.
 *
 * <p>The adapter keeps the very list it is given (a null list becomes a new empty one), so a
 * caller may change that list in place and then call {@code notifyDataSetChanged()}.
 * {@link #getItemCount()} is the list's size unless a subclass overrides it; a row past the end
 * of the list is bound with a null item.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    /** Load animation: items grow from half size to full size as they come into view. */
    public static final int SCALEIN = 0x00000002;

    private static final long ANIMATION_DURATION_MS = 300;

    /** Called when a row is clicked. */
    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    private final int layoutResId;
    private final List<T> data;
    private OnItemClickListener onItemClickListener;
    private boolean animationEnabled;
    private int animationType = SCALEIN;
    private boolean firstOnly = true;
    private int lastAnimatedPosition = -1;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.data = data == null ? new ArrayList<T>() : data;
    }

    /** Fills one row's views from its item. */
    protected abstract void convert(K helper, T item);

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /** Turns on the load animation of the given type ({@link #SCALEIN}; any other value fades in). */
    public void openLoadAnimation(int animationType) {
        this.animationEnabled = true;
        this.animationType = animationType;
    }

    /** With true (the default) a row animates only the first time it appears. */
    public void isFirstOnly(boolean firstOnly) {
        this.firstOnly = firstOnly;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public K onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        // The project's adapters all bind through the plain BaseViewHolder.
        @SuppressWarnings("unchecked")
        final K holder = (K) new BaseViewHolder(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onItemClickListener != null) {
                    onItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull K holder, int position) {
        T item = position >= 0 && position < data.size() ? data.get(position) : null;
        convert(holder, item);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull K holder) {
        super.onViewAttachedToWindow(holder);
        if (!animationEnabled) {
            return;
        }
        int position = holder.getLayoutPosition();
        if (firstOnly && position <= lastAnimatedPosition) {
            return;
        }
        lastAnimatedPosition = Math.max(lastAnimatedPosition, position);
        View view = holder.itemView;
        if (animationType == SCALEIN) {
            ObjectAnimator.ofFloat(view, "scaleX", 0.5f, 1f).setDuration(ANIMATION_DURATION_MS).start();
            ObjectAnimator.ofFloat(view, "scaleY", 0.5f, 1f).setDuration(ANIMATION_DURATION_MS).start();
        } else {
            ObjectAnimator.ofFloat(view, "alpha", 0f, 1f).setDuration(ANIMATION_DURATION_MS).start();
        }
    }
}
