/*
 * Shows a service submenu screen: a themed header with a title, a fading background image and a
 * grid of menu entries whose clicks are handled by a MenuItemClickListener. onCreate reads the
 * title, service path, system function, menu ids and an optional ready-made menu list from the
 * fragment arguments, and loadFragment binds the views and then starts getMenus. getMenus runs on
 * a worker thread: it either shows the passed-in menus or posts to the service, and for
 * Transportation and Dining it calls further services and splices extra entries into the list. It
 * then downloads the background image and, back on the UI thread, installs the click listener
 * built from the system function and that bitmap. The menus list and currentVisibleBitmap are
 * written on the worker thread and read by the UI-thread runnables it posts.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ProgressBar;

import com.tornelia.android.widget.ExpandedGridView;
import com.tornelia.android.widget.IceScrollView;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MenuAdapter;
import com.tornelia.icedroidplus.core.domain.AirlineInfo;
import com.tornelia.icedroidplus.core.domain.CardMenu;
import com.tornelia.icedroidplus.core.domain.DiningInfo;
import com.tornelia.icedroidplus.core.domain.GenericMenu;
import com.tornelia.icedroidplus.core.domain.TransportationInfo;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.listeners.MenuItemClickListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * PhoneSubMenuFragment shows any of the services. As they all have the same UI, and then the click actions
 * are handled by each different control inside the MenuItemClickListener.
 */
public class PhoneSubMenuFragment extends BaseIceFragment {

    public static final String TAG = "PhoneSubMenuFragment";
    
    private ExpandedGridView menuList;
    private ImageSwitcher backgroundImage;
    private TextViewPlus title;
    private ProgressBar menuProgress;
    
    private String url;
    private String titleLabel;
    private String image;
    /**
     * Must be non-null whenever no menus are passed in, because getMenus calls equals on it before
     * any null check.
     */
    private String systemFunction;  // REQUIRED
    private String menuId;
    private String mainMenuId;
    private MenuItemClickListener menuItemClickListener;
    
    /**
     * Starts empty but is replaced in onCreate by the argument list, which can be null, and later
     * by the parsed service result.
     */
    private List<GenericMenu> menus = new ArrayList<GenericMenu>();
    
	/**
	 * The image URL is not read from the arguments, so this setter is its only source; it has to
	 * be called before the worker thread in getMenus reaches the download, or no background is
	 * fetched.
	 */
	public void setImage(String image) {
		this.image = image;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			url = getArguments().getString("url");
	        systemFunction = getArguments().getString("systemFunction");
	        menuId = getArguments().getString("menuId");
	        titleLabel = getArguments().getString("title");
	        menus = getArguments().getParcelableArrayList("menus");
	        mainMenuId = getArguments().getString("mainmenuId");
	        // A missing or empty main menu id is replaced with a fixed default id, so the Links
	        // Menu request always carries a mainmenuId field.
	        if(Utility.isStringNullOrEmpty(mainMenuId))
	        {
	        	mainMenuId = "00000000-0000-0000-0000-000000000000";
	        }
		}
	}

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The base call inflates the given layout into the inherited view field, which is what
        // gets returned.
        super.onCreateView(inflater, container, R.layout.phone_submenu_fragment_layout);
        return view;
    }
    


    @Override
    public void loadFragment() {
        view.findViewById(R.id.phonesubmenu_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
        view.findViewById(R.id.phonesubmenu_imagegradient).setBackgroundDrawable(mTheme.blackTransGradient(context));
        title = (TextViewPlus) view.findViewById(R.id.phonesubmenu_title);
        title.setText(titleLabel);
        menuProgress = (ProgressBar) view.findViewById(R.id.phonesubmenu_menuprogress);
        menuList = (ExpandedGridView) view.findViewById(R.id.phonesubmenu_menus);
        // On a first load menuItemClickListener has not been assigned yet, so this sets a null
        // listener; the working listener is attached at the end of getMenus.
        menuList.setOnItemClickListener(menuItemClickListener);
        backgroundImage = (ImageSwitcher) view.findViewById(R.id.phonesubmenu_backgroundimage);
        // Shows whatever bitmap is already held in currentVisibleBitmap until getMenus downloads
        // this screen's image.
        backgroundImage.setImageDrawable(new BitmapDrawable(currentVisibleBitmap));
        backgroundImage.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        backgroundImage
                .setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        iceScrollView = (IceScrollView) view.findViewById(R.id.phonesubmenu_scrollview);
        iceScrollView.setBackgroundDrawable(mTheme.colorServicesBgGradient(context));
        baseImage = backgroundImage;
        // Must come after all the view lookups above, since the worker thread's UI runnables use
        // menuList, menuProgress and backgroundImage.
        getMenus();
    }
    
    
    @Override
    protected void setIceDescriptions() {
        
    }


    /**
     * Does all network and image work off the UI thread and posts every view change through
     * safeRunOnUiThread.
     */
    private void getMenus() {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                // Menus passed in the arguments are shown as they are, and no service call is
                // made.
                if (menus != null && menus.size() != 0 ) {
                    safeRunOnUiThread(new Runnable() {
                        @Override
                        public void run() { 
                        	menuList.setAdapter(new MenuAdapter(getActivity(), menus));
                            menuProgress.setVisibility(View.GONE);
                        }
                    });
                } else {
                    JSONBuilder params = new JSONBuilder();
                    params.addField("guestId", user.guestUserId);
                    params.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                    params.addField("device", GlobalSettings.getInstance().deviceId);
                    
                    // Only the Links Menu function sends menuId and mainmenuId; every other
                    // function posts just guest, language and device.
                    if (systemFunction.equals("Links Menu")) {
						params.addField("menuId", menuId);
						params.addField("mainmenuId", mainMenuId);
					}
                    
                    
                    // The endpoint is the configured service base URL followed by the path from
                    // the arguments; if the call fails, no adapter is set, though the final UI
                    // block below still hides the progress bar.
                    ServiceResponse response = Utility.post(GlobalSettings.getInstance().icsUrl + url, params.toString());
                    if (response.success()) {
                        menus = CardMenu.parseJsonList(response.mResponse);
                         
                        if(systemFunction.equalsIgnoreCase("Transportation")) {
                        	
                        	// Call the transportation service to get the Transportation Sections
                        	JSONBuilder params2 = new JSONBuilder();
                            params2.addField("guestId", user.guestUserId);
                            params2.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                            params2.addField("device", GlobalSettings.getInstance().deviceId);
                            
                            response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSTransportationService.asmx/GetTransportationSections", params2.toString());
                            
                            if (response.success()) {
	                          	TransportationInfo transportationInfo = TransportationInfo.parseJson(response.mResponse);
	                          	
	                           	if(transportationInfo != null && transportationInfo.transportationSections != null) {
	                          		
	                               	// Scans the transportation sections in order; the break
	                               	// further down stops the scan at the first Airline Information
	                               	// section, so only one airline call is ever made.
	                               	for (int i=0; i<transportationInfo.transportationSections.size(); i++) {
	                           		    GenericMenu transportationSection = transportationInfo.transportationSections.get(i);
	                                	
	                           		    if(transportationSection.systemFunction.equalsIgnoreCase("Airline Information")) {
	                           		 	// Call the airline info service
	                                		JSONBuilder params3 = new JSONBuilder();
	                                        params3.addField("guestId", user.guestUserId);
	                                        params3.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
	                                        params3.addField("device", GlobalSettings.getInstance().deviceId);
	                                        
	                                        response = Utility.post(GlobalSettings.getInstance().icsUrl + "WSTransportationService.asmx/getUserAirlineInfo", params3.toString());
	                                        
	                                        int airTransportationPosition = 0;
	                                        
	                                        // An airline section found first goes to the top of
	                                        // the menu list; anywhere else it is appended at the
	                                        // end, for example at index 4 when the card menu parse
	                                        // returned four entries.
	                                        if(i == 0) {
	                                        	airTransportationPosition = 0;
	                                        } else {
	                                        	airTransportationPosition = menus.size();
	                                        }
	                                        
	                                        if (response.success()) {
	                                        	AirlineInfo ai = AirlineInfo.parseJson(response.mResponse);
	                                        	
	                                        	if(ai != null) {
	                                        		
	                                        		if(ai.orderedAirlineMenus != null) {
	                                        			// Walking backwards while inserting at one fixed
	                                        			// index keeps the original order: for A, B, C
	                                        			// inserted at 0, the list becomes C, then B C, then
	                                        			// A B C.
	                                        			for(int m=ai.orderedAirlineMenus.size()-1; m>=0; m--) {
	                                        				menus.add(airTransportationPosition, ai.orderedAirlineMenus.get(m));
		                                        		}
	                                        			break;
	                                        		} else {
	                                        			
	                                        			// If we just have one section
	                                        			if (ai.arrivalDeparturesInfo.sectionOrder.equals("null") && ai.arrivalDeparturesInfo.systemFunction.equals("Flight Information")) {
	                                        				menus.add(airTransportationPosition, ai.passBoardingInfo);
	                                        				break;
	                                        			} else if (ai.passBoardingInfo.sectionOrder.equals("null") && ai.passBoardingInfo.systemFunction.equals("Airline Information")) {
	                                        				menus.add(airTransportationPosition, ai.arrivalDeparturesInfo);
	                                        				break;
	                                        			}
	                                        			
	                                        			// Add the Arrivals and Departures sections to the transportation list
	                                        			menus.add(airTransportationPosition, ai.passBoardingInfo);
	                                        			menus.add(airTransportationPosition, ai.arrivalDeparturesInfo);
	                                        		}
	                                        	}
	                                        } 
	                           		    	// Leaves the section loop once the airline section has
	                           		    	// been handled, even when the airline call failed.
	                           		    	break;
	                           		    }
	                           		
	                              	}
                            	}
                            
                            }
	                    
                        } else if(systemFunction.equalsIgnoreCase("Dining")) {
                            // Add the Dining section to the menus
                        	JSONBuilder params2 = new JSONBuilder();
                            // This request spells the guest field "GuestId", unlike the "guestId"
                            // used by the other calls here.
                            params2.addField("GuestId", user.guestUserId);
                            params2.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));
                            params2.addField("device", GlobalSettings.getInstance().deviceId);
                            
                            ServiceResponse response2 = Utility.post(GlobalSettings.getInstance().icsUrl + "WSDiningService.asmx/getUserDiningSections", params2.toString());
                            
                            if (response2.success()) {
                            	DiningInfo di = DiningInfo.parseJson(response2.mResponse);
                            	
                            	if (di != null) 
    							{
                            		// A non-empty section order other than 1 appends the dining
                            		// entry (order "3" puts it last), while order "1" or an empty
                            		// order puts it first.
                            		if(!Utility.isStringNullOrEmpty(di.sectionOrder) && Integer.valueOf(di.sectionOrder) != 1 ) {
	                            		menus.add(menus.size(), di);
    							    } else {
    							    	menus.add(0, di);
    							    }
    							}
                            }
                        }
                                                
                        
                        
                    	safeRunOnUiThread(new Runnable() { 
                            @Override
                            public void run() {
                            	menuList.setAdapter(new MenuAdapter(getActivity(), menus));
                                menuProgress.setVisibility(View.GONE);      
                            }
                        });
                    } 
                }

                // The image download runs after the menu work on the same thread, whichever branch
                // ran above; on a missing URL or any exception the bitmap stays null.
                Bitmap bitmap = null;
                if (image != null) {
                    try {
                        URL url = new URL(image);
                        bitmap = BitmapFactory.decodeStream(url.openConnection()
                                .getInputStream());
                        // Stored in the inherited field so the click listener built below receives
                        // the same bitmap.
                        currentVisibleBitmap = bitmap;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                final Bitmap finalBitmap = bitmap;

                safeRunOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backgroundImage.setImageDrawable(new BitmapDrawable(finalBitmap));
                        // The listener is created only after the image step, so item clicks before
                        // this point use whatever listener loadFragment set.
                        menuItemClickListener = new MenuItemClickListener(getActivity(),
                                systemFunction, phoneFragmentStackListener,currentVisibleBitmap);
                        menuList.setOnItemClickListener(menuItemClickListener);
                        // Hides the progress bar here as well, so it also goes away when the menu
                        // request failed and no adapter was set.
                        menuProgress.setVisibility(View.GONE);
                    }
                });
            }
        });
        th.start();

    }
}
