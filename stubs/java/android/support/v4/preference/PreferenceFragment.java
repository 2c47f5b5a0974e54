/*
 * Stand-in for android.support.v4.preference.PreferenceFragment (a port of the platform
 * PreferenceFragment to the support Fragment, which no registry serves). Only what the app
 * calls: addPreferencesFromResource(int) and getPreferenceScreen(). The platform
 * PreferenceManager's constructor and inflation are hidden, so they are reached by reflection;
 * the preferences read and write the app's default SharedPreferences. The screen is shown in a
 * ListView bound with PreferenceScreen.bind, which also handles the preference clicks.
 */
package android.support.v4.preference;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class PreferenceFragment extends Fragment {

    // The request code the platform PreferenceFragment gives its PreferenceManager
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Constructor<PreferenceManager> c =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            c.setAccessible(true);
            preferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindPreferences();
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets dialog preferences dismiss their open dialogs
        invoke("dispatchActivityDestroy", new Class<?>[0]);
    }

    public void addPreferencesFromResource(int preferencesResId) {
        PreferenceScreen screen = (PreferenceScreen) invoke("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, preferenceScreen);
        // The manager keeps the screen so android:dependency keys resolve
        invoke("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
        preferenceScreen = screen;
        // Binding happens at once here, while the platform PreferenceFragment posts the binding to
        // its handler and runs it later.
        bindPreferences();
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    private void bindPreferences() {
        if (listView != null && preferenceScreen != null) {
            preferenceScreen.bind(listView);
        }
    }

    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method m = PreferenceManager.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(preferenceManager, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
