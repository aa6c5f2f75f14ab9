/*
 * Shows the available giro creditor types as a single-choice list with radio buttons. The selected
 * type lives in the fragment's arguments bundle and defaults to FI71. Each row's radio state is
 * read from that bundle, and a tap writes the new type into it. After a tap the hosting activity
 * is told through Callback.onCreditorTypeChanged and the list is redrawn so only the new row stays
 * checked. Navigation buttons are wired to the activity's OnNavigationListener.
 */
package dk.daldelia.android.payment.giro;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.ViewHolder;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.payment.R;
import dk.daldelia.android.wizard.NavigationButtonHandling;
import dk.daldelia.android.wizard.OnNavigationListener;

public class GiroTypeFragment extends AbstractTaskFragment {

  private static final String DATA_SELECTED_GIRO_TYPE = GiroTypeFragment.class
          .getName() + ".giroType";

  interface Callback {

    void onCreditorTypeChanged(CreditorType creditorType);
  }

  /**
   * Both listeners come from the hosting activity in onAttach, which must implement Callback and
   * OnNavigationListener.
   */
  private Callback mListner = null;
  private OnNavigationListener navigationListener;
  private GiroTypeAdapter mAdapter = null;

  static GiroTypeFragment newInstance(CreditorType type) {
    Bundle bundle = new Bundle();
    // Without a given type, FI71 starts out selected, so some row is always checked.
    if (type == null) {
      type = CreditorType.FI71;
    }
    bundle.putSerializable(DATA_SELECTED_GIRO_TYPE, type);
    GiroTypeFragment fragment = new GiroTypeFragment();
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    mListner = (Callback) activity;
    navigationListener = (OnNavigationListener) activity;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.giro_edit_type, container, false);
  }

  @Override
  public void onActivityCreated (Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    isCorrectSavedInstanceState(savedInstanceState);

    ListView list = (ListView) getView().findViewById(android.R.id.list);
    list.setAdapter(mAdapter = new GiroTypeAdapter());
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CreditorType creditorType = mAdapter.getItem(position);
        // The arguments bundle is written first because getView reads the selection from it;
        // notifyDataSetChanged then redraws the radio buttons, moving the check to the tapped row.
        getArguments().putSerializable(DATA_SELECTED_GIRO_TYPE, creditorType);
        mListner.onCreditorTypeChanged(creditorType);
        mAdapter.notifyDataSetChanged();
      }
    });

    // Needs getView() to be non-null, so it must run after onCreateView has inflated the layout.
    NavigationButtonHandling.newFormStyle(getView(), this, navigationListener);
  }

  class GiroTypeAdapter extends BaseAdapter {
    /**
     * Row positions index straight into this array, so getItemId is just the position.
     */
    private final CreditorType[] giroTypes = CreditorType.getGiroTypes();

    @Override
    public int getCount() {
      return giroTypes.length;
    }

    @Override
    public CreditorType getItem(int position) {
      return giroTypes[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused and only inflated when none is passed in.
      if (convertView == null) {
        convertView = getActivity().getLayoutInflater().inflate(R.layout.giro_edit_type_select_item, parent, false);
      }

      TextView txt = ViewHolder.getTextView(convertView, android.R.id.text1);
      // Each type name is shown with a leading "+", e.g. "+FI71".
      txt.setText("+" + getItem(position).toString());

      RadioButton radioButton = (RadioButton) ViewHolder.get(convertView, R.id.selected);
      CreditorType selected = (CreditorType) getArguments().getSerializable(DATA_SELECTED_GIRO_TYPE);
      // Types are compared by identity against the type stored in the arguments.
      radioButton.setChecked(getItem(position) == selected);
      return convertView;
    }
  }
}
