/*
 * Shows the AvtaleGiro suggestion list fragment and reports back whether an agreement was saved
 * from it. When a launched activity returns RESULT_OK with data, the saved flag is set if that
 * result says so. The current flag then becomes this activity's result, and the list is fetched
 * again. Going back sets the same result, and the flag is kept in saved state across recreation.
 */
package dk.daldelia.android.paymentagreement.avtalegiro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractSignActivity;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.paymentagreement.R;

public class AvtaleGiroSuggestionListActivity extends AbstractSignActivity {

  /**
   * Once this is true it stays true, because no path sets it back to false.
   */
  private boolean mAvtaleGiroSaved;

  public static final int REQUEST_CODE_AVTALE_GIRO_SUGGESTION_LIST = 901;

  private static final String TAG_AVTALE_GIRO_SUGGESTION_LIST_FRAGMENT = AvtaleGiroSuggestionListActivity.class.getName() + "TAG_AVTALE_GIRO_SUGGESTION_LIST_FRAGMENT";

  public static final String DATA_AVTALE_GIRO_SAVED = AvtaleGiroSuggestionListActivity.class.getName() + "DATA_AVTALE_GIRO_SAVED";

  public static Intent getLauncherIntent(Context context) {
    return new Intent(context, AvtaleGiroSuggestionListActivity.class);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      mAvtaleGiroSaved = savedInstanceState.getBoolean(DATA_AVTALE_GIRO_SAVED);
    }

    final FragmentManager fm = getSupportFragmentManager();
    AvtaleGiroSuggestionListFragment avtaleGiroSuggestionListFragment = (AvtaleGiroSuggestionListFragment) fm.findFragmentByTag(TAG_AVTALE_GIRO_SUGGESTION_LIST_FRAGMENT);

    if (avtaleGiroSuggestionListFragment == null) {
      avtaleGiroSuggestionListFragment = AvtaleGiroSuggestionListFragment.newInstance();
      fm.beginTransaction().add(getMainContentFrameResourceId(), avtaleGiroSuggestionListFragment, TAG_AVTALE_GIRO_SUGGESTION_LIST_FRAGMENT).commit();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean(DATA_AVTALE_GIRO_SAVED, mAvtaleGiroSaved);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // A cancelled result, or one without data, leaves both the flag and the list unchanged.
    if (resultCode != Activity.RESULT_OK || data == null) {
      return;
    }

    // A missing or false extra keeps the earlier value, so a single save among several returns
    // still counts.
    if(data.getBooleanExtra(DATA_AVTALE_GIRO_SAVED, false)) {
      mAvtaleGiroSaved = true;
    }

    Intent i = new Intent();
    // The result set when going back uses the same key, and it replaces this one.
    i.putExtra(DATA_AVTALE_GIRO_SAVED, mAvtaleGiroSaved);
    setResult(Activity.RESULT_OK, i);

    AvtaleGiroSuggestionListFragment fragment = (AvtaleGiroSuggestionListFragment)getSupportFragmentManager().findFragmentByTag(TAG_AVTALE_GIRO_SUGGESTION_LIST_FRAGMENT);
    if(fragment != null) {
      // Refetches so that the list reflects the agreement just handled.
      fragment.fetchAvtaleGiroSuggestions();
    }

  }

  @Override
  public void onBackPressed() {

    // The result is set before super so that it is in place when the activity finishes. For
    // example, a save followed by a cancelled return still reports true.
    Intent i = new Intent();
    i.putExtra(DATA_AVTALE_GIRO_SAVED, mAvtaleGiroSaved);
    setResult(Activity.RESULT_OK, i);

    super.onBackPressed();
  }

  @Override
  protected boolean isServiceAvailable(ServiceConfiguration serviceConfiguration) {
    return true;
  }

  @Override
  protected int getTitleId() {
    return R.string.payment_agreements_avtalegiro_newavtalegiroagreement;
  }

  @Override
  protected boolean showActionbarUp() {
    return true;
  }

}
