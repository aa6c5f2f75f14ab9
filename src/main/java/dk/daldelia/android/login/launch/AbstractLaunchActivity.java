/*
 * Shows a swipeable series of launch pages from a Launch response, with a page indicator, a
 * zoom-out page transition and a background that a BackgroundSwitcher changes as the user swipes.
 * A headless LaunchWorker fragment fetches the response. Its onSuccess callback stores the
 * response and calls setup, which builds the adapter, lets the subclass pick the page list through
 * setAdapterData, and wires the pager, switcher and indicator together. The response and the
 * selected page are saved in the instance state, so after recreation onResume rebuilds the pager
 * from the saved response without fetching again.
 */
package dk.daldelia.android.login.launch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.CirclePageIndicator;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.launch.model.Launch;
import dk.daldelia.android.login.launch.model.LaunchPage;
import dk.daldelia.android.login.launch.model.Resource;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.ui.BackgroundSwitcher;
import dk.daldelia.android.ui.ViewPagerCustomDuration;
import dk.daldelia.android.util.ImageLoader;
import dk.daldelia.android.util.MobilbankFragmentStatePagerAdapter;

import java.io.File;

/**
 * First launch activity
 */
public abstract class AbstractLaunchActivity extends AbstractTaskActivity implements LaunchWorker.Callback {
    /**
     * Bundle keys carry the class name as a prefix so they stay apart from keys that other classes
     * put into the same state Bundle.
     */
    protected static final String DATA_CURRENT_PAGE_POSITION = AbstractLaunchActivity.class.getName() + "DATA_CURRENT_PAGE_POSITION";
    protected static final String DATA_LAUNCH_RESPONSE = AbstractLaunchActivity.class.getName() + "DATA_LAUNCH_RESPONSE";

    /**
     * Selected page: restored from saved state, kept current by the indicator listener, and
     * applied to the pager in setup.
     */
    private int currentPosition = 0;
    private LaunchWorker worker;
    private static final String TAG_LAUNCH_WORKER = AbstractLaunchActivity.class.getName() + "TAG_LAUNCH_WORKER";
    private ViewPagerCustomDuration pager;
    private FirstLaunchPagerAdapter adapter;
    /**
     * Null until the worker succeeds or saved state restores it; onResume uses it to choose
     * between building the pager and fetching.
     */
    private Launch launchResponse;

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration config) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment manager restores added fragments after recreation, so an existing worker is
        // looked up by tag before a new one is added; adding one every time would leave two
        // workers.
        worker = (LaunchWorker) getSupportFragmentManager().findFragmentByTag(TAG_LAUNCH_WORKER);
        if (worker == null) {
            worker = LaunchWorker.newInstance();
            getSupportFragmentManager().beginTransaction().add(worker, TAG_LAUNCH_WORKER).commit();
        }

        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; the response is null if the activity was
            // saved before the data arrived.
            currentPosition = savedInstanceState.getInt(DATA_CURRENT_PAGE_POSITION);
            launchResponse = (Launch) savedInstanceState.getSerializable(DATA_LAUNCH_RESPONSE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. With a response at hand, the adapter and pager are rebuilt at
        // currentPosition; otherwise a fetch starts, so a fetch that never succeeded is retried on
        // the next resume.
        if (launchResponse != null) {
            setup();
        } else {
            worker.getLaunchData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pager only exists once the launch data has been received
        outState.putInt(DATA_CURRENT_PAGE_POSITION, getPager() != null ? getPager().getCurrentItem() : currentPosition);
        outState.putSerializable(DATA_LAUNCH_RESPONSE, launchResponse);
    }

    private void setup() {
        // A new adapter is made on each call, so the pages are rebuilt on every setup.
        adapter = new FirstLaunchPagerAdapter();

        // The subclass must fill the adapter through setPageData before the adapter is set on the
        // pager, because getCount reads the pages array and fails while it is null.
        setAdapterData(adapter);

        pager = (ViewPagerCustomDuration) findViewById(R.id.firstlaunchPager);
        pager.setAdapter(adapter);
        pager.setScrollDurationFactor(1.5);
        // Moves to the saved page, for example page 2 after a rotation, instead of starting at the
        // first.
        pager.setCurrentItem(currentPosition, true);

        CustomPageTransformer transformer = new CustomPageTransformer();
        pager.setPageTransformer(true, transformer);

        final BackgroundSwitcher backgroundSwitcher = (BackgroundSwitcher) findViewById(R.id.firstlaunch_background_switcher);
        // The switcher gets the adapter as its source of background images, plus the page that is
        // current at this moment.
        backgroundSwitcher.setBackgroundResourceProvider(adapter, getPager().getCurrentItem());

        final CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.firstlaunch_circle_indicater);
        indicator.setViewPager(getPager());
        // The listener is set on the indicator, which is attached to the pager; through it,
        // selection and scroll progress reach the background switcher and currentPosition.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                backgroundSwitcher.onBackgroundSelected(position);
                // Kept in step so that onSaveInstanceState and the next setup return to this page.
                currentPosition = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset runs from 0 to 1 while the user swipes from position toward
                // position + 1, so the switcher follows the swipe as it happens.
                backgroundSwitcher.onProgress(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // With a single page there is nothing to page between, so the indicator is hidden.
        if (getAdapter().getCount() == 1) {
            indicator.setVisibility(View.GONE);
        }

    }

    /**
     * Called from setup before the adapter is attached; implementations pass a non-empty array,
     * such as getWelcomePageList() or getWhatsNewPageList(), to adapter.setPageData.
     */
    protected abstract void setAdapterData(FirstLaunchPagerAdapter adapter);

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected boolean showActionbarUp() {
        return false;
    }

    @Override
    protected int getTitleId() {
        return R.string.firstLaunch_signup_title;
    }

    public ViewPagerCustomDuration getPager() {
        return pager;
    }

    public void setPager(ViewPagerCustomDuration pager) {
        this.pager = pager;
    }

    public FirstLaunchPagerAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(FirstLaunchPagerAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Called by the worker when the fetch succeeds; stores the response so it is saved with the
     * instance state, then builds the pager.
     */
    @Override
    public void onSuccess(Launch launch) {
        this.launchResponse = launch;
        setup();
    }

    /**
     * Both page-list getters dereference launchResponse, so they work only once it is set, which
     * is always the case while setup runs.
     */
    protected LaunchPage[] getWhatsNewPageList() {
        return launchResponse.getWhatsNewPageList();
    }

    protected LaunchPage[] getWelcomePageList() {
        return launchResponse.getWelcomePageList();
    }

    public interface State {
        int inflateCorrectView();
    }

    /**
     * Supplies one LaunchFragment per LaunchPage to the pager and, as the BackgroundSwitcher's
     * resource provider, resolves each page's background resource by name and by swipe direction.
     */
    protected class FirstLaunchPagerAdapter extends MobilbankFragmentStatePagerAdapter<LaunchFragment> implements BackgroundSwitcher.BackgroundResourceProvider {

        /**
         * Null until setPageData runs; getCount, getItem and the background lookups all read it.
         */
        private LaunchPage[] pages;

        public FirstLaunchPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public LaunchFragment getItem(int position) {
            // Builds a new fragment for the page at position; the page travels in the fragment's
            // arguments.
            return LaunchFragment.newInstance(pages[position]);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        // Return the bitmap set as background for fragment (used by BackgroundSwitcher)
        @Override
        public Bitmap processBitmap(final String id) {
            Bitmap bitmap = null;
            Resource resource = null;

            // Takes the first page whose resource name equals id exactly, case included; with no
            // match the method returns null.
            for (LaunchPage page : pages) {
                if (page.getResource().getName().equals(id)) {
                    resource = page.getResource();
                    break;
                }
            }

            if (resource != null) {
                // ASSET resources are read from the app's bundled assets; any other location is
                // read from the private launch image directory that LaunchCacheManager cleans up.
                if (resource.getLocation() == LaunchCacheManager.Location.ASSET) {
                    bitmap = ImageLoader.getBitmapFromAsset(getApplicationContext(), "", resource.getName());
                } else { // get image from filesystem
                    File file = new File(MobilebankApplication.getMobilbankApplication().getDir(LaunchCacheManager.LAUNCH_IMAGES_FILESYSTEM, Context.MODE_PRIVATE), resource.getName());
                    // decodeFile returns null when the file is missing or cannot be decoded, so
                    // the result can be null here too.
                    bitmap = BitmapFactory.decodeFile(file.toString());
                }
            }
            return bitmap;
        }

        // Return Background resource ID (used by BackgroundSwitcher)
        @Override
        public String getResourceId(BackgroundSwitcher.Direction direction, int targetPosition) {
            // A null resource, at either end of the page list, gives a null id.
            Resource resource = getResource(direction, targetPosition);
            return (resource != null) ? resource.getName() : null;
        }

        /**
         * Rejects an empty array with IllegalStateException, which keeps getCurrentBackground(0)
         * in range; a null array fails on the length check.
         */
        public void setPageData(LaunchPage[] pages) {
            if (pages.length == 0) {
                throw new IllegalStateException("Size welcome/whatsnew pageDataList is zero");
            }
            this.pages = pages;

        }

        /**
         * Picks the resource of the page before, after or at targetPosition. For example, with
         * three pages and target 2, NEXT gives null, PREVIOUS gives page 1's resource and UNKNOWN
         * gives page 2's.
         */
        private Resource getResource(BackgroundSwitcher.Direction direction, int targetPosition) {
            Resource resource;
            switch (direction) {
                case PREVIOUS:
                    resource = getPreviousBackground(targetPosition);
                    break;
                case NEXT:
                    resource = getNextBackground(targetPosition);
                    break;
                case UNKNOWN:
                    resource = getCurrentBackground(targetPosition);
                    break;
                default:
                    resource = null;
                    break;
            }
            return resource;
        }

        private Resource getPreviousBackground(int position) {
            return position == 0 ? null : pages[position - 1].getResource();
        }

        private Resource getCurrentBackground(int position) {
            return pages[position].getResource();
        }

        private Resource getNextBackground(int position) {
            return position < pages.length - 1 ? pages[position + 1].getResource() : null;
        }
    }


    /**
     * Zoom-out transition: the pager passes each page's offset from the centre in page widths, 0
     * when centred, -1 one page to the left, 1 one page to the right.
     */
    private class CustomPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View page, float position) {

            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            // Pages more than one page width away are made fully transparent.
            if (position < -1) { // [-Infinity, -1)
                // This page is way off-screen to the left.
                page.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // The margins are the space the shrunk page frees on each side. The page is
                // shifted by horzMargin - vertMargin / 2, to the right for pages left of centre
                // and to the left for pages right of it.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    page.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    page.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                page.setScaleX(scaleFactor);
                // Alpha follows scale. At position 0.1, scale is 0.9 and alpha is 0.5 + (0.05 /
                // 0.15) * 0.5 ≈ 0.67; from |position| 0.15 outward, scale stays at 0.85 and alpha
                // at 0.5.
                page.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                page.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0);
            }
        }
    }

}
