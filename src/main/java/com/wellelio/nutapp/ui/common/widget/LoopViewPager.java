/*
 * A ViewPager whose pages wrap around: after the last page comes the first again. The adapter
 * given to setAdapter is wrapped with one extra page at each end (a copy of the last page before
 * the first, and of the first after the last); when the pager settles on such a copy it jumps
 * silently to the real page. getAdapter, getCurrentItem and the page change listeners all speak in
 * real positions. With boundary caching, the pages at both ends are kept instead of being
 * destroyed and rebuilt on each jump.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class LoopViewPager extends ViewPager {
    public LoopPagerAdapterWrapper adapterWrapper;
    public boolean boundaryCaching;

    public LoopViewPager(Context context) {
        this(context, null);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registered through super so this internal listener gets inner positions unwrapped,
        // unlike listeners added through the override below.
        super.addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state != SCROLL_STATE_IDLE || adapterWrapper == null) {
                    return;
                }
                // LoopViewPager.super is needed to read the inner position, because the overridden
                // getCurrentItem returns real positions.
                int position = LoopViewPager.super.getCurrentItem();
                // A round trip from inner to real and back maps each copy page onto its real twin.
                // With 3 real pages, inner 4 becomes real 0 and then inner 1; inner 0 becomes real
                // 2 and then inner 3. Real pages map back to themselves, so no jump is made for
                // them.
                int innerPosition = adapterWrapper.toInnerPosition(adapterWrapper.toRealPosition(position));
                if (innerPosition != position) {
                    // setCurrentItem is not overridden here, so this index is an inner position.
                    // Passing false jumps without animation.
                    setCurrentItem(innerPosition, false);
                }
            }
        });
    }

    public void setBoundaryCaching(boolean boundaryCaching) {
        // The flag is kept for wrappers built later and is also pushed into the current wrapper.
        this.boundaryCaching = boundaryCaching;
        if (adapterWrapper != null) {
            adapterWrapper.boundaryCaching = boundaryCaching;
        }
    }

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter) {
        // Each call builds a fresh wrapper, so the previous wrapper and its cached boundary pages
        // are dropped with it.
        adapterWrapper = adapter == null ? null : new LoopPagerAdapterWrapper(adapter, boundaryCaching);
        super.setAdapter(adapterWrapper);
        if (adapterWrapper != null) {
            // Starts on real page 0, which is inner 1 when looping and inner 0 otherwise.
            setCurrentItem(adapterWrapper.toInnerPosition(0), false);
        }
    }

    @Nullable
    @Override
    public PagerAdapter getAdapter() {
        // Callers see the unwrapped adapter, so a CirclePageIndicator bound to this pager counts
        // real pages.
        return adapterWrapper != null ? adapterWrapper.realAdapter : null;
    }

    @Override
    public int getCurrentItem() {
        // Returns 0 when no adapter is set.
        return adapterWrapper != null ? adapterWrapper.toRealPosition(super.getCurrentItem()) : 0;
    }

    @Override
    public void addOnPageChangeListener(@NonNull final OnPageChangeListener listener) {
        // Each listener is wrapped, so it receives real positions.
        super.addOnPageChangeListener(new RealPositionListener(listener));
    }

    @Override
    public void removeOnPageChangeListener(@NonNull OnPageChangeListener listener) {
        super.removeOnPageChangeListener(new RealPositionListener(listener));
    }

    /**
     * Hands page events on with real positions. Equal when they wrap the same listener, so the
     * wrapper can be removed again.
     */
    public class RealPositionListener implements OnPageChangeListener {
        public final OnPageChangeListener listener;

        public RealPositionListener(OnPageChangeListener listener) {
            this.listener = listener;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // The null check covers events after setAdapter(null); positions then pass through
            // unchanged.
            int realPosition = adapterWrapper != null ? adapterWrapper.toRealPosition(position) : position;
            listener.onPageScrolled(realPosition, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            listener.onPageSelected(adapterWrapper != null ? adapterWrapper.toRealPosition(position) : position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            listener.onPageScrollStateChanged(state);
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses the identity of the wrapped listener, and hashCode follows the same
            // listener, so both stay consistent.
            return o instanceof RealPositionListener && ((RealPositionListener) o).listener == listener;
        }

        @Override
        public int hashCode() {
            return listener.hashCode();
        }
    }

    /**
     * Maps between inner positions (the pager's, including the two copy pages) and real positions
     * (the wrapped adapter's).
     */
    public static class LoopPagerAdapterWrapper extends PagerAdapter {
        public final PagerAdapter realAdapter;
        /**
         * Holds pages withheld from destruction, keyed by inner position.
         */
        public final SparseArray<Object> boundaryPages = new SparseArray<>();
        public boolean boundaryCaching;
        private ViewGroup boundaryContainer;

        public LoopPagerAdapterWrapper(PagerAdapter realAdapter, boolean boundaryCaching) {
            this.realAdapter = realAdapter;
            this.boundaryCaching = boundaryCaching;
            // Changes in the real adapter are forwarded, so the pager re-reads the counts and the
            // boundary cache is flushed.
            realAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        public boolean isLooping() {
            // Looping starts at 2 pages; with 0 or 1 page, no copies are added and positions pass
            // through unchanged.
            return realAdapter.getCount() > 1;
        }

        /**
         * With 3 real pages, inner positions 0..4 map to 2, 0, 1, 2, 0.
         */
        public int toRealPosition(int innerPosition) {
            int realCount = realAdapter.getCount();
            if (!isLooping()) {
                return realCount == 0 ? 0 : innerPosition;
            }
            // Java's % keeps the sign of the dividend, so inner 0 gives (−1) % 3 = −1, which the
            // next line corrects to 2.
            int position = (innerPosition - 1) % realCount;
            return position < 0 ? position + realCount : position;
        }

        public int toInnerPosition(int realPosition) {
            return isLooping() ? realPosition + 1 : realPosition;
        }

        public boolean isBoundary(int innerPosition) {
            // The boundaries are the first real page (inner 1) and the last (inner realCount);
            // with 3 pages these are inner 1 and 3.
            return isLooping() && (innerPosition == 1 || innerPosition == realAdapter.getCount());
        }

        @Override
        public int getCount() {
            int realCount = realAdapter.getCount();
            return isLooping() ? realCount + 2 : realCount;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // A cached page is handed back as is and removed from the cache, so
            // notifyDataSetChanged cannot destroy it later while it is on screen.
            if (boundaryCaching && boundaryPages.get(position) != null) {
                Object page = boundaryPages.get(position);
                boundaryPages.remove(position);
                return page;
            }
            // Otherwise the real adapter builds the page for the real position, so a copy page is
            // a separate instance from its real twin.
            return realAdapter.instantiateItem(container, toRealPosition(position));
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            if (boundaryCaching && isBoundary(position)) {
                // The container is remembered because notifyDataSetChanged destroys cached pages
                // outside any destroyItem call. It is set whenever a page is cached, so it is
                // non-null while the cache holds pages.
                boundaryContainer = container;
                boundaryPages.put(position, object);
            } else {
                realAdapter.destroyItem(container, toRealPosition(position), object);
            }
        }

        @Override
        public void startUpdate(@NonNull ViewGroup container) {
            realAdapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(@NonNull ViewGroup container) {
            realAdapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(@NonNull android.view.View view, @NonNull Object object) {
            return realAdapter.isViewFromObject(view, object);
        }

        @Override
        public void notifyDataSetChanged() {
            // On every data change, cached pages are destroyed through the real adapter before the
            // pager rebuilds, since their contents may no longer match the data.
            for (int i = 0; i < boundaryPages.size(); i++) {
                realAdapter.destroyItem(boundaryContainer, toRealPosition(boundaryPages.keyAt(i)), boundaryPages.valueAt(i));
            }
            boundaryPages.clear();
            super.notifyDataSetChanged();
        }
    }
}
