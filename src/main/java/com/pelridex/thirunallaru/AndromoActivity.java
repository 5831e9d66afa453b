/*
 * Gives every screen one start-up order. onCreate calls the subclass's setContentView() and then
 * sets up the action bar. onPostCreate resolves the toolbar colours and queues the delayed ad
 * call. onStart reports a View event, and onDestroy cancels the queued call. Subclasses answer the
 * abstract questions, such as whether the toolbar is on, whether this is a detail screen, and
 * which parents to try. The shared ActivityHelper turns the parent names into the first activity
 * the package manager knows, and onOptionsItemSelected starts that activity when up is tapped.
 */
package com.pelridex.thirunallaru;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. It sets the screen's content through the setContentView()
 * hook, sets up the action bar and its up button, reports the screen to analytics, hands the
 * toolbar's colours to onToolbarSwatchReady and calls onDelayedAdLoad once the screen has settled.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Time from onPostCreate to onDelayedAdLoad, so the ad request does not slow the start.
     */
    private static final long AD_LOAD_DELAY_MS = 2000L;

    /**
     * One helper for all screens; it keeps no state, so a single static instance serves every
     * activity.
     */
    private static final ActivityHelper helper = new ActivityHelper();

    /**
     * Created with the activity on the main thread, so the posted runnable runs there too.
     */
    private final Handler adHandler = new Handler();
    /**
     * Kept in a field so onDestroy can remove exactly this callback from the handler.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds the parent screen for the up button among the class names a screen gives in
     * getParentClassNamesArray.
     */
    public static class ActivityHelper {

        public ActivityHelper() {
        }

        /**
         * The up button belongs to the "material" navigation style, and it is shown only when a
         * parent screen is an activity of this app.
         */
        public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            // A style other than "material" returns false before the package manager is queried,
            // because && stops at the first false.
            return "material".equals(navigationStyle) && (getParentClassName(activity) != null);
        }

        /**
         * The first name that is an activity declared by this app, other than the activity
         * itself, or null when there is none.
         */
        String getParentClassName(AndromoActivity activity) {
            // A null array means no parent; an empty one falls through the loop to null.
            String[] names = activity.getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            PackageManager manager = activity.getPackageManager();
            for (String name : names) {
                // Skips null or empty entries and the screen's own class, so up never leads back
                // to the same screen.
                if ((name == null) || name.isEmpty() || name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException for a component this package
                    // does not declare, so reaching the return means the name can be started.
                    manager.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so whatever the subclass sets up in setContentView()
        // is already in place.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow shows for a detail screen, which finish() closes, or when the subclass
                // reports a reachable parent.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the subclass's onCreate, so its views are in place when the swatch arrives.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && (getSupportActionBar() != null)) {
            // A single colorPrimary lookup feeds both the status bar and the swatch.
            int toolbarColor = DisplayUtils.resolveColor(this, R.attr.colorPrimary);
            // setStatusBarColor exists only from Lollipop on, hence the version check.
            if (getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                getWindow().setStatusBarColor(toolbarColor);
            }
            onToolbarSwatchReady(toolbarColor, getToolbarTextColor());
        }
        // Queued last; onDestroy removes it if the screen goes away within AD_LOAD_DELAY_MS.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to the screen counts as another View.
        Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy, so onDelayedAdLoad never runs on a destroyed screen.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Up goes back to the caller for a detail screen, otherwise to the parent screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            // Resolved again at tap time, with the same first-match rule that
            // ActivityHelper.isParentReachable uses.
            String parent = helper.getParentClassName(this);
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP brings back an instance of the parent already in the task and closes
                // the screens above it, instead of stacking a new copy; finish() then closes this
                // one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // Other items, and home when no parent is found, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the subclass's onCreateOptionsMenu(Menu) once it has inflated its items. The
     * icons are tinted with the toolbar's text colour; show is the answer for the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        int color = getToolbarTextColor();
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                // mutate() gives this icon its own drawable state, so the tint does not spread to
                // other users of the same drawable resource.
                icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
        // super is called only when show is true; false returns false and hides the menu.
        return show && super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called once, AD_LOAD_DELAY_MS after the screen was created. The base class has no ad view
     * of its own; subclasses load into theirs.
     */
    public void onDelayedAdLoad() {
    }

    private int getToolbarTextColor() {
        ActionBar actionBar = getSupportActionBar();
        // The action bar's themed context carries the toolbar's theme, so the text colour matches
        // the toolbar rather than the window.
        return DisplayUtils.resolveColor((actionBar != null) ? actionBar.getThemedContext() : this,
                android.R.attr.textColorPrimary);
    }

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * The toolbar's colour and its text colour, once the screen's views are in place.
     */
    protected abstract void onToolbarSwatchReady(int vibrantColor, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True to colour the status bar with the toolbar's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * True for a screen opened from another one, whose up button just closes it.
     */
    protected abstract boolean isDetailActivity();

    /**
     * True to show the up button to a parent screen.
     */
    protected abstract boolean isParentReachable();

    /**
     * False hides the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Fully qualified class names of the screens up may lead to, in order of preference.
     */
    public abstract String[] getParentClassNamesArray();
}
