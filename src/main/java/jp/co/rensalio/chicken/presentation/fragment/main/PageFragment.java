/*
 * Base for pager pages that holds a paused flag, paused by default. setPagePaused also passes the
 * flag to a snack bar manager when a subclass has set one.
 */
package jp.co.rensalio.chicken.presentation.fragment.main;

import android.support.v4.app.Fragment;

import jp.co.rensalio.chicken.presentation.manager.SnackBarManager;

public class PageFragment extends Fragment {
    protected boolean mIsPaused = true;
    protected SnackBarManager mSnackBarManager;

    public void setPagePaused(boolean isPaused) {
        mIsPaused = isPaused;
        if (mSnackBarManager != null) {
            mSnackBarManager.setPaused(isPaused);
        }
    }

}
