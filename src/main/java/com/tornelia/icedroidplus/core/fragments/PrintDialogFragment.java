/*
 * Shows a dialog that finds printers near the device's location, lets the user pick one and enter
 * an email address, then uploads the held picture as a PNG print job. onCreateView sizes the
 * window and asks IceLocationManager for a location. The listener then either starts
 * searchForPrinters or shows a location error. The search runs on a pool thread and fills
 * printers; on success the list is shown, and tapping a row stores selectedPrinter and switches to
 * the email form. Print runs valid() and then submitPrintJob, whose background upload, like a
 * failed search, ends in displayDialogEndingMessage, which replaces the list, form and progress
 * with a closing message.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Bitmap;
import android.graphics.Picture;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.EditTextPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.PrinterAdapter;
import com.tornelia.icedroidplus.core.domain.PrinterOnInfo;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.location.IceLocationManager;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceValidator;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.xml.PrinterOnXmlParser;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * view, context and mTheme are not declared here and come from the base class; loadFragment and
 * setIceDescriptions read them.
 */
public class PrintDialogFragment extends BaseIceDialogFragment
{

    // ###########################################################################
    // Constants
    // ###########################################################################

    public final static String TAG = "PrintDialogFragment";

    // ###########################################################################
    // Variables
    // ###########################################################################

    private Location lastLocation;
    /**
     * Assigned on the search task's background thread and read on the UI thread in onPostExecute
     * and the row click handler. A null or empty parse result counts as a failed search.
     */
    private List<PrinterOnInfo> printers;
    /**
     * Set when a list row is tapped and cleared by back; submitPrintJob sends its printerId as the
     * job destination, so printing needs a row tap after any back press.
     */
    private PrinterOnInfo selectedPrinter;
    /**
     * Only the one-argument constructor sets this, and that instance is retained, so the picture
     * outlives a configuration change such as rotation.
     */
    private Picture picture;

    // ###########################################################################
    // Views
    // ###########################################################################

    private LinearLayout emailLayout;
    private LinearLayout messageLayout;
    private ListView printerList;
    private ImageButton close;
    private ProgressBar progress;
    private ImageButton back;
    private ButtonPlus print;
    private TextViewPlus emailHeader;
    private EditTextPlus email;
    private TextViewPlus emailError;
    private TextViewPlus messageLabel;


    // ###########################################################################
    // Constructors
    // ###########################################################################

    public PrintDialogFragment()
    {
        super();
    }

    /**
     * The picture is held only in a field and not in arguments, so the instance is retained
     * across a configuration change instead of being recreated without it.
     */
    public PrintDialogFragment(Picture picture)
    {
        this.picture = picture;
        setRetainInstance(true);
    }

    // ###########################################################################
    // Overridden Methods
    // ###########################################################################

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base call inflates the layout into the view field that the rest of this method and
        // loadFragment use.
        super.onCreateView(inflater, R.layout.print_dialog_fragment_layout);
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        int intendedWidth = getActivity().getResources().getInteger(R.integer.print_dialog_width);
        int intendedHeight = getActivity().getResources().getInteger(R.integer.print_dialog_height);
        // The resource integers are treated as dp and converted to pixels, e.g. a width of 400 on
        // a screen with density 2.0 becomes 800 pixels.
        lp.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidth, getActivity().getResources().getDisplayMetrics());
        lp.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeight, getActivity().getResources().getDisplayMetrics());
        // The dim amount only takes effect because FLAG_DIM_BEHIND is added just after the
        // attributes are set.
        lp.dimAmount = 0.8f;
        getDialog().getWindow().setAttributes(lp);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().setCanceledOnTouchOutside(true);
        // The root view gets the same pixel width and height as the window.
        view.setLayoutParams(lp);
        IceLocationManager locationManager = IceLocationManager.getInstance();
        // Everything after this depends on locationListener. Because this runs in every
        // onCreateView, a retained instance that gets a new view after rotation looks up the
        // location and searches for printers again.
        locationManager.getLocation(getActivity(), locationListener);
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // The retained dialog is only hidden here, so its pending dismiss message must not remove
        // the fragment once the new activity shows it again.
        if (getDialog() != null)
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    //@formatter:off

    @Override
    protected void loadFragment()
    {

        //-- Header
        view.findViewById(R.id.printdialog_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

        //-- Close
        close = (ImageButton) view.findViewById(R.id.printdialog_close);
        close.setImageDrawable(mTheme.closePressedSelector(context));

        //-- Back
        back = (ImageButton) view.findViewById(R.id.printdialog_back);
        back.setImageDrawable(mTheme.navBackButtonSelector(context));

        //-- Print
        print = (ButtonPlus) view.findViewById(R.id.printdialog_print);
        print.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));

        //-- Progress
        progress = (ProgressBar) view.findViewById(R.id.printdialog_progress);

        //-- Printer List
        printerList = (ListView) view.findViewById(R.id.printdialog_printerlist);
        printerList.setSelector(mTheme.profileListItemSelector(context));

        //-- Email Layout
        emailLayout = (LinearLayout) view.findViewById(R.id.printdialog_emaillayout);

        //-- Email Header
        emailHeader = (TextViewPlus) view.findViewById(R.id.printdialog_emailheader);

        //-- Email
        email = (EditTextPlus) view.findViewById(R.id.printdialog_emailaddress);
        email.setBackgroundDrawable(mTheme.fieldBgSelector(context));
        email.setHintTextColor(mTheme.textHintSelector(context));

        //-- Email Error
        emailError = (TextViewPlus) view.findViewById(R.id.printdialog_emailerror);

        //-- Message Layout
        messageLayout = (LinearLayout) view.findViewById(R.id.printdialog_messageLayout);

        //-- Label
        messageLabel = (TextViewPlus) view.findViewById(R.id.printdialog_message);

        //-- Listeners
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        // Returns from the email form to the printer list and greys out print again. Print is made
        // INVISIBLE rather than GONE, so it keeps its place in the layout.
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                back.setVisibility(View.GONE);
                close.setVisibility(View.VISIBLE);
                emailLayout.setVisibility(View.GONE);
                printerList.setVisibility(View.VISIBLE);
                print.setVisibility(View.INVISIBLE);
                print.setAlpha(0.5f);
                print.setEnabled(false);
                emailError.setVisibility(View.INVISIBLE);
                selectedPrinter = null;
            }
        });

        // position indexes printers directly; this lines up because the adapter was built from
        // that same list in onPostExecute.
        printerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                close.setVisibility(View.GONE);
                back.setVisibility(View.VISIBLE);
                printerList.setVisibility(View.GONE);
                emailLayout.setVisibility(View.VISIBLE);
                print.setAlpha(1.0f);
                print.setEnabled(true);
                print.setVisibility(View.VISIBLE);
                selectedPrinter = printers.get(position);
            }
        });

        // Nothing happens unless valid() passes. The form is then locked, with back disabled and
        // hidden and close the only control while the upload runs. Print is not re-enabled
        // afterwards, since both outcomes of submitPrintJob end in displayDialogEndingMessage.
        print.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (valid())
                {
                    print.setEnabled(false);
                    print.setAlpha(0.5f);
                    back.setEnabled(false);
                    back.setAlpha(0.5f);
                    back.setVisibility(View.INVISIBLE);
                    close.setVisibility(View.VISIBLE);
                    emailLayout.setVisibility(View.GONE);
                    progress.setVisibility(View.VISIBLE);
                    submitPrintJob();
                }
            }
        });

        // Only valid() shows the error label; giving the field focus again hides it so the user
        // can retype.
        email.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                if (hasFocus)
                {
                    emailError.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    @Override
    protected void setIceDescriptions()
    {
        emailHeader.setText(IceDescriptions.get("printer", "printerOnUserEmailLabel"));
        print.setText(IceDescriptions.get("printer", "printerOnPrintButtonLabel"));
        email.setHint(IceDescriptions.get("printer", "printerOnUserEmailHint"));
    }

    //@formatter:on

    // ###########################################################################
    // Private Methods
    // ###########################################################################

    /**
     * This method is responsible searching for available printers near the user's
     * current location.
     */
    private void searchForPrinters()
    {
        // The network call and XML parsing run on the thread pool, and onPostExecute updates the
        // views. lastLocation must already be set, which the location listener does before calling
        // this.
        new AsyncTask<Object, Object, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object[] objects)
            {
                Boolean result;
                // Once the fragment is detached there is no activity to read the version string
                // from, so the search reports failure without a request.
                if (getActivity() == null)
                {
                    result = false;
                }
                else
                {
                    // The query is built by appending parameters one by one. The location goes as
                    // latitude,longitude, e.g. 45.5,-73.6. The radius from GlobalSettings is sent
                    // with km as its unit.
                    String printerSearchUrl = "https://www.printeron.net/DirSearch";
                    printerSearchUrl += "?ponAPIfunc=DirSearch";
                    printerSearchUrl += "&clientAPIver=1.4.1";
                    printerSearchUrl += "&clientSWKey=" + GlobalSettings.getInstance().rsPrinterOnApiKey;
                    printerSearchUrl += "&clientSWName=ExampleClient";
                    printerSearchUrl += "&clientSWVer=" + getActivity().getString(R.string.version);
                    printerSearchUrl += "&geoLocation=" + lastLocation.getLatitude() + "," + lastLocation.getLongitude();
                    printerSearchUrl += "&geoProximity=" + String.valueOf(GlobalSettings.getInstance().printerOnSearchRadius);
                    printerSearchUrl += "&geoProximityUnits=km";
                    ServiceResponse response = Utility.post(printerSearchUrl, null, "application/xml", true);
                    IceLogger.d(TAG, "PrinterOn DirSearch response: " + response);
                    printers = PrinterOnXmlParser.parseDirSearchXmlResponse(response.mResponse);
                    // A null or empty list both yield false, so the user gets the printer-location
                    // error rather than an empty list.
                    result = !(printers == null || printers.size() == 0);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                if (success)
                {
                    // Reached only with a non-empty list; the adapter gets the same printers list
                    // that the click handler indexes.
                    printerList.setAdapter(new PrinterAdapter(getActivity(), printers));
                    printerList.setVisibility(View.VISIBLE);
                    progress.setVisibility(View.GONE);
                }
                else
                {
                    displayDialogEndingMessage(IceDescriptions.get("printer", "printerOnErrorLocatingPrinters"));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This method responsible for displaying message
     *
     * @param message display message to the user.
     */
    private void displayDialogEndingMessage(String message)
    {
        // The dialog's final state: only the message and close stay visible. With back gone and
        // the list hidden, no handler in this class can bring the list or form back.
        progress.setVisibility(View.GONE);
        printerList.setVisibility(View.GONE);
        emailLayout.setVisibility(View.GONE);
        back.setVisibility(View.GONE);
        print.setVisibility(View.INVISIBLE);
        messageLabel.setText(message);
        close.setVisibility(View.VISIBLE);
        messageLayout.setVisibility(View.VISIBLE);
    }

    /**
     * This method responsible submitting a print job
     */
    private void submitPrintJob()
    {
        new AsyncTask<Object, Object, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Object... objects)
            {
                Boolean result;
                HttpURLConnection connection;
                try
                {
                    final String printUrl = "https://www.printeron.net/DocApi";
                    // The picture is rendered to a bitmap, written as a full-quality PNG to
                    // print.png in external storage, then reopened as a File for the multipart
                    // body; each job overwrites the same file.
                    Bitmap pictureBitmap = IceImageManager.getInstance().convertPictureToBitmap(picture);
                    FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/print.png");
                    pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    File printFile = new File(Environment.getExternalStorageDirectory() + "/print.png");
                    MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                    // Browser-compatible mode writes the part headers the way a browser form
                    // upload does.
                    builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                    builder.addTextBody("docAPIfunc", "DocProcess");
                    builder.addTextBody("clientSWKey", GlobalSettings.getInstance().rsPrinterOnApiKey);
                    builder.addTextBody("clientSWName", "ExampleClient");
                    builder.addTextBody("clientSWVer", getActivity().getString(R.string.version));
                    // The address was checked by valid() before this task started, and the
                    // destination is the id of the row the user tapped.
                    builder.addTextBody("userEmail", email.getText().toString());
                    builder.addTextBody("jobDestination", selectedPrinter.printerId);
                    builder.addTextBody("fileName", "print.png");
                    builder.addTextBody("mimeType", "image/png");
                    builder.addBinaryBody("documentURI", printFile);
                    HttpEntity httpEntity = builder.build();
                    connection = Utility.sendMultiPartPost(printUrl, httpEntity);
                    // Success needs an HTTP 200 and a body the parser accepts as a successful
                    // DocProcess. Any other status skips reading the body and returns false.
                    result = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                    if (result)
                    {
                        String responseBody = Utility.readStream(connection.getInputStream());
                        IceLogger.d(TAG, "PrinterOn DocProcess response:" + responseBody);
                        if (!PrinterOnXmlParser.isDocProcessSuccessful(responseBody))
                        {
                            result = false;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any exception, from writing the file, building the body or the connection,
                    // becomes false, so onPostExecute shows the printer error message.
                    e.printStackTrace();
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                if (success)
                {
                    displayDialogEndingMessage(IceDescriptions.get("printer", "printerOnPrintJobQueuedText"));
                }
                else
                {
                    displayDialogEndingMessage(IceDescriptions.get("printer", "printerOnPrinterErrorText"));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This method responsible for checking if form is valid
     *
     * @return is a valid form.
     */
    private boolean valid()
    {
        // Empty and malformed addresses share one error message. The label stays visible until
        // back is pressed or the field regains focus.
        boolean result = true;
        if (IceValidator.isFieldEmpty(email) || !IceValidator.isEmailValid(email))
        {
            emailError.setText(IceDescriptions.get("printer", "printerOnUserEmailInvalidText"));
            emailError.setVisibility(View.VISIBLE);
            result = false;
        }
        return result;
    }

    // ###########################################################################
    // Callbacks
    // ###########################################################################

    /**
     * This callback is responsible for handling the location of the user.
     */
    private IceLocationManager.OnLocationRetrievedListener locationListener = new IceLocationManager.OnLocationRetrievedListener()
    {
        // A null location means none could be retrieved, and the dialog ends with the
        // location-services error.
        @Override
        public void locationRetrieved(Location location)
        {
            if (location != null)
            {
                lastLocation = location;
                // searchForPrinters reads lastLocation from its background thread, so the field is
                // assigned before the call.
                searchForPrinters();
            }
            else
            {
                if (getActivity() != null)
                {
                    // The error touches views, so it is posted to the UI thread, and it is skipped
                    // once the fragment has no activity.
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            displayDialogEndingMessage(IceDescriptions.get("printer", "printerOnErrorLocationServices"));
                        }
                    });
                }
            }
        }
    };

}
