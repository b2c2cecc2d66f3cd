/*
 * Shows a dialog for picking and playing internet radio stations. A filter list switches between
 * genres and countries, a station list shows the stations of the chosen filter, and controls set
 * the music-stream volume, play or pause, and a sleep timer. The selection lives in the
 * IceRadioManager singleton, so a reopened dialog restores the checked filter and station. Local
 * copies hold the filter being browsed until a station is tapped. Radio data may come before or
 * after the views exist: loadFragment reads any radio the manager already holds, and setRadio
 * fills the lists later. Playback events from the manager reach the views through five listeners
 * that hop onto the UI thread.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.tornelia.android.widget.RadioButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.RadioCountryAdapter;
import com.tornelia.icedroidplus.core.adapters.RadioGenreAdapter;
import com.tornelia.icedroidplus.core.adapters.RadioStationAdapter;
import com.tornelia.icedroidplus.core.domain.Radio;
import com.tornelia.icedroidplus.core.domain.RadioCountry;
import com.tornelia.icedroidplus.core.domain.RadioGenre;
import com.tornelia.icedroidplus.core.domain.RadioStation;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;
import com.tornelia.icedroidplus.core.utility.IceRadioManager;

public class RadioStationDialogFragment extends BaseIceDialogFragment
{
   public static final String TAG = "RadioStationDialogFragment";
   
   /**
    * Catalogue whose genres and countries feed the two lists. setRadio also stores it in
    * IceRadioManager.radio, which lets a later dialog instance restore it in loadFragment.
    */
   private Radio radio;
   
   private TextViewPlus title;
   private AudioManager audioManager;
   private SeekBar volume;
   private Button volumeUp, volumeDown;
   private TextViewPlus volumeLabel;
   private ListView filters, stations;
   private RadioButtonPlus genreFilter, locationFilter;
   private ProgressBar stationsProgress;
   private Button play, close;
   private ProgressBar playProgress;
   private TextViewPlus filterName, stationName;
   private TextViewPlus sleepTimerLabel;
   private RadioButtonPlus sleepTimerOff, sleepTimer30, sleepTimer60, sleepTimer90;
   
   /**
    * Filter the user is browsing but has not committed. The station click handler copies it into
    * the manager's currentGenre/currentCountry, so browsing filters without tapping a station
    * leaves the playing selection unchanged.
    */
   private RadioCountry localCountry;
   private RadioGenre localGenre;
   /**
    * List positions that match localCountry and localGenre. They are committed together with those
    * fields when a station is tapped.
    */
   private int localCountrySelection, localGenreSelection;
   
   private OnRadioStationDialogFragmentDismissListener radioStationDialogFragmentDismissListener;
   private OnStationSelectedListener stationSelectedListener;
   
   public RadioStationDialogFragment()
   {
      super();
   }
   
   /**
    * Stores the catalogue in this fragment and in the manager. If the views already exist, it
    * rebuilds both lists for the current mode from the stored selection indexes. The stored
    * indexes must be valid for radio.genres or radio.countries, because List.get throws
    * IndexOutOfBoundsException otherwise. Example: with 5 genres and currentGenreSelection 2,
    * genre index 2 is checked and its stations are listed.
    */
   public void setRadio(Radio radio)
   {
      this.radio = radio;
      IceRadioManager.getInstance().radio = radio;
      
      // A null stations list means loadFragment has not run yet. In that case the catalogue is
      // picked up from IceRadioManager.radio when the views are built.
      if(stations != null)
      {
         if(IceRadioManager.getInstance().filteringByGenre)
         {
            localGenre = radio.genres.get(IceRadioManager.getInstance().currentGenreSelection);
            localGenreSelection = IceRadioManager.getInstance().currentGenreSelection;
            // Unlike a filter click, this commits the genre to the manager straight away, so
            // manager and dialog agree on the current filter.
            IceRadioManager.getInstance().currentGenre = radio.genres.get(IceRadioManager.getInstance().currentGenreSelection);
            
            filters.setAdapter(new RadioGenreAdapter(getActivity(), radio.genres));
            filters.setItemChecked(IceRadioManager.getInstance().currentGenreSelection, true);
            
            stations.setAdapter(new RadioStationAdapter(getActivity(), IceRadioManager.getInstance().currentGenre.stations));
         }
         else
         {
            localCountry = radio.countries.get(IceRadioManager.getInstance().currentCountrySelection);
            localCountrySelection = IceRadioManager.getInstance().currentCountrySelection;
            IceRadioManager.getInstance().currentCountry = radio.countries.get(IceRadioManager.getInstance().currentCountrySelection);
            
            filters.setAdapter(new RadioCountryAdapter(getActivity(), radio.countries));
            filters.setItemChecked(IceRadioManager.getInstance().currentCountrySelection, true);
            
            stations.setAdapter(new RadioStationAdapter(getActivity(), IceRadioManager.getInstance().currentCountry.stations));
         }
         // The station index is applied to the station list of whichever filter was just chosen.
         // The list is also scrolled so the checked station is visible.
         stations.setItemChecked(IceRadioManager.getInstance().currentStationSelection, true);
         stations.smoothScrollToPosition(IceRadioManager.getInstance().currentStationSelection);
         
         // The filter toggles start disabled in loadFragment. Enabling them here, once data
         // exists, lets the user switch between genre and location mode.
         if(stationsProgress != null)
         {
            stationsProgress.setVisibility(View.GONE);
            
            genreFilter.setEnabled(true);
            locationFilter.setEnabled(true);
         }
      }
   }
   
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
   }

   /**
    * Fills every label from the "dashboard" text set first. If a station is current, it then
    * replaces the placeholder filter and station names with the live ones. With no current station
    * the filter label is hidden and the unset-station text stays.
    */
   @Override
   protected void setIceDescriptions()
   {
      title.setText(IceDescriptions.get("dashboard", "radioLabel"));
      volumeLabel.setText(IceDescriptions.get("dashboard", "radioVolumeLabel"));
      
      genreFilter.setText(IceDescriptions.get("dashboard", "radioGenreLabel"));
      locationFilter.setText(IceDescriptions.get("dashboard", "radioLocationLabel"));
      
      filterName.setText(IceDescriptions.get("dashboard", "radioUnsetFilterLabel"));
      stationName.setText(IceDescriptions.get("dashboard", "radioUnsetStationLabel"));
      
      sleepTimerLabel.setText(IceDescriptions.get("dashboard", "radioSleepTimerLabel"));
      sleepTimerOff.setText(IceDescriptions.get("dashboard", "radioSleepTimerOffLabel"));
      
      
      // auto-update stuff
      
      if(IceRadioManager.getInstance().currentStation != null)
      {
         // The filter label follows the active mode: the genre name when filtering by genre,
         // otherwise the country name.
         if(IceRadioManager.getInstance().filteringByGenre)
         {
            filterName.setText(IceRadioManager.getInstance().currentGenre.genre);
            filterName.setVisibility(View.VISIBLE);
         }
         else
         {
            filterName.setText(IceRadioManager.getInstance().currentCountry.country);
            filterName.setVisibility(View.VISIBLE);
         }
         
         stationName.setText(IceRadioManager.getInstance().currentStation.name);
      }
      else
      {
         filterName.setVisibility(View.GONE);
      }
   }

   /**
    * Passes layout inflation to the base class with this fragment's layout id, then returns the
    * inherited view field.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      super.onCreateView(inflater, R.layout.radio_station_fragment_layout);
      
      // A transparent window background lets only the layout's own drawables show, not the default
      // dialog frame colour.
      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
      
      return view;
   }

   /**
    * Looks up every widget, themes it, attaches its handlers and restores the saved state. Order
    * matters: filters and stations must be assigned before the radio-restore block uses them. Each
    * restored checked state is set before its change listener is attached, so restoring does not
    * fire that listener.
    */
   @Override
   protected void loadFragment()
   {
      title = (TextViewPlus)view.findViewById(R.id.radiostationfragment_title);
      
      audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
      
      volume = (SeekBar)view.findViewById(R.id.radiostationfragment_volume);
      volume.setProgressDrawable(mTheme.seekBarSolidBgStyle(context));
      // The seek bar range equals the stream's volume steps, so progress maps one-to-one to a
      // volume index. Example: a maximum of 15 makes progress 15 full volume and 0 silent.
      volume.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
      volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
         @Override
         public void onStopTrackingTouch(SeekBar seekBar){}
         
         @Override
         public void onStartTrackingTouch(SeekBar seekBar){}
         
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
         {
            // Runs for user drags and also for programmatic setProgress calls, such as the volume
            // receiver's resync, which writes back the value just read. Flag 0 asks for no system
            // volume UI or sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
         }
      });
      volumeUp = (Button)view.findViewById(R.id.radiostationfragment_volumeup);
      volumeUp.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Moves the music stream up by one step. The seek bar catches up through the
            // volume-change broadcast receiver, not here.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
         }
      });
      volumeDown = (Button)view.findViewById(R.id.radiostationfragment_volumedown);
      volumeDown.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
         }
      });
      volumeLabel = (TextViewPlus)view.findViewById(R.id.radiostationfragment_volumelabel);
      
      genreFilter = (RadioButtonPlus)view.findViewById(R.id.radiostationfragment_genrefilter);
      genreFilter.setBackgroundDrawable(mTheme.buttonBgLeftCheckedSelector(context));
      genreFilter.setTextColor(mTheme.buttonTextCheckedSelector(context));
      // Disabled until catalogue data is available; setRadio enables both toggles.
      genreFilter.setEnabled(false);
      
      locationFilter = (RadioButtonPlus)view.findViewById(R.id.radiostationfragment_locationfilter);
      locationFilter.setBackgroundDrawable(mTheme.buttonBgRightCheckedSelector(context));
      locationFilter.setTextColor(mTheme.buttonTextCheckedSelector(context));
      locationFilter.setEnabled(false);
      
      if(IceRadioManager.getInstance().filteringByGenre)
      {
         // Checked before the listener below is attached. Otherwise the callback would run while
         // filters is still null, since it is only assigned further down.
         genreFilter.setChecked(true);
      }
      else
      {
         locationFilter.setChecked(true);
      }
      
      genreFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            // Ignores uncheck events and missing or empty genre data. Switching mode commits
            // filteringByGenre and the current genre at once, reusing the stored genre index, then
            // rebuilds both lists.
            if(isChecked && (radio != null) && (radio.genres != null) && (radio.genres.size() > 0))
            {
               IceRadioManager.getInstance().filteringByGenre = true;
               IceRadioManager.getInstance().currentGenre = radio.genres.get(IceRadioManager.getInstance().currentGenreSelection);
               localGenre = IceRadioManager.getInstance().currentGenre;
               localGenreSelection = IceRadioManager.getInstance().currentGenreSelection;
               
               filters.setAdapter(new RadioGenreAdapter(getActivity(), radio.genres));
               filters.setItemChecked(IceRadioManager.getInstance().currentGenreSelection, true);
               
               stations.setAdapter(new RadioStationAdapter(getActivity(), IceRadioManager.getInstance().currentGenre.stations));
            }
         }
      });
      locationFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            // Mirror of the genre toggle for countries: uncheck events and empty data are ignored,
            // and the stored country index picks the country.
            if(isChecked && (radio != null) && (radio.countries != null) && (radio.countries.size() > 0))
            {
               IceRadioManager.getInstance().filteringByGenre = false;
               IceRadioManager.getInstance().currentCountry = radio.countries.get(IceRadioManager.getInstance().currentCountrySelection);
               localCountry = IceRadioManager.getInstance().currentCountry;
               localCountrySelection = IceRadioManager.getInstance().currentCountrySelection;
               
               filters.setAdapter(new RadioCountryAdapter(getActivity(), radio.countries));
               filters.setItemChecked(IceRadioManager.getInstance().currentCountrySelection, true);
               
               stations.setAdapter(new RadioStationAdapter(getActivity(), IceRadioManager.getInstance().currentCountry.stations));
            }
         }
      });
      
      close = (Button)view.findViewById(R.id.radiostationfragment_close);
      close.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // The dismiss listener is told before the dialog closes, and only if one was set.
            if(radioStationDialogFragmentDismissListener != null) radioStationDialogFragmentDismissListener.onDismiss();
            dismiss();
         }
      });
      
      filters = (ListView)view.findViewById(R.id.radiostationfragment_filters);
      // A filter click changes only the local browsing state and the station list; the manager is
      // left alone until a station is tapped. The cast relies on the adapter matching the mode: a
      // genre adapter while filteringByGenre, a country adapter otherwise.
      filters.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
         {
            filters.setItemChecked(position, true);
            
            if(IceRadioManager.getInstance().filteringByGenre)
            {
               localGenre = (RadioGenre)adapterView.getItemAtPosition(position);
               localGenreSelection = position;
               stations.setAdapter(new RadioStationAdapter(getActivity(), localGenre.stations));
            }
            else
            {
               localCountry = (RadioCountry)adapterView.getItemAtPosition(position);
               localCountrySelection = position;
               stations.setAdapter(new RadioStationAdapter(getActivity(), localCountry.stations));
            }
         }
      });
      
      stations = (ListView)view.findViewById(R.id.radiostationfragment_stations);
      // A station click first commits the browsed filter to the manager, so that onStart shows the
      // right filter name. It then starts the station on a separate thread, keeping the UI thread
      // free while startRadio connects.
      stations.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id)
         {
            final RadioStation station = (RadioStation)adapterView.getItemAtPosition(position);
            stations.setItemChecked(position, true);
            
            if(IceRadioManager.getInstance().filteringByGenre)
            {
               IceRadioManager.getInstance().currentGenre = localGenre;
               IceRadioManager.getInstance().currentGenreSelection = localGenreSelection;
            }
            else
            {
               IceRadioManager.getInstance().currentCountry = localCountry;
               IceRadioManager.getInstance().currentCountrySelection = localCountrySelection;
            }
            
            new Thread(new Runnable()
            {
               @Override
               public void run()
               {
                  boolean canConnect = IceRadioManager.getInstance().startRadio(station);
                  if(canConnect)
                  {
                     // The station index is stored only after a successful connect, so after a
                     // failed attempt a reopened dialog still checks the previously working
                     // station.
                     IceRadioManager.getInstance().currentStationSelection = position;
                  }
                  else
                  {
                     // A null activity means the fragment is no longer attached, so the
                     // unavailable toast is skipped instead of touching a missing context.
                     if(getActivity() != null)
                     {
                        getActivity().runOnUiThread(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              // Toast creation must run on the UI thread, so it is posted through
                              // runOnUiThread from the worker thread.
                              Toast.makeText(getActivity(), station.name + " is unavailable", Toast.LENGTH_LONG).show();
                           }
                        });
                     }
                  }
               }
            }).start();
         }
      });
      stationsProgress = (ProgressBar)view.findViewById(R.id.radiostationfragment_stationsprogress);
      
      // Restores an already loaded catalogue, so a reopened dialog shows lists straight away
      // without waiting for setRadio. It also scrolls the filter list to the stored filter.
      if(IceRadioManager.getInstance().radio != null)
      {
         radio = IceRadioManager.getInstance().radio;
         
         if(IceRadioManager.getInstance().filteringByGenre)
         {
            filters.setAdapter(new RadioGenreAdapter(getActivity(), radio.genres));
            filters.setItemChecked(IceRadioManager.getInstance().currentGenreSelection, true);
            filters.smoothScrollToPosition(IceRadioManager.getInstance().currentGenreSelection);
            localGenre = IceRadioManager.getInstance().currentGenre;
            localGenreSelection = IceRadioManager.getInstance().currentGenreSelection;
            
            stations.setAdapter(new RadioStationAdapter(getActivity(), IceRadioManager.getInstance().currentGenre.stations));
         }
         else
         {
            filters.setAdapter(new RadioCountryAdapter(getActivity(), radio.countries));
            filters.setItemChecked(IceRadioManager.getInstance().currentCountrySelection, true);
            filters.smoothScrollToPosition(IceRadioManager.getInstance().currentCountrySelection);
            localCountry = IceRadioManager.getInstance().currentCountry;
            localCountrySelection = IceRadioManager.getInstance().currentCountrySelection;
            
            stations.setAdapter(new RadioStationAdapter(getActivity(), IceRadioManager.getInstance().currentCountry.stations));
         }
         stations.setItemChecked(IceRadioManager.getInstance().currentStationSelection, true);
         stations.smoothScrollToPosition(IceRadioManager.getInstance().currentStationSelection);
         
         // The stations spinner is hidden only when data was restored here. Otherwise it keeps
         // spinning until setRadio delivers the catalogue.
         stationsProgress.setVisibility(View.GONE);
      }
      
      play = (Button)view.findViewById(R.id.radiostationfragment_play);
      play.setBackgroundDrawable(mTheme.radioPlayButtonSelector(context));
      // Play and pause are toggled on a worker thread. The button's look is not changed here; the
      // start, pause and failure listeners update it when the manager reports the outcome.
      play.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            new Thread(new Runnable()
            {
               @Override
               public void run()
               {
                  IceRadioManager.getInstance().playOrPauseRadio();
               }
            }).start();
         }
      });
      playProgress = (ProgressBar)view.findViewById(R.id.radiostationfragment_playprogress);
      
      filterName = (TextViewPlus)view.findViewById(R.id.radiostationfragment_filter);
      stationName = (TextViewPlus)view.findViewById(R.id.radiostationfragment_stationname);
      // Same current-station label logic as in setIceDescriptions, applied as soon as the labels
      // are looked up.
      if(IceRadioManager.getInstance().currentStation != null)
      {
         if(IceRadioManager.getInstance().filteringByGenre)
         {
            filterName.setText(IceRadioManager.getInstance().currentGenre.genre);
            filterName.setVisibility(View.VISIBLE);
         }
         else
         {
            filterName.setText(IceRadioManager.getInstance().currentCountry.country);
            filterName.setVisibility(View.VISIBLE);
         }
         
         stationName.setText(IceRadioManager.getInstance().currentStation.name);
      }
      else
      {
         filterName.setVisibility(View.GONE);
      }
      
      sleepTimerLabel = (TextViewPlus)view.findViewById(R.id.radiostationfragment_timerlabel);
      
      sleepTimerOff = (RadioButtonPlus)view.findViewById(R.id.radiostationfragment_timeroff);
      sleepTimerOff.setBackgroundDrawable(mTheme.buttonBgLeftCheckedSelector(context));
      sleepTimerOff.setTextColor(mTheme.buttonTextCheckedSelector(context));
      // Each sleep-timer button's tag holds its value as a string. A button is checked when its
      // tag equals the decimal form of currentSleepTimerSelection. Example: a selection of 60
      // gives "60", so only the button tagged "60" is checked. This runs before the listener is
      // attached, so restoring the state does not restart the timer.
      sleepTimerOff.setChecked(Integer.toString(IceRadioManager.getInstance().currentSleepTimerSelection).equals(sleepTimerOff.getTag()));
      sleepTimerOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            // The off button calls initiateSleepTimer with its parsed tag only when the manager
            // already has a sleep timer. A tag that is not a number would make Integer.parseInt
            // throw.
            if(isChecked && (IceRadioManager.getInstance().sleepTimer != null)) IceRadioManager.getInstance().initiateSleepTimer(Integer.parseInt((String)buttonView.getTag()));
         }
      });
      
      sleepTimer30 = (RadioButtonPlus)view.findViewById(R.id.radiostationfragment_timer30);
      sleepTimer30.setBackgroundDrawable(mTheme.buttonBgStraightCheckedSelector(context));
      sleepTimer30.setTextColor(mTheme.buttonTextCheckedSelector(context));
      // The button label comes from IceNumberManager.formatNumber rather than a raw literal; the
      // timer value itself is taken from the tag.
      sleepTimer30.setText(IceNumberManager.formatNumber("30"));
      sleepTimer30.setChecked(Integer.toString(IceRadioManager.getInstance().currentSleepTimerSelection).equals(sleepTimer30.getTag()));
      sleepTimer30.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            // Checking this button restarts the manager's sleep timer with the tag value; uncheck
            // events are ignored.
            if(isChecked) IceRadioManager.getInstance().initiateSleepTimer(Integer.parseInt((String)buttonView.getTag()));
         }
      });
      
      sleepTimer60 = (RadioButtonPlus)view.findViewById(R.id.radiostationfragment_timer60);
      sleepTimer60.setBackgroundDrawable(mTheme.buttonBgStraightCheckedSelector(context));
      sleepTimer60.setTextColor(mTheme.buttonTextCheckedSelector(context));
      sleepTimer60.setText(IceNumberManager.formatNumber("60"));
      sleepTimer60.setChecked(Integer.toString(IceRadioManager.getInstance().currentSleepTimerSelection).equals(sleepTimer60.getTag()));
      sleepTimer60.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            if(isChecked) IceRadioManager.getInstance().initiateSleepTimer(Integer.parseInt((String)buttonView.getTag()));
         }
      });
      
      sleepTimer90 = (RadioButtonPlus)view.findViewById(R.id.radiostationfragment_timer90);
      sleepTimer90.setBackgroundDrawable(mTheme.buttonBgRightCheckedSelector(context));
      sleepTimer90.setTextColor(mTheme.buttonTextCheckedSelector(context));
      sleepTimer90.setText(IceNumberManager.formatNumber("90"));
      sleepTimer90.setChecked(Integer.toString(IceRadioManager.getInstance().currentSleepTimerSelection).equals(sleepTimer90.getTag()));
      sleepTimer90.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
      {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
         {
            if(isChecked) IceRadioManager.getInstance().initiateSleepTimer(Integer.parseInt((String)buttonView.getTag()));
         }
      });
      
      
      // auto-update stuff
      
      if(!IceRadioManager.getInstance().isPlaying())
      {
         // The play button's icon reflects the manager's playing state at load time: the play icon
         // when idle, the stop icon while playing.
         play.setBackgroundDrawable(mTheme.radioPlayButtonSelector(context));
      }
      else
      {
         play.setBackgroundDrawable(mTheme.radioStopButtonSelector(context));
      }
      
      // Hooks this dialog's views to playback events so later starts, pauses, failures, loading
      // and sleep update the play button and labels.
      IceRadioManager.getInstance().setOnRadioStartListener(radioStartListener);
      IceRadioManager.getInstance().setOnRadioPauseListener(radioPauseListener);
      IceRadioManager.getInstance().setOnPlaybackFailedListener(playbackFailedListener);
      IceRadioManager.getInstance().setOnRadioLoadingListener(radioLoadingListener);
      IceRadioManager.getInstance().setOnSleepListener(sleepListener);
   }
   
   
   /**
    * Resyncs the seek bar with the real music-stream volume when a volume-change broadcast
    * arrives, for example from hardware keys or the step buttons. The setProgress call also fires
    * onProgressChanged, which writes the same value back.
    */
   private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         volume.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
      }
   };
   
   /**
    * On a successful start: hides the loading spinner, re-enables play, switches to the stop icon,
    * and shows the committed filter and station names. It relies on the manager's currentStation
    * and the filter for the active mode being set.
    */
   private IceRadioManager.OnRadioStartListener radioStartListener = new IceRadioManager.OnRadioStartListener()
   {
      @Override
      public void onStart()
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               playProgress.setVisibility(View.INVISIBLE);
               play.setEnabled(true);
               play.setBackgroundDrawable(mTheme.radioStopButtonSelector(context));
               
               if(IceRadioManager.getInstance().filteringByGenre)
               {
                  filterName.setText(IceRadioManager.getInstance().currentGenre.genre);
               }
               else
               {
                  filterName.setText(IceRadioManager.getInstance().currentCountry.country);
               }
               filterName.setVisibility(View.VISIBLE);
               
               stationName.setText(IceRadioManager.getInstance().currentStation.name);
            }
         });
      }
   };
   
   /**
    * On pause, only the icon changes back to play; the labels keep showing the last station.
    */
   private IceRadioManager.OnRadioPauseListener radioPauseListener = new IceRadioManager.OnRadioPauseListener()
   {
      @Override
      public void onPause()
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               play.setBackgroundDrawable(mTheme.radioPlayButtonSelector(context));
            }
         });
      }
   };
   
   /**
    * On failure, undoes the loading state from radioLoadingListener by hiding the spinner and
    * re-enabling play. The play icon is shown again, and the labels are left as they were.
    */
   private IceRadioManager.OnPlaybackFailedListener playbackFailedListener = new IceRadioManager.OnPlaybackFailedListener()
   {
      @Override
      public void onPlaybackFailed()
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               playProgress.setVisibility(View.INVISIBLE);
               play.setEnabled(true);
               play.setBackgroundDrawable(mTheme.radioPlayButtonSelector(context));
            }
         });
      }
   };
   
   /**
    * While a stream is loading, the spinner is shown and play is disabled so the user cannot start
    * or pause it again until onStart or onPlaybackFailed re-enables it.
    */
   private IceRadioManager.OnRadioLoadingListener radioLoadingListener = new IceRadioManager.OnRadioLoadingListener()
   {
      @Override
      public void loading()
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               playProgress.setVisibility(View.VISIBLE);
               play.setEnabled(false);
            }
         });
      }
   };
   
   /**
    * When the sleep timer stops playback, the button returns to the play icon, as on a pause.
    */
   private IceRadioManager.OnSleepListener sleepListener = new IceRadioManager.OnSleepListener()
   {
      @Override
      public void onSleep()
      {
         getActivity().runOnUiThread(new Runnable()
         {
            @Override
            public void run()
            {
               play.setBackgroundDrawable(mTheme.radioPlayButtonSelector(context));
            }
         });
      }
   };
   
   /**
    * Unregistering a receiver that is not registered throws IllegalArgumentException. The catch
    * logs it and carries on, so the manager listeners below are still removed; this matters when
    * onStop runs after onPause.
    */
   @Override
   public void onPause()
   {
      super.onPause();
      
      try
      {
         getActivity().unregisterReceiver(broadcastReceiver);
      }
      catch(Exception e)
      {
         IceLogger.e(TAG, "error on volume receiver unregistration");
      }
      
      IceRadioManager.getInstance().removeOnRadioStartListener(radioStartListener);
      IceRadioManager.getInstance().removeOnRadioPauseListener(radioPauseListener);
      IceRadioManager.getInstance().removeOnPlaybackFailedListener(playbackFailedListener);
      IceRadioManager.getInstance().removeOnRadioLoadingListener(radioLoadingListener);
      IceRadioManager.getInstance().removeOnSleepListener(sleepListener);
   }
   
   /**
    * Registers the volume receiver and the playback listeners again after a pause, so the seek bar
    * and play button stay current while the dialog is visible.
    */
   @Override
   public void onResume()
   {
      super.onResume();
      
      try
      {
         // The action string is the system's volume-change broadcast, which drives
         // broadcastReceiver's seek bar resync.
         getActivity().registerReceiver(broadcastReceiver, new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
      }
      catch(Exception e)
      {
         IceLogger.e(TAG, "error on volume receiver registration");
      }
      
      IceRadioManager.getInstance().setOnRadioStartListener(radioStartListener);
      IceRadioManager.getInstance().setOnRadioPauseListener(radioPauseListener);
      IceRadioManager.getInstance().setOnPlaybackFailedListener(playbackFailedListener);
      IceRadioManager.getInstance().setOnRadioLoadingListener(radioLoadingListener);
      IceRadioManager.getInstance().setOnSleepListener(sleepListener);
   }
   
   /**
    * Repeats the onPause teardown. The try/catch absorbs the exception when the receiver was
    * already unregistered there.
    */
   @Override
   public void onStop()
   {
      super.onStop();
      
      try
      {
         getActivity().unregisterReceiver(broadcastReceiver);
      }
      catch(Exception e)
      {
         IceLogger.e(TAG, "error on volume receiver unregistration");
      }
      
      IceRadioManager.getInstance().removeOnRadioStartListener(radioStartListener);
      IceRadioManager.getInstance().removeOnRadioPauseListener(radioPauseListener);
      IceRadioManager.getInstance().removeOnPlaybackFailedListener(playbackFailedListener);
      IceRadioManager.getInstance().removeOnRadioLoadingListener(radioLoadingListener);
      IceRadioManager.getInstance().removeOnSleepListener(sleepListener);
   }
   
   /**
    * Stores the single dismiss listener; a later call replaces it, and null disables the
    * notification.
    */
   public void setOnRadioStationDialogFragmentDismissListener(OnRadioStationDialogFragmentDismissListener l)
   {
      radioStationDialogFragmentDismissListener = l;
   }
   
   /**
    * Callback run by the close button just before the dialog dismisses itself.
    */
   public interface OnRadioStationDialogFragmentDismissListener
   {
      public void onDismiss();
   }
   
   /**
    * Stores the single station-selection listener; a later call replaces the earlier one.
    */
   public void setOnStationSelectedListener(OnStationSelectedListener l)
   {
      stationSelectedListener = l;
   }
   
   /**
    * Callback that carries the chosen station and its position in the current station list.
    */
   public interface OnStationSelectedListener
   {
      public void onStationSelected(RadioStation station, int stationPosition);
   }
}
