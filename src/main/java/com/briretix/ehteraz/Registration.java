/*
 * Registration screen that sets its labels from the stored language, lists the registration
 * options in a spinner, and swaps a form fragment into the regFragment container according to the
 * chosen option. Position 0 loads RegisterQID and position 1 loads RegisterPassport; regVisa and
 * regGCC perform the same replacement with other forms. Header buttons open the FAQ and call
 * screens, and Back starts MainActivity.
 */
package com.briretix.ehteraz;

import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.briretix.ehteraz.Fragments.RegisterPassport;
import com.briretix.ehteraz.Fragments.RegisterQID;
import com.briretix.ehteraz.Fragments.RegisterVisa;
import com.briretix.ehteraz.Fragments.Register_Gcc;
import com.briretix.ehteraz.Utils.Constants;

public class Registration extends AppCompatActivity {

    /**
     * Bound in onCreate, so they are null until setContentView and findViewById have run.
     */
    private TextView gsView,welView,stateView,regBy;
    private Spinner optionSpinner;
    private DatePickerDialog.OnDateSetListener mDateSetListener;
    /**
     * The true default is overwritten in onCreate from LANG_PREF before any text is set.
     */
    private boolean isEnglish=true;
    private SharedPreferences preferences;
    private String language;

    /**
     * Back does not return to the previous screen; it starts MainActivity instead, and this
     * activity is not finished here.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        gsView =(TextView)findViewById(R.id.getStartText);
        welView = (TextView)findViewById(R.id.welcomeText);
        stateView = (TextView)findViewById(R.id.qatarID);
        regBy = (TextView)findViewById(R.id.regByTV);
        optionSpinner = (Spinner)findViewById(R.id.regOptionSpinner);


        preferences= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        language =preferences.getString(Constants.LANG_PREF,"en");
        isEnglish =language.equalsIgnoreCase("en");

        // The screen opens with the soft keyboard hidden until the user taps a field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Only "en", in any case, gets the English strings and option array; every other value
        // gets the alternative set. The listener below maps positions, not text, so both arrays
        // must list their options in the same order.
        if(isEnglish) {
            gsView.setText(getString(R.string.regtitlee));
            welView.setText(getString(R.string.welcomee));
            stateView.setText(getString(R.string.statee));
            regBy.setText(getString(R.string.register_by_e));
            ArrayAdapter<String> adapterRet = new ArrayAdapter<String>(Registration.this,R.layout.drop_list,getResources().getStringArray(R.array.registration_option_e));
            optionSpinner.setAdapter(adapterRet);

        }
        else {
            gsView.setText(getString(R.string.regtitlea));
            welView.setText(getString(R.string.welcomea));
            stateView.setText(getString(R.string.statea));
            regBy.setText(getString(R.string.register_by_a));
            ArrayAdapter<String> adapterRet = new ArrayAdapter<String>(Registration.this,R.layout.drop_list,getResources().getStringArray(R.array.registration_option_a));
            optionSpinner.setAdapter(adapterRet);

        }


        // A Spinner reports its initial selection once it is laid out, so position 0 loads the QID
        // form without a tap; positions beyond 1 change nothing.
        optionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

                switch (position){
                    case 0:{
                        regQID(); break;
                    }
                    case 1:
                        regPassport();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });



    }

    /**
     * Takes a View so it can be bound as a click handler from the layout; call below follows the
     * same pattern.
     */
    public void faq(View view){

        Intent intent = new Intent(this, FAQActivity.class);
        startActivity(intent);

    }
    public void call(View view){

        Intent intent = new Intent(this, CallActivity.class);
        startActivity(intent);

    }

    /**
     * Each reg method replaces whatever fragment sits in regFragment with a new instance through
     * the framework android.app FragmentManager, so these forms must be android.app.Fragment
     * subclasses. The transaction is not added to the back stack, so Back never restores the
     * previous form.
     */
    public void regQID(){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.replace(R.id.regFragment,new RegisterQID());
        fragmentTransaction.commit();

    }
    public void regVisa(){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.replace(R.id.regFragment,new RegisterVisa());
        fragmentTransaction.commit();

    }

    public void regPassport(){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.replace(R.id.regFragment,new RegisterPassport());
        fragmentTransaction.commit();

    }
    public void regGCC(){
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.replace(R.id.regFragment,new Register_Gcc());
        fragmentTransaction.commit();

    }
}
