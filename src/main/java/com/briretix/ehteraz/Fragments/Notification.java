/*
 * Shows a list of notifications, first from a stored copy returned by getDBNot and then from a
 * fresh server reply fetched by GetNotTask. Both copies are plain text that is cut into records by
 * splitting on ",{". Each field is then cut out between its key and the next key, so the fields
 * must arrive in a fixed order. onCreateView reads the language, fills the ListView from the
 * stored copy or shows a wait dialog, and then always starts GetNotTask. The task puts the reply
 * in res and signals onProgressUpdate, which rebuilds the adapter on the UI thread. Tapping a row
 * opens a dialog with that row's title, text and icon.
 */
package com.briretix.ehteraz.Fragments;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.briretix.ehteraz.CustomListView;
import com.briretix.ehteraz.Logging.OrbisLogging;
import com.briretix.ehteraz.R;
import com.briretix.ehteraz.Utils.Constants;

import java.util.ArrayList;
import java.util.List;

public class Notification extends Fragment {

    /**
     * Each fetch takes the base URL first and then the saved identifier. doInBackground chooses
     * which of the three fetches runs from the saved preferences.
     */
    private native String getNotificationQID(String urlv3 ,String ID);
    private native String getNotificationDOC(String urlv3 ,String ID, String type);
    private native String getNotificationVISA(String urlv3 ,String ID);
    private native  String getDBNot();

    /**
     * Stored copy, read once each time the view is created.
     */
    private String oldRes;
    /**
     * Server reply, or an exception message. The background thread writes it before calling
     * publishProgress, and onProgressUpdate then reads it on the UI thread.
     */
    private String res;
    /**
     * Set from lang in onCreateView. It picks the English or Arabic dialog strings and is passed
     * to CustomListView.
     */
    private boolean isEnglish;
    private ListView lv;
    private String lang;
    /**
     * Kept in a field because GetNotTask reads the saved identifiers from it on its own thread.
     */
    SharedPreferences preferences;
    /**
     * Created only when there is no stored copy to show, and null otherwise, which is why
     * onProgressUpdate checks it before dismissing.
     */
    private ProgressDialog loadingDialog;

    String TAG = Notification.class.getSimpleName();

    public Notification() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        preferences= PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // A missing language setting counts as English, and any other value gives the Arabic
        // texts.
        lang = preferences.getString(Constants.LANG_PREF,"en");
        isEnglish = lang.equalsIgnoreCase("en");
        // Inflate the layout for this fragment
        final View v = inflater.inflate(R.layout.fragment_notification, container, false);
        lv = (ListView) v.findViewById(R.id.notlayout);

        //Show old data from db
        List<String> coms_name= new ArrayList<String>();
        List<String> coms_detail= new ArrayList<String>();
        List<String> coms_date= new ArrayList<String>();
        List<Integer> coms_value= new ArrayList<Integer>();




        // Stored text longer than five characters is treated as holding records and is shown at
        // once. Shorter text leaves the list empty and shows a wait dialog until the fetch
        // answers.
        oldRes=getDBNot();
        if (oldRes.length()>5 ) {

            // Gives one segment per record. Only the first segment keeps the text before its first
            // brace, and the key searches skip over it.
            String[] all = oldRes.split(",\\{");
            //Listing data from json parsing

            String nameKeyTag = "notName\":";
            String detailsKeyTag = "notContentArabic\":";
            String detailsKeyTagEn = "notContentEnglish\":";
            String valueKeyTag = "notTypeName\":";
            String dateKeyTag = "notDate\":";

            String nameKeyTagAr = "notNameArabic\":";

            // End markers: each field runs from its key to the next marker. A segment must hold,
            // in this order, name, Arabic name, Arabic content, English content, status, type and
            // date, with the date last before the closing brace.
            String nameEnd = ",\"notNameArabic";
            String nameArEnd = ",\"notContentArabic";
            String detailsEnd = ",\"notContentEnglish";

            String detailsEnEnd = ",\"notStatus";
            String valueEnd = ",\"notDate";


            for (String apt : all) {
                int nameposF = apt.indexOf(nameKeyTag);
                int nameposE = apt.indexOf(nameEnd);
                int nameArposF = apt.indexOf(nameKeyTagAr);
                int nameArposE = apt.indexOf(nameArEnd);
                int detailposEn = apt.indexOf(detailsKeyTagEn);
                int detailposEnE = apt.indexOf(detailsEnEnd);
                int detailposF = apt.indexOf(detailsKeyTag);
                int detailposE = apt.indexOf(detailsEnd);
                int valueposF = apt.indexOf(valueKeyTag);
                int valueposE = apt.indexOf(valueEnd);
                int dateposF = apt.indexOf(dateKeyTag);
                int dateposE = apt.indexOf("}");

                // Example: a segment holding "notName":"Alert","notNameArabic":... gives temp1 as
                // "Alert" with its quotes, and the quote trimming below leaves Alert. A missing
                // key gives -1 from indexOf, and substring then throws.
                String temp1 = apt.substring(nameposF + nameKeyTag.length(), nameposE);
                String temp1Ar = apt.substring(nameArposF + nameKeyTagAr.length(), nameArposE);
                String temp2 = apt.substring(detailposF + detailsKeyTag.length(), detailposE);
                String temp2En = apt.substring(detailposEn + detailsKeyTagEn.length(), detailposEnE);
                String temp3 = apt.substring(valueposF + valueKeyTag.length(), valueposE);
                // The date slice ends at the first "}", so the date is taken only when it is the
                // last field of its record.
                String temp4 = apt.substring(dateposF + dateKeyTag.length(), dateposE);

                // Keeps the text between the first and last quote of each slice, so inner quotes
                // stay and only the outer pair is dropped.
                String namet = temp1.substring(temp1.indexOf("\"") + 1, temp1.lastIndexOf("\""));
                String nameAr = temp1Ar.substring(temp1Ar.indexOf("\"") + 1, temp1Ar.lastIndexOf("\""));
                String det = temp2.substring(temp2.indexOf("\"") + 1, temp2.lastIndexOf("\""));
                String detEn = temp2En.substring(temp2En.indexOf("\"") + 1, temp2En.lastIndexOf("\""));
                String val = temp3.substring(temp3.indexOf("\"") + 1, temp3.lastIndexOf("\""));

                String dateStr = temp4.substring(temp4.indexOf("\"") + 1, temp4.lastIndexOf("\""));

                namet = namet.trim();
                nameAr = nameAr.trim();
                det = det.trim();
                detEn = detEn.trim();
                val = val.trim();
                dateStr = dateStr.trim();
                // Every T in the date text becomes a space. For a value shaped like
                // yyyy-MM-ddThh:mm, the date and time are then shown with a space between them.
                dateStr = dateStr.replace("T", " ");

                // Every list inserts at index 0, so records are shown in reverse order of the
                // text: A, B, C appear as C, B, A. Each list grows by exactly one entry per
                // record.
                if (lang.equalsIgnoreCase("en")) {
                    coms_detail.add(0, detEn);
                    coms_name.add(0, namet);
                } else {
                    coms_detail.add(0, det);
                    coms_name.add(0, nameAr);
                }

                coms_date.add(0, dateStr);


                // Only these four type names, matched ignoring case and spelled exactly as here,
                // have an icon; any other gets 0, no icon, so every row keeps its own entry.
                if (val.equalsIgnoreCase("Adviosary")) {
                    coms_value.add(0, R.drawable.advisory);
                } else if (val.equalsIgnoreCase("WarningBlue")) {
                    coms_value.add(0, R.drawable.warblue);
                } else if (val.equalsIgnoreCase("WarningRed")) {
                    coms_value.add(0, R.drawable.warred);
                } else if (val.equalsIgnoreCase("Announcement")) {
                    coms_value.add(0, R.drawable.announcement);
                } else {
                    coms_value.add(0, 0);
                }

            }

            // Final so the click listener can capture them. The row position indexes them
            // directly, which holds only because the adapter receives these same arrays.
            final String[] name = coms_name.toArray(new String[coms_name.size()]);
            final String[] detail = coms_detail.toArray(new String[coms_detail.size()]);
            final String[] date = coms_date.toArray(new String[coms_date.size()]);
            final Integer[] value = coms_value.toArray(new Integer[coms_value.size()]);


            // CustomListView receives the four parallel arrays and the language flag.
            final CustomListView adapter = new CustomListView(getActivity(), name, detail, date, value, isEnglish);
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    // The title, message and icon all come from the tapped row's index in the
                    // captured arrays.
                    alertDialogBuilder.setTitle(name[position]);
                    alertDialogBuilder.setMessage(detail[position]).setIcon(value[position]);

                    // The dialog can be closed with back or by touching outside it, as well as by
                    // its button.
                    alertDialogBuilder.setCancelable(true);

                    // Only the button label differs by language; both buttons just cancel the
                    // dialog.
                    if (isEnglish) {
                        alertDialogBuilder.setPositiveButton(getString(R.string.closee),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                    } else {
                        alertDialogBuilder.setPositiveButton(getString(R.string.closea),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                    }

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();

                }
            });


        } else {
            // Shown only when there is no stored copy. A touch outside does not close it;
            // onProgressUpdate dismisses it once the task reports.
            loadingDialog = new ProgressDialog(getActivity());
            if (isEnglish) {
                loadingDialog.setMessage(getString(R.string.wait));
            } else {
                loadingDialog.setMessage(getString(R.string.waita));
            }
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }


        // Runs every time the view is created, even after the stored copy was shown, so the list
        // is replaced when a fresh reply parses.
        GetNotTask getData = new GetNotTask(getActivity());
        getData.execute();

        return v;
    }

    /**
     * An inner class, so it uses the fragment's preferences, res, lang, lv and native methods
     * directly.
     */
    class GetNotTask extends AsyncTask<Object, String, Void> {

        Context mContext;


        public GetNotTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Object... params) {
            try {
                // The saved settings pick the request. QID is used when IS_QID_PREF is true or
                // absent. Otherwise the visa number is used when IS_DOC_PREF is false or absent.
                // Otherwise the document number is sent with its type. Missing values send the
                // defaults written here.
                if (preferences.getBoolean(Constants.IS_QID_PREF,true)) {
                    String myQID = preferences.getString(Constants.QID_PREF,"000");
                    // Identifiers listed in Constants.bypass_IDs are sent to Constants.bypass_url,
                    // and all others to Constants.url.
                    if (Constants.bypass_IDs.contains(myQID)) {
                        OrbisLogging.Logd(TAG, "Bypassing moi address");
                        res = getNotificationQID(Constants.bypass_url,myQID);
                    }
                    else {
                        res = getNotificationQID(Constants.url , myQID);
                    }
                } else if (!preferences.getBoolean(Constants.IS_DOC_PREF,false)) {
                    String myVISA = preferences.getString(Constants.VISA_PREF,"0000");
                    res = getNotificationVISA(Constants.url, myVISA);
                } else {
                    String myDOC = preferences.getString(Constants.DOC_PREF,"0000");
                    String myTYPE = preferences.getString(Constants.DOC_TYPE_PREF,"0");
                    res = getNotificationDOC(Constants.url,myDOC,myTYPE);
                }
                // An empty reply, or KEYERROR in any case, reports "0", and the list stays as it
                // was. Only "1" makes onProgressUpdate parse res.
                if (res.length() == 0) {
                    publishProgress("0");
                } else if (res.equalsIgnoreCase("KEYERROR")) {
                    publishProgress("0");
                } else publishProgress("1");

            } catch (Exception e) {
                // Any exception, including one from a native call, puts its message in res and
                // reports "0". onProgressUpdate reads only the first value, so the message is not
                // shown.
                res = e.getMessage();
                publishProgress("0", res);
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {

            List<String> coms_name = new ArrayList<String>();
            List<String> coms_detail = new ArrayList<String>();
            List<String> coms_date = new ArrayList<String>();
            List<Integer> coms_value= new ArrayList<Integer>();

            String result = progress[0];
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            try {
                if (result.equals("1")) {
                    // Same parsing as in onCreateView, applied to res. The two copies must follow
                    // the same record layout.
                    String[] all = res.split(",\\{");
                    //Listing data from json parsing

                    String nameKeyTag = "notName\":";
                    String detailsKeyTag = "notContentArabic\":";
                    String detailsKeyTagEn = "notContentEnglish\":";
                    String valueKeyTag = "notTypeName\":";
                    String dateKeyTag = "notDate\":";

                    String nameKeyTagAr = "notNameArabic\":";

                    String nameEnd = ",\"notNameArabic";
                    String nameArEnd = ",\"notContentArabic";
                    String detailsEnd = ",\"notContentEnglish";

                    String detailsEnEnd = ",\"notStatus";
                    String valueEnd = ",\"notDate";


                    for (String apt : all) {
                        int nameposF = apt.indexOf(nameKeyTag);
                        int nameposE = apt.indexOf(nameEnd);
                        int nameArposF = apt.indexOf(nameKeyTagAr);
                        int nameArposE = apt.indexOf(nameArEnd);
                        int detailposEn = apt.indexOf(detailsKeyTagEn);
                        int detailposEnE = apt.indexOf(detailsEnEnd);
                        int detailposF = apt.indexOf(detailsKeyTag);
                        int detailposE = apt.indexOf(detailsEnd);
                        int valueposF = apt.indexOf(valueKeyTag);
                        int valueposE = apt.indexOf(valueEnd);
                        int dateposF = apt.indexOf(dateKeyTag);
                        int dateposE = apt.indexOf("}");

                        String temp1 = apt.substring(nameposF + nameKeyTag.length(), nameposE);
                        String temp1Ar = apt.substring(nameArposF + nameKeyTagAr.length(), nameArposE);
                        String temp2 = apt.substring(detailposF + detailsKeyTag.length(), detailposE);
                        String temp2En = apt.substring(detailposEn + detailsKeyTagEn.length(), detailposEnE);
                        String temp3 = apt.substring(valueposF + valueKeyTag.length(), valueposE);
                        String temp4 = apt.substring(dateposF + dateKeyTag.length(), dateposE);

                        String namet = temp1.substring(temp1.indexOf("\"") + 1, temp1.lastIndexOf("\""));
                        String nameAr = temp1Ar.substring(temp1Ar.indexOf("\"") + 1, temp1Ar.lastIndexOf("\""));
                        String det = temp2.substring(temp2.indexOf("\"") + 1, temp2.lastIndexOf("\""));
                        String detEn = temp2En.substring(temp2En.indexOf("\"") + 1, temp2En.lastIndexOf("\""));
                        String val = temp3.substring(temp3.indexOf("\"") + 1, temp3.lastIndexOf("\""));

                        String dateStr = temp4.substring(temp4.indexOf("\"") + 1, temp4.lastIndexOf("\""));

                        namet = namet.trim();
                        nameAr = nameAr.trim();
                        det = det.trim();
                        detEn = detEn.trim();
                        val = val.trim();
                        dateStr = dateStr.trim();
                        dateStr = dateStr.replace("T", " ");

                        if (lang.equalsIgnoreCase("en")) {
                            coms_detail.add(0, detEn);
                            coms_name.add(0, namet);
                        } else {
                            coms_detail.add(0, det);
                            coms_name.add(0, nameAr);
                        }

                        coms_date.add(0, dateStr);


                        // Only these four type names have an icon, matched ignoring case; any
                        // other gets 0, no icon.
                        if (val.equalsIgnoreCase("Adviosary")) {
                            coms_value.add(0, R.drawable.advisory);
                        } else if (val.equalsIgnoreCase("WarningBlue")) {
                            coms_value.add(0, R.drawable.warblue);
                        } else if (val.equalsIgnoreCase("WarningRed")) {
                            coms_value.add(0, R.drawable.warred);
                        } else if (val.equalsIgnoreCase("Announcement")) {
                            coms_value.add(0, R.drawable.announcement);
                        } else {
                            coms_value.add(0, 0);
                        }

                    }

                    final String[] name = coms_name.toArray(new String[coms_name.size()]);
                    final String[] detail = coms_detail.toArray(new String[coms_detail.size()]);
                    final String[] date = coms_date.toArray(new String[coms_date.size()]);
                    final Integer[] value = coms_value.toArray(new Integer[coms_value.size()]);


                    // The new adapter and click listener replace those built from the stored copy,
                    // so taps now index the fresh arrays.
                    final CustomListView adapter = new CustomListView(getActivity(), name, detail, date, value, isEnglish);
                    lv.setAdapter(adapter);

                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                            alertDialogBuilder.setTitle(name[position]);
                            alertDialogBuilder.setMessage(detail[position]).setIcon(value[position]);

                            alertDialogBuilder.setCancelable(true);

                            if (isEnglish) {
                                alertDialogBuilder.setPositiveButton(getString(R.string.closee),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                            } else {
                                alertDialogBuilder.setPositiveButton(getString(R.string.closea),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                            }

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();

                        }
                    });

                }



            } catch (Exception e) {
                // A parse failure is only printed. setAdapter runs after all parsing, so the list
                // shown before, if any, stays on screen.
                e.printStackTrace();
            }
        }
        @Override
        protected void onPostExecute(Void result) {
        }
    }
}
