/*
 * Shows a swipeable pager with two pages, the timer list first and the remote-control page second,
 * with tabs bound to it. The selected index is kept in mPageType. It is seeded from the arguments,
 * else the saved state, else the timer page, applied once the pager is built, updated on every
 * page change and written back on save. The nested adapter marks every page paused except the
 * selected one, so only the visible page runs as active.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.databinding.FragmentHomePagerBinding;

public class HomePagerFragment extends Fragment {
    public static final String TAG = HomePagerFragment.class.getSimpleName();
    private FragmentHomePagerBinding mBinding;

    /**
     * Page indices that match the order in which onActivityCreated adds the pages: timer at 0,
     * remote control at 1.
     */
    public static final int PAGE_TYPE_TIMER = 0;
    public static final int PAGE_TYPE_REMOCON = 1;
    private static final String KEY_PAGE_TYPE = "page_type";

    private int mPageType;

    public static HomePagerFragment newInstance() {
        return new HomePagerFragment();
    }

    /**
     * retrievePageType reads arguments before saved state, so a fragment built here reopens on
     * this page after recreation rather than on the last selected one.
     */
    public static HomePagerFragment newInstance(int initPage) {
        HomePagerFragment fragment = new HomePagerFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_PAGE_TYPE, initPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.v(TAG, "onAttach - " + this);
    }

    @Override
    public void onCreate(@Nullable Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Log.v(TAG, "onCreate - " + this);
        retrievePageType(saveInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle saveInstanceState) {
        mBinding = FragmentHomePagerBinding.inflate(inflater, container, false);
        // Reruns the lookup from onCreate, so mPageType is reset from the arguments, saved state
        // or timer default each time the view is built.
        retrievePageType(saveInstanceState);
        setHasOptionsMenu(false);
        return mBinding.getRoot();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
        Log.v(TAG, "onActivityCreated - " + this);
        final HomePagerAdapter adapter = new HomePagerAdapter(getChildFragmentManager());
        adapter.add(getString(R.string.pager_title_timer), TimerListFragment.newInstance());
        adapter.add(getString(R.string.pager_title_remocon), RemoconFragment.newInstance());
        // Page 0 is marked active before the pager shows anything. With mPageType 1,
        // setCurrentItem below fires onPageSelected(1), which unpauses the remote-control page and
        // pauses the timer page.
        adapter.updatePosition(0);
        mBinding.viewPager.setAdapter(adapter);
        mBinding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The raw pager position is what onSaveInstanceState stores for a later
                // recreation.
                mPageType = position;
                adapter.updatePosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Binding after the adapter is set lets the tabs take their labels from getPageTitle.
        mBinding.tabLayout.setupWithViewPager(mBinding.viewPager);
        mBinding.viewPager.setCurrentItem(mPageType);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PAGE_TYPE, mPageType);
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy - " + this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Page fragments and titles live in two parallel lists that add grows together, so one
     * position indexes both.
     */
    private static class HomePagerAdapter extends FragmentPagerAdapter {

        private List<PageFragment> mFragments = new ArrayList<>();
        private List<String> mTitle = new ArrayList<>();


        HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // An out-of-range position gives null instead of throwing.
            if (0 <= position && position < mFragments.size()) {
                return mFragments.get(position);
            }
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation the pager shows the page the fragment manager restored, not the one
            // getItem gives. That page takes over the paused state kept for its position, and
            // updatePosition reaches it from then on.
            final PageFragment fragment = (PageFragment) super.instantiateItem(container, position);
            // The entry at this position still holds the previous instance, at first the one from
            // add, so its paused flag is read before the slot is replaced.
            fragment.setPagePaused(mFragments.get(position).mIsPaused);
            mFragments.set(position, fragment);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitle.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        void add(final String title, final PageFragment fragment) {
            mFragments.add(fragment);
            mTitle.add(title);
            notifyDataSetChanged();
        }

        void updatePosition(int position) {
            // A position past the end leaves every flag unchanged. Otherwise only the page at
            // position ends unpaused: with two pages, position 1 pauses page 0 and runs page 1.
            if (mFragments.size() <= position) {
                return;
            }
            for (int i = 0; i < mFragments.size(); i++) {
                mFragments.get(i).setPagePaused(i != position);
            }
        }
    }

    /**
     * Arguments win over saved state whenever present. If they lack the key, getInt yields 0, the
     * timer page.
     */
    private void retrievePageType(@Nullable Bundle saveInstanceState) {
        if (getArguments() != null) {
            mPageType = getArguments().getInt(KEY_PAGE_TYPE);
        } else if (saveInstanceState != null) {
            mPageType = saveInstanceState.getInt(KEY_PAGE_TYPE);
        } else {
            mPageType = PAGE_TYPE_TIMER;
        }
    }

}
