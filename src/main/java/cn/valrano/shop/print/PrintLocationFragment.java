/*
 * Shows a location picker with two LocationView entries and passes the choice up to the hosting
 * activity. Each LocationView gets this fragment, its label and its value. putValue forwards a
 * value to the activity when the activity implements this class's location interface; otherwise
 * the choice is dropped. Cancelling sends null, unless the activity handles the close button
 * itself.
 */
package cn.valrano.shop.print;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.valrano.shop.R;
import cn.valrano.shop.view.LocationView;

/**
 * 选择打印机位置（前台、后厨）。The picked location goes to the activity's
 * {@link location#selectLocation}, null when the picker is cancelled.
 */
public class PrintLocationFragment extends Fragment implements LocationView.location {

    /** location values the back office knows */
    public static final String LOCATION_FRONT = "front_desk";
    public static final String LOCATION_KITCHEN = "kitchen";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching, as onCreateView requires; the fragment manager adds it to
        // the container.
        View view = inflater.inflate(R.layout.fragment_print_location, container, false);
        ((LocationView) view.findViewById(R.id.location_front)).setView(this, getString(R.string.location_front), LOCATION_FRONT);
        ((LocationView) view.findViewById(R.id.location_kitchen)).setView(this, getString(R.string.location_kitchen), LOCATION_KITCHEN);
        // The close button is the activity's to handle when it listens to clicks.
        if (getActivity() instanceof View.OnClickListener) {
            view.findViewById(R.id.cancel_info).setOnClickListener((View.OnClickListener) getActivity());
        } else {
            // With no activity listener, closing counts as a cancel and reports null through
            // putValue.
            view.findViewById(R.id.cancel_info).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    putValue(null);
                }
            });
        }
        return view;
    }

    /**
     * The same path serves picks and cancels, so the activity sees either "front_desk", "kitchen"
     * or null.
     */
    @Override
    public void putValue(String value) {
        // Here `location` names the nested interface below, which hides the LocationView.location
        // type this class implements.
        if (getActivity() instanceof location) {
            ((location) getActivity()).selectLocation(value);
        }
    }

    /**
     * The hosting activity implements this to receive the pick.
     */
    public interface location {
        /**
         * @param location the picked location value, or null when cancelled
         */
        void selectLocation(String location);
    }
}
