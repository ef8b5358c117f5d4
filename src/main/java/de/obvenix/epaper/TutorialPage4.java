/*
 * The last tutorial page ends the tutorial and opens the main screen. Tapping the start button
 * marks first start as done in the "appconfig" preferences. It then launches MainActivity with the
 * file passed in the host activity's intent under "unzippath", and finishes the host. The back
 * button returns to page 0 only after setViewpager has supplied the pager.
 */
package de.obvenix.epaper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.util.AppConfig;

import java.io.File;
import java.io.Serializable;

public class TutorialPage4 extends Fragment {

    private OnFragmentInteractionListener mListener;
    private Integer mParam1;
    private Integer mParam2;

    private ViewPager mViewpager;

    /**
     * The File taken from the host activity's intent in onCreate and passed to MainActivity as it
     * is.
     */
    private Serializable unzipfile;

    private SharedPreferences pref;

    public TutorialPage4() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getInt(AppConfig.FRAGARGS1INT);
            mParam2= getArguments().getInt(AppConfig.FRAGARGS2INT);
        }

        // If no context is available, pref stays null and the start button does nothing.
        if(getContext() != null && getContext().getApplicationContext() != null) {

            pref = getContext().getApplicationContext().getSharedPreferences("appconfig", Context.MODE_PRIVATE);
        }

        // This requires the host activity's intent to carry extras, and the "unzippath" value is
        // cast to File.
        unzipfile = (File) getActivity().getIntent().getExtras().getSerializable("unzippath");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tutorial_page4, container, false);

        Button los_btn = view.findViewById(R.id.los_btn);
        Button zurueck_btn = view.findViewById(R.id.zurueck_btn);

        los_btn.setOnClickListener(v -> {

            if(getContext() != null && getContext().getApplicationContext() != null) {

                if(pref != null) {

                    // The flag is written with apply, which saves in the background, before the
                    // main activity is started.
                    pref.edit().putBoolean("firststartapp3.0", false).apply();

                    Intent intent = new Intent(getContext().getApplicationContext(), MainActivity.class);
                    intent.putExtra("unzippath", unzipfile);
                    startActivity(intent);

                    if(getActivity() != null) {
                        // Finishing the host removes the tutorial, so going back from MainActivity
                        // does not return to it.
                        getActivity().finish();
                    }
                }
            }
        });

        // Moves to page 0 with smooth scrolling, if a pager was set.
        zurueck_btn.setOnClickListener(v -> {

            if(mViewpager != null) {
                mViewpager.setCurrentItem(0, true);
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        mListener = null;
    }

    public void setViewpager(ViewPager viewpager) {
        mViewpager = viewpager;
    }
}
