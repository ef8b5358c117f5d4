/*
 * Activity that hosts the tutorial in a two-page ViewPager. Both page fragments are created once,
 * and each is given the pager through setViewpager before the adapter is set. The adapter then
 * returns those same instances. The four OnFragmentInteractionListener methods are empty, so
 * fragments that call back into this activity trigger nothing.
 */
package de.obvenix.epaper;

import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.obvenix.epaper.Interfaces.OnFragmentInteractionListener;
import de.obvenix.epaper.Models.IssuesModel;

/**
 * Tutorial beim ersten Start: Seite 3 (Anmeldung), dann Seite 4 ("Los").
 */
public class TutorialActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        ViewPager viewpager = findViewById(R.id.tutorial_viewpager);
        TutorialPage3 page3 = new TutorialPage3();
        TutorialPage4 page4 = new TutorialPage4();
        page3.setViewpager(viewpager);
        page4.setViewpager(viewpager);
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page resumed; the
        // off-screen page stays at the started state.
        viewpager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 returns page3 and any other position returns page4; with a count of
                // 2, that other position is 1.
                return position == 0 ? page3 : page4;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
    }

    /**
     * These callbacks are no-ops here: navigation, login and the Abo dialog requested by the
     * tutorial pages do nothing in this activity.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void runFragment(Class newFragment, int art_steuerung, int zoestruktur_steuerung, Object o) {
    }

    @Override
    public void openLoginDialog() {
    }

    @Override
    public void openAboDialog(IssuesModel issue) {
    }
}
