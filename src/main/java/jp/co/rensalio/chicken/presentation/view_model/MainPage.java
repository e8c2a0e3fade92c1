/*
 * Lists the pages of the main screen, each tying a navigation menu id, a title string resource and
 * a fragment class's simple name to a factory that builds its fragment. The static lookups map a
 * menu item or a fragment back to its page by scanning values in declaration order, and they throw
 * AssertionError when nothing matches. HOME, TIMERS and REMOCON share the same menu id, title and
 * page name, so both lookups return HOME for them. They differ only in the tab index passed to
 * HomePagerFragment.
 */
package jp.co.rensalio.chicken.presentation.view_model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import jp.co.rensalio.chicken.R;
import jp.co.rensalio.chicken.presentation.fragment.main.AppAboutFragment;
import jp.co.rensalio.chicken.presentation.fragment.main.ChickenListFragment;
import jp.co.rensalio.chicken.presentation.fragment.main.HomePagerFragment;
import jp.co.rensalio.chicken.presentation.fragment.main.ShareAboutFragment;

public enum MainPage {
    HOME(R.id.nav_home, R.string.title_home_empty, HomePagerFragment.class.getSimpleName()) {
        @Override
        public Fragment createFragment() {
            return HomePagerFragment.newInstance();
        }
    },
    TIMERS(R.id.nav_home, R.string.title_home_empty, HomePagerFragment.class.getSimpleName()) {
        @Override
        public Fragment createFragment() {
            // Opens the home pager at index 0; REMOCON below uses index 1.
            return HomePagerFragment.newInstance(0);
        }
    },
    REMOCON(R.id.nav_home, R.string.title_home_empty, HomePagerFragment.class.getSimpleName()) {
        @Override
        public Fragment createFragment() {
            return HomePagerFragment.newInstance(1);
        }
    },

    CHICKENS(R.id.nav_chickens, R.string.title_chicken_list, ChickenListFragment.class.getSimpleName()) {
        @Override
        public Fragment createFragment() {
            return ChickenListFragment.newInstance();
        }
    },
    SHARE(R.id.nav_share, R.string.title_share_home, ShareAboutFragment.class.getSimpleName()) {
        @Override
        public Fragment createFragment() {
            return ShareAboutFragment.newInstance();
        }
    },
    ABOUT(R.id.nav_about_app, R.string.title_about_app, AppAboutFragment.class.getSimpleName()) {
        @Override
        public Fragment createFragment() {
            return AppAboutFragment.newInstance();
        }
    },
    ;

    private final int menuId;

    private final int titleResId;

    /**
     * Simple class name of the page's fragment, which forName matches against.
     */
    private final String pageName;

    MainPage(int menuId, int titleResId, String pageName) {
        this.menuId = menuId;
        this.titleResId = titleResId;
        this.pageName = pageName;
    }

    public static MainPage forMenuId(MenuItem menuItem) {
        return forMenuId(menuItem.getItemId());
    }

    public static MainPage forMenuId(int menuId) {
        // The first match in declaration order wins, so R.id.nav_home returns HOME and never
        // TIMERS or REMOCON.
        for (MainPage type : MainPage.values()) {
            if (type.menuId == menuId) {
                return type;
            }
        }
        // An unknown menu id is treated as a programming error and throws instead of returning
        // null.
        throw new AssertionError("no menu enum found for the id. you forgot to implement?");
    }

    public static MainPage forName(@NonNull Fragment fragment) {
        // Uses the runtime class's simple name, so a fragment subclass with its own name matches
        // no page and throws.
        return forName(fragment.getClass().getSimpleName());
    }

    public static MainPage forName(@NonNull String name) {
        for (MainPage type : MainPage.values()) {
            if (type.pageName.equals(name)) {
                return type;
            }
        }
        throw new AssertionError("no menu enum found for the id. you forgot to implement?");
    }

    public abstract Fragment createFragment();

    public int getMenuId() {
        return menuId;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public String getPageName() {
        return pageName;
    }

    /**
     * This overloads rather than overrides Object.equals and compares the three fields, so HOME,
     * TIMERS and REMOCON count as equal to each other.
     */
    public boolean equals(@Nullable MainPage other) {
        return other != null
                && this.menuId == other.getMenuId()
                && this.titleResId == other.getTitleResId()
                && this.pageName.equals(other.getPageName());
    }
}
