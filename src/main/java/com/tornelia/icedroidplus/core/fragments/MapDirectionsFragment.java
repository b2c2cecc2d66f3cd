/*
 * Shows a route between an origin and a destination, both as a map and as a list of steps. The
 * origin, the destination and the title come from the fragment arguments. loadFragment wires the
 * views, puts a MapFragment into the layout and starts the first request to the Google Directions
 * web service on a background thread. A successful reply is stored in the shared directions field;
 * its first route fills the header and step list, and drawRoute plots it. A failed reply either
 * switches back to driving or leaves the screen. Choosing a new travel mode or a searched origin
 * and destination runs the same load again, and the share button turns the stored route into an
 * HTML summary.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.MapDirectionsAdapter;
import com.tornelia.icedroidplus.core.domain.DirectionItemInfo;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirections;
import com.tornelia.icedroidplus.core.global.domain.GoogleDirectionsRouteStep;
import com.tornelia.icedroidplus.core.global.domain.ServiceResponse;
import com.tornelia.icedroidplus.core.global.utility.IceCache;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Displays a route and turn-by-turn directions
 */
public class MapDirectionsFragment extends BaseIceFragment
{
	///////////////////////////////////////////////////////////////////////////
	// Constants
	
	public static final String TAG = "MapDirectionsFragment";
	
	///////////////////////////////////////////////////////////////////////////
	// Member variables
	
	private GoogleDirections directions;
	/**
	 * Holds the last reply that had at least one route. It is written on the background thread and
	 * then read on the UI thread by drawRoute, createShareContent and onPostExecute; only the
	 * first route is ever used.
	 */
	private DirectionItemInfo directionItemInfo;
	private GoogleMap map;
	private String originName;
	private String originAddress;
	private String destinationName;
	private String destinationAddress;
	/**
	 * Sent as the mode query parameter. The buttons set it to one of "driving", "transit" or
	 * "walking".
	 */
	private String travelMode = "driving";
	/**
	 * Becomes true after the first route is shown. On a later failure it decides whether the
	 * screen switches back to driving or is popped off the back stack.
	 */
	private boolean directionsLoaded;
	
	///////////////////////////////////////////////////////////////////////////
	// Layout variables
	
	private TextViewPlus title;
	private RadioButtonPlus bus;
	private RadioButtonPlus walking;
	private ImageButton search;
	private RadioButtonPlus driving;
	private String titleText;
	private ImageButton share;
	private TextViewPlus directionsOverview;
	private TextViewPlus directionsStartLocation;
	private TextViewPlus directionsEndLocation;
	private TextViewPlus directionsStartAddress;
	private TextViewPlus directionsEndAddress;
	private ImageView directionsStartIcon;
	private ImageView directionsEndIcon;
	private ListView directionsList;
	private RadioButtonPlus mapToggle;
	private RadioButtonPlus directionsToggle;
	private LinearLayout directionsWrapper;
	/**
	 * Set by the map and directions toggles to record which view was last chosen.
	 */
	private boolean mapVisible = true;
	private LinearLayout directionsHeader;
	
	///////////////////////////////////////////////////////////////////////////
	// Lifecycle methods
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The arguments are read once here. If there are no arguments, the names, addresses and
		// title stay null.
		if(getArguments() != null)
		{
			originName = getArguments().getString("originName");
			originAddress = getArguments().getString("originAddress");
			destinationName = getArguments().getString("destinationName");
			destinationAddress = getArguments().getString("destinationAddress");
			titleText = getArguments().getString("titleText");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Passes the layout id to the base class. The inherited view field that is returned is
		// also what loadFragment searches for its widgets.
		super.onCreateView(inflater, container, R.layout.map_directions_layout);
		
		return view;
	}

	@Override
	public void loadFragment()
	{
		view.findViewById(R.id.mapsdirectionsfragment_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
		
		title = (TextViewPlus) view.findViewById(R.id.mapsdirectionsfragment_title);
		title.setText(titleText);
		
		share = (ImageButton) view.findViewById(R.id.mapsdirectionsfragment_share);
		share.setImageDrawable(mTheme.browserShareSelector(context));
		share.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				
				// Produces an empty string when the stored reply has no routes, and in that case
				// no dialog opens.
				String content = createShareContent();
				
				if(!Utility.isStringNullOrEmpty(content))
				{
					bundle.putString("content", content);
					
					ShareDialogFragment shareDialog = new ShareDialogFragment();
					shareDialog.setArguments(bundle);
					
					shareDialog.show(getFragmentManager(), "ShareDialogFragment");
				}
			}
		});
		
		search = (ImageButton) view.findViewById(R.id.mapsdirectionsfragment_search);
		search.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				// Fills the search dialog with the current origin address so it can be edited.
				bundle.putString("defaultAddress", originAddress);

				final MapSearchDialogFragment fragment = new MapSearchDialogFragment();
				fragment.setArguments(bundle);

				fragment.show(getFragmentManager(), "MapSearchDialogFragment");
				
				// The listener is attached after show(), and all it reads are the dialog's origin
				// and destination fields when it is dismissed.
				fragment.setOnIceDialogDismissListener(new BaseIceDialogFragment.OnIceDialogDismissListener()
				{
					@Override
					public void onDismiss()
					{
						// Only a dismissal with the dialogClosed flag left false loads new
						// directions.
						if(!fragment.dialogClosed)
						{
							// The searched text serves as both name and address
							originName = originAddress = fragment.origin.getText().toString();
							destinationName = destinationAddress = fragment.destination.getText().toString();
							
							// Goes through the same preparation as the no-argument loadDirections:
							// commas are stripped, then the value is URL-encoded. For example,
							// "Main St, Town" becomes "Main+St+Town".
							String origin = encodeQueryValue(originAddress.replace(",", ""));
							String destination = encodeQueryValue(destinationAddress.replace(",", ""));
							
							loadDirections(origin, destination);
						}
					}
				});
			}
		});
		
		mapToggle = (RadioButtonPlus) view.findViewById(R.id.mapsdirectionsfragment_maptoggle);
		mapToggle.setTextColor(mTheme.buttonTextCheckedSelectorToActive(context));
		// Checked before its listener is attached, so drawRoute cannot run before any directions
		// have arrived.
		mapToggle.setChecked(true);
		mapToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					mapVisible = true;
					// Hiding the step list shows the map behind it. drawRoute is called again to
					// redraw the markers, the polyline and the camera fit.
					directionsWrapper.setVisibility(View.GONE);
					
					drawRoute();
				}
			}
		});
		
		directionsToggle = (RadioButtonPlus) view.findViewById(R.id.mapsdirectionsfragment_directionstoggle);
		directionsToggle.setTextColor(mTheme.buttonTextCheckedSelectorToActive(context));
		directionsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					mapVisible = false;
					directionsWrapper.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// A ScaleDrawable draws nothing at level 0, so each icon layer is set to level 1 to make
		// it visible. The layer then sits centred over the left, centre or right button
		// background.
		ScaleDrawable driveLayer = new ScaleDrawable(mTheme.directionsDrivingSelector(context), Gravity.CENTER, 0.8F, 0.5F);
		driveLayer.setLevel(1);
		
		LayerDrawable driveBg = new LayerDrawable(new Drawable[] { mTheme.buttonLightBgLeftCheckedSelector(context), driveLayer });
		
		driving = (RadioButtonPlus) view.findViewById(R.id.mapsactivity_drive);
		driving.setBackgroundDrawable(driveBg);
		
		ScaleDrawable busLayer = new ScaleDrawable(mTheme.directionsBusSelector(context), Gravity.CENTER, 0.8F, 0.5F);
		busLayer.setLevel(1);
		
		LayerDrawable busBg = new LayerDrawable(new Drawable[] { mTheme.buttonLightBgCenterCheckedSelector(context), busLayer });
		
		bus = (RadioButtonPlus) view.findViewById(R.id.mapsactivity_bus);
		bus.setBackgroundDrawable(busBg);
		
		ScaleDrawable walkLayer = new ScaleDrawable(mTheme.directionsWalkingSelector(context), Gravity.CENTER, 0.8F, 0.5F);
		walkLayer.setLevel(1);
		
		LayerDrawable walkBg = new LayerDrawable(new Drawable[] { mTheme.buttonLightBgRightCheckedSelector(context), walkLayer });
		
		walking = (RadioButtonPlus) view.findViewById(R.id.mapsactivity_walk);
		walking.setBackgroundDrawable(walkBg);
		
		// These initial states are set before the check-change listeners exist. That way only the
		// explicit loadDirections at the end of this method starts the first request.
		driving.setChecked(travelMode.equals("driving"));
		bus.setChecked(travelMode.equals("transit"));
		walking.setChecked(travelMode.equals("walking"));
		
		driving.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Acts on the button becoming checked and ignores the one becoming unchecked. Each
				// mode change therefore sends a single request.
				if(isChecked)
				{
					travelMode = "driving";
					loadDirections();
				}
			}
		});
		
		bus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					travelMode = "transit";
					loadDirections();
				}
			}
		});
		
		walking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if(isChecked)
				{
					travelMode = "walking";
					loadDirections();
				}
			}
		});
		
		directionsStartIcon = (ImageView) view.findViewById(R.id.mapsdirectionsfragment_directionsstarticon);
		directionsEndIcon = (ImageView) view.findViewById(R.id.mapsdirectionsfragment_directionsendicon);
		
		directionsStartLocation = (TextViewPlus) view.findViewById(R.id.mapsdirectionsfragment_directionsstartlocation);
		directionsStartAddress = (TextViewPlus) view.findViewById(R.id.mapsdirectionsfragment_directionsstartaddress);
		directionsEndLocation = (TextViewPlus) view.findViewById(R.id.mapsdirectionsfragment_directionsendlocation);
		directionsEndAddress = (TextViewPlus) view.findViewById(R.id.mapsdirectionsfragment_directionsendaddress);
		
		directionsOverview = (TextViewPlus) view.findViewById(R.id.mapsdirectionsfragment_directionsoverview);
		directionsList = (ListView) view.findViewById(R.id.mapsdirectionsfragment_directions);
		
		directionsWrapper = (LinearLayout) view.findViewById(R.id.mapsdirectionsfragment_directionswrapper);
		
		directionsHeader = (LinearLayout) view.findViewById(R.id.mapsdirectionsfragment_directionsheader);
		directionsHeader.setBackgroundDrawable(mTheme.colorActiveBgGradient(context));
		
		GoogleMapOptions mapOptions = new GoogleMapOptions();
		mapOptions.rotateGesturesEnabled(true);
		mapOptions.zoomControlsEnabled(false);
		
		// Rotation gestures are turned on and the built-in zoom buttons are hidden. The new map
		// replaces whatever is in the container. drawRoute finds it later through the same
		// container id.
		MapFragment mapFragment = MapFragment.newInstance(mapOptions);
		
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.mapsdirectionsfragment_mapfragment, mapFragment);
		transaction.commit();
		
		// Uses the origin and destination addresses from the arguments together with the current
		// travelMode.
		loadDirections();
	}
	
	@Override
	protected void setIceDescriptions()
	{
		// Both toggle labels are looked up in the description table under the "maps" group.
		mapToggle.setText(IceDescriptions.get("maps", "mapsLabel"));
		directionsToggle.setText(IceDescriptions.get("maps", "directionsLabel"));
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Private methods
	
	private void loadDirections()
	{
		// Prepares both addresses the way the overload expects: commas removed, then URL-encoded.
		String origin = encodeQueryValue(originAddress.replace(",", ""));
		String destination = encodeQueryValue(destinationAddress.replace(",", ""));
		
		loadDirections(origin, destination);
	}
	
	/**
	 * URL-encodes with UTF-8, so spaces become '+' and other reserved characters are
	 * percent-escaped. If the encoding exception is thrown, the raw value is returned instead.
	 */
	public static String encodeQueryValue(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			return value;
		}
	}
	
	/**
	 * Fetches directions for the current travelMode off the UI thread. The callers must already
	 * have removed commas and URL-encoded the values, because the values go straight into the
	 * query string.
	 */
	private void loadDirections(String origin, String destination)
	{
		// The distanceUnit cache value picks the units: true gives metric, false gives imperial.
		// The travel mode goes in unchanged.
		final String url = "http://maps.googleapis.com/maps/api/directions/json?origin=" + origin + "&destination=" + destination + "&sensor=false&units=" + (IceCache.get(context, "distanceUnit", true) ? "metric" : "imperial") + "&mode=" + travelMode;
		
		new AsyncTask<Object, Object, Boolean>()
		{
			@Override
			protected Boolean doInBackground(Object... params)
			{
				boolean result = false;
				
				// Runs off the UI thread because it makes a network call. If the response does not
				// report success, result stays false.
				ServiceResponse response = Utility.post(url, null);
				
				if(response.success())
				{
					GoogleDirections parsed = GoogleDirections.parseJson(response.mResponse);
					// The shared field is replaced only by a reply that has at least one route.
					// After a failed request, the previous route stays in place for drawing and
					// sharing.
					result = parsed != null && parsed.routes != null && !parsed.routes.isEmpty();
					if(result)
					{
						directions = parsed;
					}
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result)
			{
				// Does nothing if the fragment is no longer attached to an activity when the
				// request finishes.
				if(getActivity() != null)
				{					
					if(result)
					{
						if(directions.routes != null && directions.routes.size() > 0)
						{
							// The route takes the display name as its destination. The end marker
							// title and the share summary both read it from there.
							directions.routes.get(0).destination = destinationName;
							
							directionsStartLocation.setText(originName);
							directionsStartAddress.setText(directions.routes.get(0).startAddress);
							directionsEndLocation.setText(destinationName);
							directionsEndAddress.setText(directions.routes.get(0).endAddress);
							
							directionsOverview.setText(directions.routes.get(0).distance + " - " + directions.routes.get(0).duration);
							// The adapter is given the step list of the first route.
							directionsList.setAdapter(new MapDirectionsAdapter(getActivity(), directions.routes.get(0).steps));
							
							// Sharing is offered only once a route is on screen.
							share.setVisibility(View.VISIBLE);
							
							drawRoute();
							
							directionsLoaded = true;
						}
						else if(directionsLoaded)
						{
							// If a route was shown before, the screen switches back to driving and
							// keeps what is displayed. If none was ever shown, the screen is
							// popped off the back stack.
							driving.setChecked(true);
							travelMode = "driving";
						}
						else
						{
							getFragmentManager().popBackStackImmediate();
						}
					}
					else
					{
						// A failed request or a reply without routes always shows the error, and
						// then follows the same revert-or-leave choice as above.
						showErrorDialog(IceDescriptions.get("directions", "noDirectionsErrorText"));
						
						if(directionsLoaded)
						{
							driving.setChecked(true);
							travelMode = "driving";
						}
						else
						{
							getFragmentManager().popBackStackImmediate();
						}
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Places markers on the route and adjusts the map to fit everything
	 */
	private void drawRoute()
	{
		// Looks the map up again through its container each time it draws. clear() removes earlier
		// markers and polylines, so redraws do not pile up.
		map = ((MapFragment) getFragmentManager().findFragmentById(R.id.mapsdirectionsfragment_mapfragment)).getMap();
		
		map.clear();
		
		List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
		MarkerOptions marker;
		
		// The start marker is green and shows the origin name and address. The end marker below
		// uses the default marker with the route's destination and end address.
		marker = new MarkerOptions();
		marker.draggable(false);
		marker.position(new LatLng(directions.routes.get(0).startLat, directions.routes.get(0).startLng));
		marker.title(originName);
		marker.snippet(originAddress);
		marker.getIcon();
		marker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
		markers.add(marker);
		map.addMarker(marker);
		
		marker = new MarkerOptions();
		marker.draggable(false);
		marker.position(new LatLng(directions.routes.get(0).endLat, directions.routes.get(0).endLng));
		marker.title(directions.routes.get(0).destination);
		marker.snippet(directions.routes.get(0).endAddress);
		markers.add(marker);
		map.addMarker(marker);
		
		// Fit the camera to both markers
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for(MarkerOptions m : markers)
		{
			builder.include(m.getPosition());
		}
		
		LatLngBounds bounds = builder.build();
		// Animates the camera so both markers fit with 75 pixels of padding.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 75));
		
		PolylineOptions po = new PolylineOptions();
		
		// All the points from every step are added to one polyline, in step order. Each step is
		// decoded separately, starting again from zero.
		for(GoogleDirectionsRouteStep step : directions.routes.get(0).steps)
		{
			IceLogger.d(TAG, "polyline: " + step.polyline);
			
			List<LatLng> polylinePoints = decodePolyline(step.polyline);
			
			for(LatLng point : polylinePoints)
			{
				po.add(point);
			}
		}
		
		po.width(10);
		po.color(0x7F0000FF); // A=50% R=0 G=0 B=FF
		map.addPolyline(po);
	}
	
	/**
	 * Decodes the given polyline string into individual LatLng segments
	 * 
	 * @param encoded
	 * The encoded polyline string
	 * 
	 * @return All of the LatLng segments for the polyline
	 */
	private List<LatLng> decodePolyline(String encoded)
	{
		// Decodes the encoded polyline format used by the Directions service. Each coordinate is a
		// sequence of characters, each holding a 5-bit chunk, least significant chunk first.
		// Latitude and longitude alternate, and each one is a delta added to the running total.
		List<LatLng> poly = new ArrayList<LatLng>();
		
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0;
		
		try
		{
			while(index < len)
			{
				int b, shift = 0, result = 0;
				
				do
				{
					// Subtracting 63 gives the character's value. The low five bits are data, and
					// bit 0x20 means another chunk follows. For example, 'A' gives 2, so the loop
					// stops after one chunk with result 2.
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				}
				while(b >= 0x20);
				
				// The lowest bit of the value is the sign. An even result is shifted right, so 2
				// gives +1. An odd result is inverted after shifting, so '@' gives 1, which
				// becomes ~0 = -1.
				int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				lat += dlat;
				
				shift = 0;
				result = 0;
				
				do
				{
					b = encoded.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				}
				while(b >= 0x20);
				
				int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				lng += dlng;

				// Totals are in units of 1e-5 degrees. The string "A@" therefore decodes to the
				// single point (0.00001, -0.00001).
				LatLng p = new LatLng((double) lat / 100000, (double) lng / 100000);
				poly.add(p);
			}
		}
		catch(Exception e)
		{
			// If the string ends in the middle of a value, charAt throws. The points decoded up to
			// then are still returned.
			e.printStackTrace();
		}
		
		IceLogger.d(TAG, "returning " + poly.size() + " points");
		
		return poly;
	}
	
	private String createShareContent()
	{
		// Stays empty when there are no routes, and the share button then skips the dialog.
		String content = "";
		
		if(directions.routes != null && directions.routes.size() > 0)
		{
			content += "<b>" + directions.routes.get(0).destination + "</b>";
			content += "<br>";
			content += directions.routes.get(0).endAddress;
			content += "<br>";
			content += directions.routes.get(0).distance + " - " + directions.routes.get(0).duration;
			content += "<br>";
			content += "<br>";
			content += "<table cellspacing=0 cellpadding=5>";
			content += "<tr>";
			content += "<th align=left>Instruction</th>";
			content += "<th align=left>Distance</th>";
			content += "<th align=left>Time</th>";
			content += "</tr>";
			
			for(int i = 0; i < directions.routes.get(0).steps.size(); i++)
			{
				content += "<tr>";
				content += "<td>";
				// Steps are numbered from 1, so the step at index 0 is shown as "1. ".
				content += Integer.toString(i + 1) + ". ";
				content += directions.routes.get(0).steps.get(i).instructions;
				content += "</td>";
				content += "<td>";
				content += directions.routes.get(0).steps.get(i).distance;
				content += "</td>";
				content += "<td>";
				content += directions.routes.get(0).steps.get(i).duration;
				content += "</td>";
				content += "</tr>";
			}
			
			content += "</table>";
			content += "<br>";
			// The link is built from the route's start and end addresses with spaces turned into
			// '+' and commas dropped. For example, "10 Main St, Town" becomes "10+Main+St+Town".
			content += "<a href=" + "http://maps.google.com/maps?saddr=" + directions.routes.get(0).startAddress.replace(" ", "+").replace(",", "") + "&daddr=" + directions.routes.get(0).endAddress.replace(" ", "+").replace(",", "") + ">" + "Show on Google Maps" + "</a>";
			content += "<br>";
			content += "<br>";
		}
		
		return content;
	}
}
