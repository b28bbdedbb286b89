/*
 * Settings screen for push notifications and app language, backed by the private preferences file
 * opened in onCreateView. The notification toggle shows whether GCM currently holds a registration
 * id. When flipped, it saves the choice under notif and registers or unregisters with GCM. Tapping
 * the language row clears the stored language and relaunches the app. The language label comes
 * from getCurrentLanguage, which maps the code from Util.getLanguage onto the names built in
 * onCreate.
 */
package com.raldebex.paris.fragment;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.raldebex.paris.R;
import com.raldebex.paris.fragment.content.MyContentFragment;
import com.raldebex.paris.utils.Util;
import com.google.android.gcm.GCMRegistrar;

public class FragmentSettings extends MyContentFragment  {

    private SharedPreferences settings;

    private String[] itemsLanguage = null;
    private String[] itemsTheme = null;

    /**
     * Creates a new instance of this fragment; the parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentSettings.
     */
    public static FragmentSettings newInstance(String param1, String param2) {
        return new FragmentSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

         // The order of these names must match the index getCurrentLanguage picks for each code:
         // English 0, Spanish 1, French 2, Italian 3, German 4.
         itemsLanguage = new String[]{
                 getResources().getString(R.string.lang_english),
                 getResources().getString(R.string.lang_spanish),
                 getResources().getString(R.string.lang_french),
                 getResources().getString(R.string.lang_italian),
                 getResources().getString(R.string.lang_deutsch)
         };
         itemsTheme = new String[]{
                 getResources().getString(R.string.theme_default),
                 getResources().getString(R.string.theme_deep_black),
                 getResources().getString(R.string.theme_pure_white),
                 getResources().getString(R.string.theme_blue),
                 getResources().getString(R.string.theme_green),
                 getResources().getString(R.string.theme_red),
                 getResources().getString(R.string.theme_red_blue),
                 getResources().getString(R.string.theme_white_blue)
         };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_fragment_settings, container, false);
        ActionBar actionbar = getActivity().getActionBar();
        // Standard navigation mode drops any tab or list navigation the host activity had set on
        // the action bar.
        if (actionbar != null) actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        settings = getActivity().getSharedPreferences("Paris RaldeBexPrefsFile", Context.MODE_PRIVATE);
        ToggleButton notification = (ToggleButton) v.findViewById(R.id.setting_notification_value);

        // An empty registration id means the device is not registered, so the toggle stays
        // unchecked; any other value checks it.
        String regId = GCMRegistrar.getRegistrationId(getActivity());
        if(!"".equals(regId)){
            notification.setChecked(true);
        }

        TextView languageValue = (TextView)v.findViewById(R.id.settings_language_value);
        languageValue.setText(getCurrentLanguage());
        // The listener is attached after setChecked, so setting the initial state does not trigger
        // a register or unregister.
        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor = FragmentSettings.this.settings.edit();
                // The choice is saved with commit, which writes synchronously, before the GCM call
                // runs.
                editor.putBoolean("notif",isChecked);
                editor.commit();

                if(isChecked){
                    GCMRegistrar.register(getActivity(), "YOUR_GCM_SENDER_ID");
                }
                else{
                    GCMRegistrar.unregister(getActivity());
                }
            }
        });

        v.findViewById(R.id.settings_layout_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = settings.edit();
                // Storing an empty LANGUAGE value clears the saved choice before the relaunch
                // below.
                editor.putString("LANGUAGE", "");
                editor.commit();
                // Restart the app so the language can be chosen again
                Intent iLang = FragmentSettings.this.getActivity().getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(FragmentSettings.this.getActivity().getBaseContext().getPackageName());
                // CLEAR_TOP closes activities above an existing instance of the launch activity
                // instead of stacking a new copy on top.
                iLang.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(iLang);
            }
        });

        return v;
    }


    public void back() {
    }

    public String getCurrentTheme() {
        return "";
    }

    public String getCurrentLanguage() {
        String str = "";
        // Only the codes eng, esp, fra, ita and deu are recognised, and any other code leaves the
        // label empty; itemsLanguage must already be built, which onCreate does before
        // onCreateView calls this.
        String language = Util.getLanguage(getActivity());
        if(language.equals("eng"))
            str=itemsLanguage[0];
        else if(language.equals("esp"))
            str=itemsLanguage[1];
        else if(language.equals("fra"))
            str=itemsLanguage[2];
        else if(language.equals("ita"))
            str=itemsLanguage[3];
        else if(language.equals("deu"))
            str=itemsLanguage[4];

        return str;
    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }
}
