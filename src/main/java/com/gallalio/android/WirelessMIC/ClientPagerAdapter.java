/*
 * Supplies view-pager pages from the activity's pageViews list, with page titles taken from a
 * separate list given at construction.
 */
package com.gallalio.android.WirelessMIC;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

final class ClientPagerAdapter extends PagerAdapter {
    final ClientListActivity activity;
    /**
     * Indexed in step with pageViews, so it needs at least as many entries as there are pages.
     */
    final List titles;

    ClientPagerAdapter(ClientListActivity clientListActivity, List list) {
        this.activity = clientListActivity;
        this.titles = list;
    }

    @Override
    public final void destroyItem(ViewGroup viewGroup, int i, Object object) {
        viewGroup.removeView((View) this.activity.pageViews.get(i));
    }

    @Override
    public final int getCount() {
        return this.activity.pageViews.size();
    }

    @Override
    public final int getItemPosition(Object object) {
        // Uses the inherited default, which reports every page as unchanged, so changes to
        // pageViews do not move existing pages.
        return super.getItemPosition(object);
    }

    @Override
    public final CharSequence getPageTitle(int i) {
        return (CharSequence) this.titles.get(i);
    }

    @Override
    public final Object instantiateItem(ViewGroup viewGroup, int i) {
        // The view itself is returned as the page key, which isViewFromObject then matches by
        // identity.
        viewGroup.addView((View) this.activity.pageViews.get(i));
        return this.activity.pageViews.get(i);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
