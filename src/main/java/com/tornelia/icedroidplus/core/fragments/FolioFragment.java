/*
 * Shows the signed-in guest's folio: the list of charges from a web service, their summed total
 * and an express-checkout button. loadFragment binds the views and makes a charge tap open
 * FolioDetailFragment in a side container. It then checks whether the check-out date falls on
 * today and calls loadData; the refresh button calls loadData again. loadData runs on a plain
 * thread: it fetches the charges, sums them into new Money objects and publishes them on the UI
 * thread, then reads the express-checkout setting and shows the button only when that setting is
 * "on" and today is the check-out day. The express-checkout click reads the totals last published
 * by loadData and sends them, with the guest's details, in a one-way XML request on another
 * thread.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.OrderInfoAdapter;
import com.tornelia.icedroidplus.core.domain.GuestUserInfo;
import com.tornelia.icedroidplus.core.domain.OrderInfo;
import com.tornelia.icedroidplus.core.enums.RequestType;
import com.tornelia.icedroidplus.core.global.domain.Money;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCalendarManager;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.XMLBuilder;

import java.util.List;

import org.joda.time.DateTime;

public class FolioFragment extends BaseIceFragment {

    // Constants
    public static final String TAG = "FolioFragment";

    // App Variables
    private GuestUserInfo user;
    /**
     * Totals from the most recent successful loadData, replaced on the UI thread; until then they
     * hold fresh Money objects. The express-checkout click reads them.
     */
    private Money totalServiceFee = new Money();
    private Money totalTax = new Money();
    private Money totalGratuity = new Money();
    private Money totalPrice = new Money();
    /**
     * Set in loadFragment when the check-out date falls within today; loadData reads it from its
     * background thread before showing the express-checkout button.
     */
    private boolean expressCheckoutEnabled;

    // Interface Elements
    private TextViewPlus title;
    private TextViewPlus total;
    private TextViewPlus totalLabel;
    private ButtonPlus expressCheckout;
    private ProgressBar progress;
    private ListView chargeList;
    private ImageButton back;
    private ImageButton refresh;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The shared guest singleton; its ids, name, room and check-out date are read later in
        // this class.
        user = GuestUserInfo.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, R.layout.folio_fragment_layout);
        return view;
    }

    @Override
    public void loadFragment()
    {
        // Bind elements
        view.findViewById(R.id.foliofragmentlayout_summary).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
        title = (TextViewPlus) view.findViewById(R.id.foliofragmentlayout_title);
        total = (TextViewPlus)view.findViewById(R.id.foliofragmentlayout_total);
        totalLabel = (TextViewPlus)view.findViewById(R.id.foliofragmentlayout_totallabel);
        progress = (ProgressBar) view.findViewById(R.id.foliofragmentlayout_progress);
        chargeList = (ListView) view.findViewById(R.id.foliofragmentlayout_chargeslist);
        chargeList.setSelector(mTheme.profileListItemSelector(context));
        chargeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Load fragment
                OrderInfo orderInfo = (OrderInfo) parent.getItemAtPosition(position);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                // Load content fragment
                Bundle bundle = new Bundle();
                bundle.putParcelable("orderInfo", orderInfo);
                FolioDetailFragment folioDetailFragment = new FolioDetailFragment();
                folioDetailFragment.setArguments(bundle);
                // Tagged with getIdentifierTag() so the detail's back button can find it by tag;
                // it is not added to the back stack, so each tap replaces the previous detail.
                fragmentTransaction.replace(R.id.foliofragmentlayout_foliodetail, folioDetailFragment, folioDetailFragment.getIdentifierTag());
                fragmentTransaction.commit();
            }
        });

        // Build express checkout button
        expressCheckout = (ButtonPlus)view.findViewById(R.id.foliofragmentlayout_expresscheckout);
        expressCheckout.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
        expressCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are captured as strings when the button is pressed: the total in currency
                // format, the service charge and tax in exact format. Gratuity is not sent.
                final String total = totalPrice.toCurrencyString();
                final String serviceCharge = totalServiceFee.toExactString();
                final String tax = totalTax.toExactString();

                // Show the express checkout dialog with the folio total
                Bundle bundle = new Bundle();
                // The dialog receives only the formatted total, under "total".
                bundle.putString("total", total);

                ExpressCheckoutDialogFragment expressCheckoutDialog = new ExpressCheckoutDialogFragment();
                expressCheckoutDialog.setArguments(bundle);
                expressCheckoutDialog.setOnSubmitExpressCheckoutListener(new ExpressCheckoutDialogFragment.OnSubmitExpressCheckoutListener() {
                    @Override
                    public void onSubmit(final String emailAddress) {
                        // Submit one way request
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                XMLBuilder builder = new XMLBuilder();
                                builder.addField("GuestId", user.guestUserId);
                                builder.addField("GuestName", user.guestName);
                                builder.addField("RoomID", user.roomNo);
                                builder.addField("LanguageId", PropertyLanguage.getInstance().getLanguageId(context));
                                builder.addField("CheckoutEmail", emailAddress);
                                builder.addField("ServiceCharge", serviceCharge);
                                builder.addField("Tax", tax);
                                builder.addField("Total", total);
                                // The endpoint is the configured base URL plus the submit path
                                // from RequestType.EXPRESS_CHECKOUT.
                                Utility.makeCallXML(GlobalSettings.getInstance().icsUrl + RequestType.EXPRESS_CHECKOUT.getSubmitUrl(), builder.toString());
                            }
                        });
                        thread.start();
                    }
                });
                expressCheckoutDialog.show(getFragmentManager(), "ExpressCheckoutDialogFragment");
            }
        });

        // Express checkout is only offered on the checkout day
        DateTime now = IceCalendarManager.getInstance().withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0);
        if (user.checkOutDate.isAfter(now) && user.checkOutDate.isBefore(now.plusDays(1))) {
            expressCheckoutEnabled = true;
        }

        // Build refresh button
        refresh = (ImageButton) view.findViewById(R.id.foliofragmentlayout_refresh);
        refresh.setImageDrawable(mTheme.browserRefreshSelector(context));
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadData();
            }
        });

        // Build back button (phone specific)
        if (!Utility.isTabletDevice(getActivity())) {
            back = (ImageButton) view.findViewById(R.id.foliofragmentlayout_back);
            back.setImageDrawable(mTheme.browserBackSelector(context));
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    // Removes the fragment registered under TAG, which closes the folio screen.
                    fragmentTransaction.remove(fragmentManager.findFragmentByTag(TAG));
                    fragmentTransaction.commit();
                }
            });
        }

        // Load Transaction Data
        loadData();
    }

    @Override
    protected void setIceDescriptions()
    {
        // Uses views bound in loadFragment, so it must run only after loadFragment has run.
        title.setText(IceDescriptions.get("profile", "folioLabel"));
        totalLabel.setText(IceDescriptions.get("profile", "folioTotalLabel"));
        expressCheckout.setText(IceDescriptions.get("profile", "folioExpressCheckoutLabel"));
    }

    private void loadData()
    {
        // The list stays hidden while loading. On failure only the progress bar is hidden, so the
        // list stays hidden until a later load succeeds.
        progress.setVisibility(View.VISIBLE);
        chargeList.setVisibility(View.GONE);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Retrieve data
                JSONBuilder builder = new JSONBuilder();
                // The request body is JSON with the guest id only; the response is parsed as a
                // list of charges.
                builder.addField("guestId", GuestUserInfo.getInstance().guestUserId);

                ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSMyAccount.asmx/GetFolioCharge", builder.toString());
                if (response.success()){
                    // Parse response
                    final List<OrderInfo> orderInfoItems = OrderInfo.parseJsonList(response.mResponse);

                    // Fresh total values for this load, published on the UI thread
                    final Money serviceFee = new Money();
                    final Money tax = new Money();
                    final Money gratuity = new Money();
                    final Money price = new Money();

                    // Calculate new total values
                    for(OrderInfo oi : orderInfoItems){
                        // add returns the new sum, which is stored back into value; for example,
                        // fees of 1.50 and 2.25 give 3.75.
                        serviceFee.value = serviceFee.add(oi.serviceFee);
                        tax.value = tax.add(oi.tax);
                        gratuity.value = gratuity.add(oi.gratuity);
                        price.value = price.add(oi.price);
                    }

                    // A separate copy of the price total, used only for the displayed amount.
                    final Money finalTotal = new Money(price.value);

                    // The UI update is posted to the main thread because views must not be touched
                    // from this worker thread.
                    safeRunOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            totalServiceFee = serviceFee;
                            totalTax = tax;
                            totalGratuity = gratuity;
                            totalPrice = price;
                            chargeList.setAdapter(new OrderInfoAdapter(getActivity(), orderInfoItems));

                            // Show Folio total
                            total.setText(finalTotal.toCurrencyString());
                            progress.setVisibility(View.GONE);
                            chargeList.setVisibility(View.VISIBLE);
                        }
                    });
                }
                else{
                    safeRunOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                        }
                    });
                }

                // Determine express checkout availability
                builder = new JSONBuilder();
                builder.addField("key", "EXPRESS_CHECKOUT_ON_OFF");

                response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSSystemFunction.asmx/GetSettingValueByKey", builder.toString());
                if (response.success()) {
                    String value = response.mResponse;

                    // The setting match is case-insensitive. The button is only ever made visible
                    // here, so its hidden state must come from the layout.
                    if (expressCheckoutEnabled && value.equalsIgnoreCase("on")) {
                        safeRunOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                expressCheckout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        });
        thread.start();
    }
}
