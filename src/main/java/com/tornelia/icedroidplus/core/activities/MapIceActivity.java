package com.tornelia.icedroidplus.core.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MapDirectionsAdapter;
import com.tornelia.icedroidplus.core.adapters.MapLocationsAdapter;
import com.tornelia.icedroidplus.core.domain.DirectionItemInfo;
import com.tornelia.icedroidplus.core.domain.MapDirectionInfo;
import com.tornelia.icedroidplus.core.fragments.BaseIceDialogFragment;
import com.tornelia.icedroidplus.core.fragments.MapDirectionsFragment;
import com.tornelia.icedroidplus.core.fragments.MapSearchDialogFragment;
import com.tornelia.icedroidplus.core.fragments.ShareDialogFragment;
import com.tornelia.icedroidplus.core.fragments.WebMapFragment;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirections;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirectionsRouteStep;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.JSONBuilder;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapIceActivity extends BaseIceActivity {

	public static final String TAG = "MapIceActivity";

	public static final String MODE_DRIVING = "driving";
	public static final String MODE_PUBLIC = "transit";
	public static final String MODE_WALKING = "walking";
	private static final float INITIAL_ZOOM_LEVEL = 11.0f;

	/**
	 * title text (set from intent extras)
	 */
	private String titleText;

	/**
	 * travel mode (default value is "driving")
	 */
	private String travelMode = MODE_DRIVING;

	/**
	 * play services available
	 */
	private boolean playServicesAvailable;

	/**
	 * google maps ("false" if we need to show bing maps instead)
	 */
	private boolean googleMaps = true;

	/**
	 * information about the locations ("home" location as well as locations in it's adjacent area)
	 */
	private MapDirectionInfo info;

	/**
	 * list of markers retrieved from the geocoder
	 */
	private List<MarkerOptions> markers;

	/**
	 * directions information
	 */
	private GoogleDirections directions;

	/**
	 * clicked location
	 */
	private DirectionItemInfo directionItemInfo;

	/**
	 * map fragment
	 */
	private MapFragment mapFragment;
	private WebMapFragment webMapFragment;

	/**
	 * GOOGLE MAPS
	 */
	private GoogleMap map;

	private ImageButton close, share;
	private ImageButton search;
	private RadioButtonPlus driving, bus, walking;
	private LinearLayout directionsWrapper;
	private LinearLayout directionsHeader;
	private TextViewPlus directionsStartLocation, directionsStartAddress;
	private TextViewPlus directionsEndLocation, directionsEndAddress;
	private TextViewPlus directionsOverview;
	private ListView directionsList;
	private ListView locationsList;
	private ProgressBar railProgress;

	/**
	 * MOBILE ONLY
	 */
	private TextViewPlus title;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds markers after rotation. This is a no-op until the map data has loaded.
		initializeMap();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// get passed info
		titleText = getIntent().getStringExtra("title");

		// call super
		super.onCreate(savedInstanceState, R.layout.map_activity_layout);
	}

	@Override
	protected void getViews() {
		// header
		findViewById(R.id.mapsactivity_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

		// views all over the place
		locationsList = (ListView) findViewById(R.id.mapsactivity_locationslist);
		locationsList.setEnabled(false);
		railProgress = (ProgressBar) findViewById(R.id.mapsactivity_railprogress);

		// search button
		search = (ImageButton) findViewById(R.id.mapsactivity_search);

		// TABLET ONLY
		if (Utility.isTabletDevice(this)) {
			// directions backgrounds
			findViewById(R.id.mapsactivity_back).setBackgroundDrawable(mTheme.mapDirectionsBack(context));
			findViewById(R.id.mapsactivity_directionsheaderbg).setBackgroundDrawable(
					mTheme.colorActiveBgGradient(context));

			// splitter drop shadows
			((ImageView) findViewById(R.id.mapsactivity_splitter)).setImageDrawable(mTheme.dropShadowVertLight(context));

			// share button
			share = (ImageButton) findViewById(R.id.mapsactivity_share);
			share.setImageDrawable(mTheme.browserShareSelector(context));

			// directions header
			directionsStartLocation = (TextViewPlus) findViewById(R.id.mapsactivity_directionsstartlocation);
			directionsStartAddress = (TextViewPlus) findViewById(R.id.mapsactivity_directionsstartaddress);
			directionsEndLocation = (TextViewPlus) findViewById(R.id.mapsactivity_directionsendlocation);
			directionsEndAddress = (TextViewPlus) findViewById(R.id.mapsactivity_directionsendaddress);
			directionsOverview = (TextViewPlus) findViewById(R.id.mapsactivity_directionsoverview);

			// close button
			close = (ImageButton) findViewById(R.id.mapsactivity_close);
			close.setImageDrawable(mTheme.closePressedSelector(context));

			// directions items
			directionsList = (ListView) findViewById(R.id.mapsactivity_directions);

			// directions wrapper and header
			directionsWrapper = (LinearLayout) findViewById(R.id.mapsactivity_directionswrapper);
			directionsHeader = (LinearLayout) findViewById(R.id.mapsactivity_directionsheader);

			/**
			 * TRAVEL MODE (RADIO BUTTONS)
			 */

			// driving
			ScaleDrawable drivingIcon = new ScaleDrawable(mTheme.directionsDrivingSelector(context),
					Gravity.CENTER, 0.8f, 0.5f);
			drivingIcon.setLevel(1);

			LayerDrawable drivingLayerDrawable = new LayerDrawable(new Drawable[] {
					mTheme.buttonLightBgLeftCheckedSelector(context), drivingIcon });

			driving = (RadioButtonPlus) findViewById(R.id.mapsactivity_drive);
			driving.setBackgroundDrawable(drivingLayerDrawable);

			// bus
			ScaleDrawable busIcon = new ScaleDrawable(mTheme.directionsBusSelector(context),
					Gravity.CENTER, 0.8f, 0.5f);
			busIcon.setLevel(1);

			LayerDrawable publicLayerDrawable = new LayerDrawable(new Drawable[] {
					mTheme.buttonLightBgCenterCheckedSelector(context), busIcon });

			bus = (RadioButtonPlus) findViewById(R.id.mapsactivity_bus);
			bus.setBackgroundDrawable(publicLayerDrawable);

			// walking
			ScaleDrawable walkingIcon = new ScaleDrawable(mTheme.directionsWalkingSelector(context),
					Gravity.CENTER, 0.8f, 0.5f);
			walkingIcon.setLevel(1);

			LayerDrawable walkingLayerDrawable = new LayerDrawable(new Drawable[] {
					mTheme.buttonLightBgRightCheckedSelector(context), walkingIcon });

			walking = (RadioButtonPlus) findViewById(R.id.mapsactivity_walk);
			walking.setBackgroundDrawable(walkingLayerDrawable);

			// set checked
			driving.setChecked(travelMode.equals(MODE_DRIVING));
			bus.setChecked(travelMode.equals(MODE_PUBLIC));
			walking.setChecked(travelMode.equals(MODE_WALKING));
		} else {
			// splitter drop shadow
			((ImageView) findViewById(R.id.mapsactivity_splitter)).setImageDrawable(mTheme.dropShadowHori(context));

			// placeholder views so that the shared code can use them on phones
			directionsWrapper = new LinearLayout(this);

			share = new ImageButton(this);

			// header title
			title = (TextViewPlus) findViewById(R.id.mapsactivity_title);
			title.setText(titleText);
		}
	}

	@Override
	protected void setListeners() {
		if (Utility.isTabletDevice(this)) {
			// reload the map info when the directions header is pressed
			directionsHeader.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loadMapInfo();
				}
			});

			locationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> av, View view, int position, long id) {
					// reset travel mode selection
					directionItemInfo = null;
					resetTravelMode();

					// we need to know which ListView item was pressed
					directionItemInfo = (DirectionItemInfo) av.getItemAtPosition(position);

					// if using Google Maps, load directions
					if (googleMaps) {
						loadDirections(directionItemInfo);
					}
					// if using Bing Maps, open a maps app at the location's
					// coordinates
					else {
						IceLogger.d(TAG, "Pressed: " + directionItemInfo.coordinatesGCJ02);

						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:"
								+ directionItemInfo.coordinatesGCJ02));
						// The intent is started only if some app can handle geo: URIs, which
						// avoids an ActivityNotFoundException.
						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);
						}

						locationsList.clearChoices();
					}
				}
			});

			// close button listener
			close.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});

			// share button listener
			share.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					String html = createShareContent();

					// as long as html has content, build the share dialog
					if (!Utility.isStringNullOrEmpty(html)) {
						// pass content to share dialog fragment
						bundle.putString("content", html);

						// build share dialog
						ShareDialogFragment newFragment = new ShareDialogFragment();
						newFragment.setArguments(bundle);
						newFragment.show(getFragmentManager(), "ShareDialogFragment");
					}
				}
			});

			search.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (info != null) {
						Bundle bundle = new Bundle();

						// build search dialog
						bundle.putString("defaultAddress", info.address);
						final MapSearchDialogFragment fragment = new MapSearchDialogFragment();

						fragment.setArguments(bundle);
						fragment.show(getFragmentManager(), "MapSearchDialogFragment");

						fragment.setOnIceDialogDismissListener(new BaseIceDialogFragment.OnIceDialogDismissListener() {

							@Override
							public void onDismiss() {
								String origin = fragment.origin.getText().toString();
								// For the URL, commas are dropped and the text is URL-encoded. The
								// unencoded text is still passed on for display.
								String originEncoded = MapDirectionsFragment.encodeQueryValue(origin.replace(",", ""));
								String destination = fragment.destination.getText().toString();
								String destinationEncoded = MapDirectionsFragment.encodeQueryValue(destination.replace(",", ""));

								// dialogClosed is set when the dialog was cancelled instead of
								// submitted, so no search is run.
								if (!fragment.dialogClosed) {
									loadDirections(origin, origin, originEncoded, destination, destination,
											destinationEncoded);
								}
							}
						});
					}
				}
			});

			// driving listener
			driving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						travelMode = MapIceActivity.MODE_DRIVING;
						loadDirections(directionItemInfo);
					}
				}
			});

			// bus listener
			bus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						travelMode = MapIceActivity.MODE_PUBLIC;
						loadDirections(directionItemInfo);
					}
				}
			});

			// walking listener
			walking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						travelMode = MapIceActivity.MODE_WALKING;
						loadDirections(directionItemInfo);
					}
				}
			});
		} else {
			locationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> av, View view, int position, long id) {
					// we need to know which ListView item was pressed
					final DirectionItemInfo info = (DirectionItemInfo) av.getItemAtPosition(position);

					// if using Google Maps, load directions
					if (googleMaps) {
						final FragmentTransaction transaction = getFragmentManager().beginTransaction();

						// hide map, show directions
						transaction.detach(getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment));

						String originAddress = buildOriginAddress(false);

						Bundle bundle = new Bundle();
						bundle.putString("titleText", titleText);
						bundle.putString("originName", MapIceActivity.this.info.locationName);
						bundle.putString("originAddress", originAddress);
						bundle.putString("destinationName", info.directionTo);
						bundle.putString("destinationAddress", info.directionLocation);

						MapDirectionsFragment newFragment = new MapDirectionsFragment();
						newFragment.setArguments(bundle);

						transaction.replace(R.id.mapsactivity_directionsfragment, newFragment).addToBackStack(null);

						transaction.commit();

						// The listener is added on every tap. It removes itself after one pop, and
						// onDestroy removes it in case the activity closes first.
						getFragmentManager().addOnBackStackChangedListener(listener);
					}
					// if using Bing Maps, open a maps app at the location's
					// coordinates
					else {
						IceLogger.d(TAG, "Pressed: " + info.coordinatesGCJ02);

						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:"
								+ info.coordinatesGCJ02));
						if (intent.resolveActivity(getPackageManager()) != null) {
							startActivity(intent);
						}

						locationsList.clearChoices();
					}
				}
			});

			search.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					final MapSearchDialogFragment fragment = new MapSearchDialogFragment();

					// build search dialog
					bundle.putString("defaultAddress", info.address);
					fragment.setArguments(bundle);

					fragment.show(getFragmentManager(), "MapSearchDialogFragment");
					fragment.setOnIceDialogDismissListener(new BaseIceDialogFragment.OnIceDialogDismissListener() {

						@Override
						public void onDismiss() {
							if (!fragment.dialogClosed) {
								final String origin = fragment.origin.getText().toString();
								final String destination = fragment.destination.getText().toString();

								Bundle bundle = new Bundle();
								bundle.putString("titleText", titleText);
								bundle.putString("originName", origin);
								bundle.putString("originAddress", origin);
								bundle.putString("destinationName", destination);
								bundle.putString("destinationAddress", destination);

								MapDirectionsFragment newFragment = new MapDirectionsFragment();
								newFragment.setArguments(bundle);

								final FragmentTransaction transaction = getFragmentManager().beginTransaction();

								// hide map, show directions
								transaction.detach(getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment));

								transaction.replace(R.id.mapsactivity_directionsfragment, newFragment).addToBackStack(
										null);
								transaction.commit();

								getFragmentManager().addOnBackStackChangedListener(listener);
							}
						}
					});
				}
			});
		}
	}

	/**
	 * On phones, directions replace the detached map fragment on the back stack. When that entry
	 * is popped, the map is attached again and this listener removes itself, so it runs once per
	 * directions screen.
	 */
	private FragmentManager.OnBackStackChangedListener listener = new FragmentManager.OnBackStackChangedListener() {

		@Override
		public void onBackStackChanged() {
			// if the directions fragment is no longer in use (the back button
			// has been pressed)
			if (getFragmentManager().findFragmentById(R.id.mapsactivity_directionsfragment) == null) {
				final FragmentTransaction transaction = getFragmentManager().beginTransaction();

				// show map, hide directions
				transaction.attach(getFragmentManager().findFragmentById(R.id.mapsactivity_mapfragment));
				transaction.commit();

				// show the locations list again
				locationsList.setAdapter(new MapLocationsAdapter(MapIceActivity.this, info.directionItems));

				// re-initialize the map if necessary
				initializeMap();

				// remove listener
				getFragmentManager().removeOnBackStackChangedListener(listener);
			}
		}
	};

	@Override
	protected void setIceDescriptions() {
		// not needed
	}

	@Override
	protected void onResume() {
		IceLogger.d(TAG, "onResume");

		super.onResume();

		playServicesAvailable = Utility.isGooglePlayServicesAvailable(this);

		/**
		 * if map is null, we probably just opened this activity
		 */
		if (map == null) {
			loadMapInfo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Phones are the only place the back-stack listener is ever added.
		if (!Utility.isTabletDevice(this)) {
			getFragmentManager().removeOnBackStackChangedListener(listener);
		}
	}

	/**
	 * get locations info for the map
	 */
	private void loadMapInfo() {
		// hide views
		locationsList.setVisibility(View.GONE);
		directionsWrapper.setVisibility(View.GONE);
		railProgress.setVisibility(View.VISIBLE);

		// get URL
		final String url = GlobalSettings.getInstance().icsUrl + "WSGuestService.asmx/getMapDirectionInfo";

		// build and execute request
		new Thread(new Runnable() {

			@Override
			public void run() {
				// build request
				JSONBuilder builder = new JSONBuilder();
				builder.addField("languageId", PropertyLanguage.getInstance().getLanguageId(context));

				// build and execute request
				ServiceResponse response = Utility.post(url, builder.toString());

				// if the request was successful, parse the data
				if (response.success()) {
					info = MapDirectionInfo.parseJson(response.mResponse);
					// When optimizeForChina is set, a web map is shown instead of Google Maps.
					// List taps then open an external geo: intent using GCJ-02 coordinates.
					googleMaps = info.optimizeForChina == false;

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// set list adapter
							locationsList.setAdapter(new MapLocationsAdapter(MapIceActivity.this, info.directionItems));

							// hide railProgress, show list, hide share button
							railProgress.setVisibility(View.GONE);
							locationsList.setVisibility(View.VISIBLE);
							share.setVisibility(View.GONE);

							// make sure the correct map fragment is displayed
							if (googleMaps) {
								// set google map fragment
								if (mapFragment == null) {
									GoogleMapOptions options = new GoogleMapOptions();
									options.rotateGesturesEnabled(true);
									options.zoomControlsEnabled(false);

									mapFragment = MapFragment.newInstance(options);

									FragmentTransaction transaction = getFragmentManager().beginTransaction();
									transaction.replace(R.id.mapsactivity_mapfragment, mapFragment);
									transaction.commit();
								}
							} else {
								if (webMapFragment == null) {
									webMapFragment = new WebMapFragment();
									webMapFragment.setMapData(info);

									FragmentTransaction transaction = getFragmentManager().beginTransaction();
									transaction.replace(R.id.mapsactivity_mapfragment, webMapFragment);
									transaction.commit();
								}
							}

							// init map
							initializeMap();
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// hide railProgress, show list
							railProgress.setVisibility(View.GONE);
							locationsList.setVisibility(View.VISIBLE);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * function responsible for setting up the map fragment's map
	 */
	private void initializeMap() {
		// Does nothing until play services are confirmed and a map fragment exists. This matters
		// because onConfigurationChanged can call it before loadMapInfo has finished.
		if (playServicesAvailable && (mapFragment != null || webMapFragment != null)) {
			if (googleMaps) {
				search.setVisibility(View.VISIBLE);
			}

			// build map on async task (geocoder always needs to run on a
			// background thread!)
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					if (!googleMaps) {
						IceLogger.d(TAG, "Load Bing image");
					} else {
						// make sure we only add markers once
						if (markers == null || markers.size() == 0) {
							// init geocoder
							Geocoder geocoder = new Geocoder(MapIceActivity.this);
							markers = new ArrayList<>();

							List<Address> addresses = null;

							// add map info location to our list of markers
							try {
								// Only the top geocoder match is used. A failed or empty lookup
								// just leaves that location off the map, and the same applies to
								// each list item below.
								addresses = geocoder.getFromLocationName(info.address + ' ' + info.city + ' '
										+ info.zip, 1);
								if (addresses != null && addresses.size() > 0) {
									double lat = addresses.get(0).getLatitude();
									double lng = addresses.get(0).getLongitude();

									LatLng coordinates = new LatLng(lat, lng);
									MarkerOptions marker = new MarkerOptions();

									marker.draggable(false);
									marker.position(coordinates);
									marker.title(info.locationName);
									marker.snippet(info.address);
									marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

									markers.add(marker);
								}
							} catch (IOException e) {
								e.printStackTrace();
							}

							// add all direction item locations to our list of
							// markers
							for (DirectionItemInfo itemInfo : info.directionItems) {
								try {
									addresses = geocoder.getFromLocationName(itemInfo.directionLocation, 1);
									if (addresses != null && addresses.size() > 0) {
										double lat = addresses.get(0).getLatitude();
										double lng = addresses.get(0).getLongitude();

										LatLng coordinates = new LatLng(lat, lng);
										MarkerOptions marker = new MarkerOptions();

										marker.draggable(false);
										marker.position(coordinates);
										marker.title(itemInfo.directionTo);
										marker.snippet(itemInfo.directionLocation);

										markers.add(marker);
									}
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					drawMarkers();
				}
			}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		}
	}

	/**
	 * get the map from the fragment (if we haven't already) and draw the markers on the map
	 */
	private void drawMarkers() {
		if (!googleMaps) {
			locationsList.setEnabled(true);
		} else {
			// if we don't have the map yet, get it again
			if (map == null) {
				map = mapFragment.getMap();
			}

			if (map != null) {
				map.clear();
				// loop through the list we built and add all items
				for (MarkerOptions marker : markers) {
					map.addMarker(marker);
				}

				// animate the camera to the first marker
				try {
					// The camera moves to the first marker, which is the property when its address
					// could be geocoded.
					if (markers.size() > 0) {
						// If running on tablet, pressing an infoWindow item
						// loads directions
						if (Utility.isTabletDevice(this)) {
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(),
									INITIAL_ZOOM_LEVEL));
							map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

								@Override
								public void onInfoWindowClick(Marker marker) {
									// if the title and position match map info
									// title and address, then do nothing. This
									// is not a valid place to get directions to
									if (!info.locationName.equals(marker.getTitle())
											&& !info.address.equals(marker.getSnippet())) {
										// find location DirectionItemObject and
										// load directions
										DirectionItemInfo itemInfo = info.findDirectionItemInfoFromMarker(marker);

										// "draw" directions in fragment
										loadDirections(itemInfo);
									}
								}
							});
						}
						// If running on phone, pressing an infoWindow item
						// loads the "Drive" fragment
						else {
							map.animateCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(),
									INITIAL_ZOOM_LEVEL));
							map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

								@Override
								public void onInfoWindowClick(Marker marker) {
									// if the title and position match map info
									// title and address, then do nothing. This
									// is not a valid place to get directions to
									if (!info.locationName.equals(marker.getTitle())
											&& !info.address.equals(marker.getSnippet())) {
										// find location DirectionItemObject and
										// load directions
										DirectionItemInfo itemInfo = info.findDirectionItemInfoFromMarker(marker);

										final FragmentTransaction transaction = getFragmentManager()
												.beginTransaction();

										// hide map, show directions
										transaction.detach(getFragmentManager().findFragmentById(
												R.id.mapsactivity_mapfragment));

										Bundle bundle = new Bundle();
										bundle.putString("originName", info.locationName);
										bundle.putString("originAddress", buildOriginAddress(false));
										bundle.putString("destinationName", itemInfo.directionTo);
										bundle.putString("destinationAddress", itemInfo.directionLocation);
										bundle.putString("titleText", titleText);

										MapDirectionsFragment newFragment = new MapDirectionsFragment();
										newFragment.setArguments(bundle);

										transaction.replace(R.id.mapsactivity_directionsfragment, newFragment)
												.addToBackStack(null);

										transaction.commit();

										getFragmentManager().addOnBackStackChangedListener(listener);
									}
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// enable the list of locations
				locationsList.setEnabled(true);
			}
		}
	}

	/**
	 * Directions from the property to a list item. This does nothing when no item has been picked
	 * yet, which happens when a travel-mode radio button is toggled before any location is chosen.
	 */
	private void loadDirections(DirectionItemInfo directionItemInfo) {
		if (directionItemInfo != null) {
			String originAddress = buildOriginAddress(true);

			String destinationAddress = MapDirectionsFragment.encodeQueryValue(directionItemInfo.directionLocation.replace(",", ""));

			loadDirections(info.locationName,
					info.address + " " + info.city + " " + info.zip,
					originAddress,
					directionItemInfo.directionTo,
					directionItemInfo.directionLocation,
					destinationAddress);
		}
	}

	/**
	 * generate a route to the clicked location
	 */
	private void loadDirections(String originName, String originAddress, String encodedOrigin,
			String destinationName, String destinationAddress, String encodedDestination) {
		// check which view is visible so that we can hide it while loading
		// directions
		final boolean wasLocationsVisible = locationsList.getVisibility() == View.VISIBLE ? true : false;
		final boolean wasDirectionsVisible = directionsWrapper.getVisibility() == View.VISIBLE ? true : false;

		// hide side views
		locationsList.setVisibility(View.GONE);
		directionsWrapper.setVisibility(View.GONE);
		railProgress.setVisibility(View.VISIBLE);

		// url for retrieving trip duration, distance and path
		final String url = "http://maps.googleapis.com/maps/api/directions/json?origin=" + encodedOrigin
				+ "&destination=" + encodedDestination + "&sensor=false&units="
				+ (IceCache.get(context, "distanceUnit", true) ? "metric" : "imperial") + "&mode="
				+ travelMode;

		// fetch the directions in the background
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean retVal = false;

				// build and execute request
				ServiceResponse response = Utility.post(url, null);

				// if the request was successful, parse the data
				if (response.success()) {
					GoogleDirections parsed = GoogleDirections.parseJson(response.mResponse);
					// Success needs at least one route. An empty route list counts as a failure
					// and leads to the error dialog, and the last route is kept.
					retVal = parsed != null && parsed.routes != null && !parsed.routes.isEmpty();
					if (retVal) {
						directions = parsed;
					}
				}

				return retVal;
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				if (success) {
					// if directions retrieval was successful, populate the
					// views and show them
					if (directions.routes != null && directions.routes.size() > 0) {
						// Only the first route is used. The destination name is stored on it so
						// drawRoute and createShareContent can show the user-facing name instead
						// of the geocoded address.
						directions.routes.get(0).destination = destinationName;

						directionsStartLocation.setText(originName);
						directionsStartAddress.setText(directions.routes.get(0).startAddress);
						directionsEndLocation.setText(destinationName);
						directionsEndAddress.setText(directions.routes.get(0).endAddress);
						directionsOverview.setText(directions.routes.get(0).distance + " - "
								+ directions.routes.get(0).duration);

						directionsList.setAdapter(new MapDirectionsAdapter(MapIceActivity.this,
								directions.routes.get(0).steps));

						// hide spinner, show directions
						railProgress.setVisibility(View.GONE);
						directionsWrapper.setVisibility(View.VISIBLE);

						// set the share button visible
						share.setVisibility(View.VISIBLE);

						// draw the route
						drawRoute(originName, originAddress);
					} else {
						// hide spinner, reset visibility of last visible side view
						railProgress.setVisibility(View.GONE);

						if (wasLocationsVisible) {
							locationsList.setVisibility(View.VISIBLE);

							// reset hovered row in list
							locationsList.clearChoices();
							locationsList.requestLayout();
						} else if (wasDirectionsVisible) {
							directionsWrapper.setVisibility(View.VISIBLE);
							// Checking driving also runs its listener, which sets travelMode and
							// calls loadDirections again with the last picked item.
							driving.setChecked(true);
						}

						// reset default travel mode
						travelMode = MODE_DRIVING;
					}
				} else {
					// hide spinner, reset visibility of last visible side view
					railProgress.setVisibility(View.GONE);

					if (wasLocationsVisible) {
						locationsList.setVisibility(View.VISIBLE);

						// reset hovered row in list
						locationsList.clearChoices();
						locationsList.requestLayout();
					} else if (wasDirectionsVisible) {
						directionsWrapper.setVisibility(View.VISIBLE);
						driving.setChecked(true);
					}

					// reset default travel mode
					travelMode = MODE_DRIVING;

					showMessageDialog(IceDescriptions.get("directions", "noDirectionsErrorText"));
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Clears the map and shows only a green start marker, an end marker and the route line. It
	 * needs directions to hold at least one route. The map reference is taken again from the
	 * fragment on each call.
	 */
	private void drawRoute(String originName, String originAddress) {
		// get the map from the fragment
		if (googleMaps) {
			map = mapFragment.getMap();
		}

		// clear previous polylines and markers
		map.clear();

		List<MarkerOptions> markers = new ArrayList<>();
		MarkerOptions marker;

		// "start location" (search location/map info)
		marker = new MarkerOptions();
		marker.draggable(false);
		marker.position(new LatLng(directions.routes.get(0).startLat, directions.routes.get(0).startLng));
		marker.title(originName);
		marker.snippet(originAddress);

		marker.getIcon();
		marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

		markers.add(marker);
		map.addMarker(marker);

		// "end location" (clicked location)
		marker = new MarkerOptions();
		marker.draggable(false);
		marker.position(new LatLng(directions.routes.get(0).endLat, directions.routes.get(0).endLng));
		marker.title(directions.routes.get(0).destination);
		marker.snippet(directions.routes.get(0).endAddress);

		markers.add(marker);
		map.addMarker(marker);

		// animate the camera to a bound including all of the markers
		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		for (MarkerOptions m : markers) {
			builder.include(m.getPosition());
		}

		// animate the camera to a bound including all of the markers
		LatLngBounds bounds = builder.build();
		// The 200 px padding keeps both markers clear of the screen edges. Both markers are
		// included, so the bounds are never empty.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));

		// draw a line on the route
		PolylineOptions po = new PolylineOptions();

		// using the polyline values in the steps of the route, draw the line
		for (GoogleDirectionsRouteStep step : directions.routes.get(0).steps) {
			IceLogger.d(TAG, "polyline: " + step.polyline);

			// decode the encoded polyline
			List<LatLng> polylinePoints = decodePolyline(step.polyline);

			// add all points to the PolylineOptions object
			for (LatLng point : polylinePoints) {
				po.add(point);
			}
		}

		po.width(10);
		// Half-transparent blue, with alpha 127 out of 255, so the map stays visible under the
		// route.
		po.color(Color.argb(127, 0, 0, 255));

		// properly draw the polyline on the map
		map.addPolyline(po);
	}

	/**
	 * Decodes an encoded polyline string into points. Each coordinate is a delta from the previous
	 * one, stored as 5-bit chunks offset by 63 so every chunk is printable ASCII. Chunks arrive
	 * least significant first, and a chunk value of 0x20 or more means another chunk follows.
	 * Latitude and longitude alternate for every point.
	 */
	private List<LatLng> decodePolyline(String encoded) {
		List<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;

		// Any exception, such as a pair cut short so charAt runs past the end, ends decoding. The
		// points decoded so far are still returned, so a truncated string gives a shorter line
		// instead of a crash.
		while (index < len) {
			try {
				int b, shift = 0, result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// Zigzag sign decoding: the low bit carries the sign and the rest the magnitude.
				// For example, result 3 has its low bit set, so dlat = ~(3 >> 1) = ~1 = -2, while
				// result 4 gives 4 >> 1 = 2.
				int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
				// The value is a running sum because each pair is an offset from the previous
				// point, so skipping a pair would shift every later point.
				lat += dlat;

				shift = 0;
				result = 0;
				do {
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
				lng += dlng;

				// Coordinates are integers at five decimal places, so a running total of 3850000
				// gives latitude 38.5.
				LatLng p = new LatLng(((double) lat / 1E5), ((double) lng / 1E5));
				poly.add(p);
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		IceLogger.d(TAG, "returning " + poly.size() + " points");
		return poly;
	}

	/**
	 * Joins address, city and zip with ", " and leaves out blank city or zip. When forURL is true,
	 * spaces and commas become '+' for use in a query string. For example, "1 Main St",
	 * "Springfield", "12345" gives "1+Main+St+Springfield+12345". Returns "" while info is still
	 * null.
	 */
	private String buildOriginAddress(boolean forURL) {
		String originAddress = "";

		if (info != null) {
			originAddress = info.address;
			if (!Utility.isStringNullOrEmpty(info.city)) {
				originAddress += ", " + info.city;
			}
			if (!Utility.isStringNullOrEmpty(info.zip)) {
				originAddress += ", " + info.zip;
			}

			if (forURL) {
				// Runs of spaces are collapsed first, so "a  b" gives a single '+'. The comma
				// variants are then replaced from most to least specific, so a comma next to a
				// space gives one '+' rather than two.
				originAddress = originAddress.trim().replaceAll(" +", " ")
						.replace(", ", "+")
						.replace(" ,", "+")
						.replace(",", "+")
						.replace(" ", "+");
			}
		}

		return originAddress;
	}

	/**
	 * reset driving check
	 */
	private void resetTravelMode() {
		travelMode = MODE_DRIVING;
		driving.setChecked(true);
		bus.setChecked(false);
		walking.setChecked(false);
	}

	/**
	 * HTML summary of the first route for the share dialog. Returns "" when there are no routes,
	 * and the caller then skips the dialog.
	 */
	private String createShareContent() {
		String retVal = "";

		if (directions.routes != null && directions.routes.size() > 0) {
			// destination title
			retVal += "<b>" + directions.routes.get(0).destination + "</b>";
			retVal += "<br>";
			// destination address
			retVal += directions.routes.get(0).endAddress;
			retVal += "<br>";
			// total distance - time
			retVal += directions.routes.get(0).distance + " - " + directions.routes.get(0).duration;
			retVal += "<br>";
			retVal += "<br>";

			// steps
			retVal += "<table cellspacing=0 cellpadding=5>";
			retVal += "<tr>";
			retVal += "<th align=left>" + "Instruction" + "</th>";
			retVal += "<th align=left>" + "Distance" + "</th>";
			retVal += "<th align=left>" + "Time" + "</th>";
			retVal += "</tr>";

			for (int i = 0; i < directions.routes.get(0).steps.size(); i++) {
				retVal += "<tr>";
				retVal += "<td>" + Integer.toString(i + 1) + ". " + directions.routes.get(0).steps.get(i).instructions
						+ "</td>";
				retVal += "<td>" + directions.routes.get(0).steps.get(i).distance + "</td>";
				retVal += "<td>" + directions.routes.get(0).steps.get(i).duration + "</td>";
				retVal += "</tr>";
			}

			retVal += "</table>";

			// show on google maps
			retVal += "<br>";
			// The link is built from the route's start and end addresses, with spaces changed to
			// '+' and commas removed.
			retVal += "<a href=http://maps.google.com/maps?saddr="
					+ directions.routes.get(0).startAddress.replace(" ", "+").replace(",", "")
					+ "&daddr="
					+ directions.routes.get(0).endAddress.replace(" ", "+").replace(",", "")
					+ ">Show on Google Maps</a>";
			retVal += "<br>";
			retVal += "<br>";
		}

		return retVal;
	}
}
