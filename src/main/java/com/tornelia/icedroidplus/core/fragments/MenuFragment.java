/*
 * Shows a horizontal strip of menu cards, taken from a "menus" argument or fetched on a worker
 * thread. The request depends on systemFunction: "viewalltransportation" loads the airline
 * boarding details, and any other value posts to the given url. For Transportation it also splices
 * in airline sections, and for Dining it adds the dining section. The result replaces menus and is
 * bound to a SubMenuAdapter on the UI thread, or else a no-data label replaces the spinner and the
 * view-all button. The view-all button opens AllMenusFragment and routes its navigation back
 * through this fragment's listener.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tornelia.android.widget.ActiveButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.SubMenuAdapter;
import com.tornelia.icedroidplus.core.domain.AirlineInfo;
import com.tornelia.icedroidplus.core.domain.CardMenu;
import com.tornelia.icedroidplus.core.domain.DiningInfo;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.TransportationInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseIceFragment {

	public static final String TAG = "MenuFragment";

	private ProgressBar progress;
	private TextViewPlus noDataLabel;
	private RecyclerView recyclerView;
    private ActiveButtonPlus viewAllButton;
    private ArrayList<ImageView> pageIndicators;
	private LinearLayout pageIndicatorLayout;
	private String url;
	private String menuId;
	private String mainMenuId;
    private int menuGridSize;

	private String systemFunction;
	private ViewPager pager;

	/**
	 * Replaced in onCreate by the "menus" argument whenever arguments exist, so it can be null
	 * there.
	 */
	private List<GenericMenu> menus = new ArrayList<GenericMenu>();
	/**
	 * One-shot flag: true when the arguments supplied menus, cleared by the first getMenus run so
	 * later calls hit the network.
	 */
	private boolean skipLoadingMenus = false;

	@Override
	public String getIdentifierTag() {
		return TAG;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			systemFunction = getArguments().getString("systemFunction");
			url = getArguments().getString("url");
			menuId = getArguments().getString("menuId");
			menus = getArguments().getParcelableArrayList("menus");
			mainMenuId = getArguments().getString("mainMenuId");

            if (Utility.isStringNullOrEmpty(mainMenuId)) {
				// A missing or empty main menu id is replaced by a fixed id, so the Links Menu
				// request never sends it empty.
				mainMenuId = "00000000-0000-0000-0000-000000000000";
			}

			if (menus != null) {
				skipLoadingMenus = true;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, R.layout.menus_fragment_layout);
        return view;
    }

    @Override
    public void loadFragment() {
        progress = (ProgressBar) view.findViewById(R.id.menusProgressIndicator);
        noDataLabel = (TextViewPlus) view.findViewById(R.id.menusNoData);
        recyclerView = (RecyclerView) view.findViewById(R.id.menusRecylerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        viewAllButton = (ActiveButtonPlus) view.findViewById(R.id.menusViewAllButton);
        viewAllButton.setCompoundDrawablesWithIntrinsicBounds(mTheme.iconViewAll(context), null, null, null);
        viewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (changeFragmentListener != null) {
                    AllMenusFragment fragment = new AllMenusFragment();
                    // The child's navigation requests are forwarded through this fragment's
                    // listener as it stands at click time.
                    fragment.setChangeFragmentListener(new ChangeFragmentListener() {
                        @Override
                        public void changeFragment(BaseIceFragment frag, String title, String img, float alpha) {
                            if (changeFragmentListener != null) {
                                changeFragmentListener.changeFragment(frag, title, img, alpha);
                            }
                        }
                    });
                    changeFragmentListener.changeFragment(fragment, IceDescriptions.get("home", "viewAllLabel"), null, 1f);
                }
            }
        });

        // The spinner stays until initializePaging or the no-data branch hides it.
        progress.setIndeterminate(true);
        getMenus();
    }

	@Override
	protected void setIceDescriptions() {
		noDataLabel.setText(IceDescriptions.get("home", "noDataText"));
        viewAllButton.setText(IceDescriptions.get("home", "viewAllLabel"));
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On tablets the adapter is rebuilt from the current menus after a configuration change;
        // other devices keep the existing one.
        if (Utility.isTabletDevice(getActivity())) {
            initializePaging();
        }
    }

    /**
     * Does nothing while menus is null; otherwise it installs a new adapter each call and swaps
     * the spinner for the list.
     */
    private void initializePaging() {
        if (menus != null) {
            SubMenuAdapter adapter = new SubMenuAdapter(context, menus, systemFunction, changeFragmentListener);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            progress.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            view.invalidate();
        }
    }

	private void getMenus() {
		// Every network call runs on this background thread, and each view change is posted back
		// through safeRunOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ServiceResponse response;

				if (!skipLoadingMenus) {
					// Menus that are already non-empty are reused, and only a missing or empty
					// list triggers a request.
					if (menus == null || menus.size() == 0) {
						if (systemFunction.equalsIgnoreCase("viewalltransportation")) {
							JSONBuilder builder = new JSONBuilder();
							builder.addField("guestId", user.guestUserId);
							builder.addField("languageId",
									PropertyLanguage.getInstance().getLanguageId(context));
							builder.addField("device", GlobalSettings.getInstance().deviceId);

							response = Utility
									.post(GlobalSettings.getInstance().icsUrl
											+ "WSTransportationService.asmx/getUserAirlineInfo",
											builder.toString());

							// On a failed response menus keeps its old value, which ends in the
							// no-data state when it was null or empty.
							if (response.success()) {
								AirlineInfo ai = AirlineInfo.parseJson(response.mResponse);
								List<GenericMenu> loaded = new ArrayList<GenericMenu>();
								if (ai != null) {
									loaded.addAll(ai.passBoardingInfo.passBoardingDetail);
								}
								menus = loaded;
							}
						} else {
							JSONBuilder builder = new JSONBuilder();
							builder.addField("guestId", user.guestUserId);
							builder.addField("languageId",
									PropertyLanguage.getInstance().getLanguageId(context));
							builder.addField("device", GlobalSettings.getInstance().deviceId);

							// Only the exact "Links Menu" value sends the menu ids; the other
							// checks ignore case.
							if (systemFunction.equals("Links Menu")) {
								builder.addField("menuId", menuId);
								builder.addField("mainmenuId", mainMenuId);
							}

							response = Utility.post(GlobalSettings.getInstance().icsUrl
									+ url, builder.toString());

							// Any follow-up request for Transportation or Dining only adds to the
							// list from this first response.
							if (response.success()) {
								final List<GenericMenu> loaded = CardMenu.parseJsonList(response.mResponse);
								if (systemFunction.equalsIgnoreCase("Transportation")) {
									// Get a list of transportation sections
									builder = new JSONBuilder();
									builder.addField("guestId", user.guestUserId);
									builder.addField("languageId",
											PropertyLanguage.getInstance().getLanguageId(context));
									builder.addField("device", GlobalSettings.getInstance().deviceId);

									response = Utility.post(GlobalSettings.getInstance().icsUrl
											+ "WSTransportationService.asmx/GetTransportationSections",
											builder.toString());

									if (response.success()) {
										TransportationInfo transportationInfo = TransportationInfo.parseJson(response.mResponse);

										if (transportationInfo != null && transportationInfo.transportationSections != null) {
											// Only the first section whose function is "Airline
											// Information" is handled; the break ends the scan
											// even when its request fails.
											for (int i = 0; i < transportationInfo.transportationSections.size(); i++) {
												GenericMenu transportationSection = transportationInfo.transportationSections.get(i);

												if (transportationSection.systemFunction
														.equalsIgnoreCase("Airline Information")) {
													builder = new JSONBuilder();
													builder.addField("guestId", user.guestUserId);
													builder.addField("languageId",
															PropertyLanguage.getInstance().getLanguageId(context));
													builder.addField("device", GlobalSettings.getInstance().deviceId);

													response = Utility.post(GlobalSettings.getInstance().icsUrl
																	+ "WSTransportationService.asmx/getUserAirlineInfo",
															builder.toString());

													// The airline cards go first when the airline
													// section leads the section list, otherwise they are
													// appended; with three cards loaded and the airline
													// section at index 2, they are inserted at position
													// 3.
													int airTransportationPosition = i == 0 ? 0 : loaded.size();
													if (response.success()) {
														AirlineInfo ai = AirlineInfo.parseJson(response.mResponse);
														if (ai != null) {
															if (ai.orderedAirlineMenus != null) {
																// Walking backwards while inserting at one fixed
																// position keeps the original order: inserting C,
																// then B, then A gives A, B, C.
																for (int f = ai.orderedAirlineMenus.size() - 1; f >= 0; f--) {
																	loaded.add(airTransportationPosition, ai.orderedAirlineMenus.get(f));
																}
															} else {
																// The string "null" marks a section with no order; a
																// single card is added in these two cases and both
																// otherwise.
																if (ai.arrivalDeparturesInfo.sectionOrder.equals("null") && ai.arrivalDeparturesInfo.systemFunction.equals("Flight Information")) {
																	loaded.add(airTransportationPosition, ai.passBoardingInfo);
																} else if (ai.passBoardingInfo.sectionOrder.equals("null") && ai.passBoardingInfo.systemFunction.equals("Airline Information")) {
																	loaded.add(airTransportationPosition, ai.arrivalDeparturesInfo);
																} else {
																	loaded.add(airTransportationPosition, ai.passBoardingInfo);
																	// Added second at the same position, so the
																	// arrival/departure card ends up before the boarding
																	// card.
																	loaded.add(airTransportationPosition, ai.arrivalDeparturesInfo);
																}
															}
														}
													}

													break;
												}
											}
										}
									}
								} else if (systemFunction.equalsIgnoreCase("Dining")) {
									builder = new JSONBuilder();
									builder.addField("GuestId", user.guestUserId);
									builder.addField("languageId",
											PropertyLanguage.getInstance().getLanguageId(context));
									builder.addField("device", GlobalSettings.getInstance().deviceId);

									response = Utility.post(GlobalSettings.getInstance().icsUrl
											+ "WSDiningService.asmx/getUserDiningSections",
											builder.toString());

									if (response.success()) {
										DiningInfo di = DiningInfo.parseJson(response.mResponse);

										if (di != null) {
											// An empty sectionOrder or an order of 1 puts the
											// dining card first; any other number appends it, so
											// "3" with two cards loaded places it at index 2.
											if (Utility.isStringNullOrEmpty(di.sectionOrder) || Integer.valueOf(di.sectionOrder) == 1) {
                                                loaded.add(0, di);
                                            }
                                            else {
                                                loaded.add(loaded.size(), di);
                                            }
                                        }
									}
								}
								menus = loaded;
							}
						}
					}
				} else {
					IceLogger.d(TAG, "skipped loading menus");
					// Clears the one-shot flag so the next getMenus call loads from the network.
					skipLoadingMenus = false;
				}

				// An empty result hides the view-all button along with the spinner and shows the
				// no-data label.
				if (menus != null && menus.size() > 0) {
                    safeRunOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initializePaging();
                        }
                    });
				} else {
                    safeRunOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.setVisibility(View.GONE);
                            viewAllButton.setVisibility(View.GONE);
							noDataLabel.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}).start();
	}
}
