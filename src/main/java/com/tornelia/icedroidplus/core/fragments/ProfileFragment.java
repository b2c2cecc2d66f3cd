/*
 * Builds a profile screen with a menu of messages, requests, languages, folio and settings rows,
 * each of which swaps a new fragment into one content container. loadFragment wires each row's
 * icon, label colour and click handler, styles rows differently on tablets and phones and hides
 * rows that do not apply. It ends by calling initializeContent, which opens the messages fragment.
 * On tablets the menu and content show together and toggleActivated highlights the chosen row. On
 * phones the content container starts hidden and navigateFragment makes it visible when a row is
 * tapped.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.global.domain.PropertyLanguage;
import com.tornelia.icedroidplus.core.global.utility.GlobalSettings;
import com.tornelia.icedroidplus.core.global.utility.IceImageManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseIceFragment
{

    //##################################################################################################
    // Constants
    //##################################################################################################

    public final static String TAG = "ProfileFragment";

    //##################################################################################################
    // Views
    //##################################################################################################

    private TextViewPlus messagesItemLabel;
    private TextViewPlus requestsItemLabel;
    private TextViewPlus languagesItemLabel;
    private TextViewPlus folioItemLabel;
    private TextViewPlus settingsItemLabel;
    private LinearLayout messagesItem;
    private LinearLayout requestsItem;
    private LinearLayout languagesItem;
    private LinearLayout folioItem;
    private LinearLayout settingsItem;
    /**
     * Looked up only on tablets and used only in the tablet branch of initializeContent, so it
     * stays null on phones.
     */
    private TextViewPlus messageIndicator;
    private android.widget.FrameLayout fragmentContent;
    private ImageView languageFlag;
    /**
     * Holds the five menu rows in the order loadFragment adds them; toggleActivated walks every
     * entry to set which one is activated.
     */
    List<LinearLayout> items = new ArrayList<LinearLayout>();

    //##################################################################################################
    // Overridden Methods
    //##################################################################################################

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base call inflates the layout into the view field that loadFragment reads.
        super.onCreateView(inflater, container, R.layout.profile_fragment_layout);
        return view;
    }

    @Override
    public void loadFragment()
    {

        // The one container whose child fragment every menu row replaces.
        fragmentContent = (android.widget.FrameLayout) view.findViewById(R.id.profilefragmentlayout_contentfragment);

        //Messages Item
        ImageView messagesIcon = (ImageView) view.findViewById(R.id.profilefragmentlayout_messagesicon);
        messagesIcon.setImageDrawable(mTheme.iconMessagesSelector(context));
        messagesItemLabel = (TextViewPlus) view.findViewById(R.id.profilefragmentlayout_messagesitemlabel);
        messagesItemLabel.setTextColor(mTheme.profileTextSelector(context));
        messagesItem = (LinearLayout) view.findViewById(R.id.profilefragmentlayout_messagesitem);
        messagesItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // On tablets this highlights the row. A fresh messages fragment then replaces the
                // content on every tap, even when messages is already showing.
                toggleActivated(messagesItem);
                navigateFragment(new MessagesFragment(), "MessagesFragment");
            }
        });


        //Requests Item
        ImageView requestsIcon = (ImageView) view.findViewById(R.id.profilefragmentlayout_requestsicon);
        requestsIcon.setImageDrawable(mTheme.iconRequestselector(context));
        requestsItemLabel = (TextViewPlus) view.findViewById(R.id.profilefragmentlayout_requestsitemlabel);
        requestsItemLabel.setTextColor(mTheme.profileTextSelector(context));
        requestsItem = (LinearLayout) view.findViewById(R.id.profilefragmentlayout_requestsitem);
        requestsItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleActivated(requestsItem);
                navigateFragment(new RequestFragment(), "RequestFragment");
            }
        });


        //Languages Item
        ImageView languageIcon = (ImageView) view.findViewById(R.id.profilefragmentlayout_languageicon);
        languageIcon.setImageDrawable(mTheme.iconLanguageSelector(context));
        languagesItemLabel = (TextViewPlus) view.findViewById(R.id.profilefragmentlayout_languageitemlabel);
        languagesItemLabel.setTextColor(mTheme.profileTextSelector(context));
        languagesItem = (LinearLayout) view.findViewById(R.id.profilefragmentlayout_languageitem);
        languagesItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleActivated(languagesItem);
                navigateFragment(new LanguagesFragment(), "LanguagesFragment");
            }
        });


        //Folio Item
        ImageView folioIcon = (ImageView) view.findViewById(R.id.profilefragmentlayout_folioicon);
        folioIcon.setImageDrawable(mTheme.iconFolioSelector(context));
        folioItemLabel = (TextViewPlus) view.findViewById(R.id.profilefragmentlayout_folioitemlabel);
        folioItemLabel.setTextColor(mTheme.profileTextSelector(context));
        folioItem = (LinearLayout) view.findViewById(R.id.profilefragmentlayout_folioitem);
        folioItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleActivated(folioItem);
                navigateFragment(new FolioFragment(), "FolioFragment");
            }
        });


        //Settings Item
        ImageView settingsIcon = (ImageView) view.findViewById(R.id.profilefragmentlayout_settingsicon);
        settingsIcon.setImageDrawable(mTheme.iconSettingsSelector(context));
        settingsItemLabel = (TextViewPlus) view.findViewById(R.id.profilefragmentlayout_settingsitemlabel);
        settingsItemLabel.setTextColor(mTheme.profileTextSelector(context));
        settingsItem = (LinearLayout) view.findViewById(R.id.profilefragmentlayout_settingsitem);
        settingsItem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleActivated(settingsItem);
                navigateFragment(new SettingsFragment(), "SettingsFragment");
            }
        });

        // Tablets put the selector on whole rows and have a message count view. Phones put it on
        // the labels only and show the current language's flag instead.
        if (Utility.isTabletDevice(getActivity()))
        {
            //@formatter:off
            messageIndicator = (TextViewPlus) view.findViewById(R.id.messagescount);
            messagesItem.setBackgroundDrawable(mTheme.profileItemSelector(context));
            requestsItem.setBackgroundDrawable(mTheme.profileItemSelector(context));
            languagesItem.setBackgroundDrawable(mTheme.profileItemSelector(context));
            folioItem.setBackgroundDrawable(mTheme.profileItemSelector(context));
            settingsItem.setBackgroundDrawable(mTheme.profileItemSelector(context));
            //@formatter:on
        }
        else
        {
            //@formatter:off
            messagesItemLabel.setBackgroundDrawable(mTheme.profileItemSelector(context));
            requestsItemLabel.setBackgroundDrawable(mTheme.profileItemSelector(context));
            languagesItemLabel.setBackgroundDrawable(mTheme.profileItemSelector(context));
            folioItemLabel.setBackgroundDrawable(mTheme.profileItemSelector(context));
            settingsItemLabel.setBackgroundDrawable(mTheme.profileItemSelector(context));
            String languageId = PropertyLanguage.getInstance().getLanguageId(context);
            // The flag view is made visible whenever a language id is stored, but its image loads
            // only if that id matches a known language.
            if (languageId != null)
            {
                languageFlag = (ImageView) view.findViewById(R.id.profilefragmentlayout_languageflag);
                languageFlag.setVisibility(View.VISIBLE);
                PropertyLanguage language = PropertyLanguage.getInstance().findById(languageId);
                if (language != null) IceImageManager.getInstance().loadImage(getActivity(), language.mFlag, languageFlag);
            }
            // The flag's progress indicator is hidden whether or not a flag image was requested.
            view.findViewById(R.id.profilefragmentlayout_languageflagprogress).setVisibility(View.GONE);

            //@formatter:on
        }

        // Rows are collected before any of them is hidden, so toggleActivated still covers hidden
        // rows.
        items.add(messagesItem);
        items.add(requestsItem);
        items.add(languagesItem);
        items.add(folioItem);
        items.add(settingsItem);


        // Hide requests and folio for global users
        if (GlobalSettings.getInstance().isGlobalUser)
        {
            requestsItem.setVisibility(View.GONE);
            folioItem.setVisibility(View.GONE);
        }

        // If 1 or less languages, then hide languages screen
        if (PropertyLanguage.getInstance().getCount() < 2)
        {
            languagesItem.setVisibility(View.GONE);
        }


        // Runs last, because it uses messagesItem, messageIndicator and fragmentContent, which are
        // bound above.
        initializeContent();
    }

    @Override
    protected void setIceDescriptions()
    {
        messagesItemLabel.setText(IceDescriptions.get("profile", "messagesLabel"));
        requestsItemLabel.setText(IceDescriptions.get("profile", "requestsLabel"));
        languagesItemLabel.setText(IceDescriptions.get("profile", "languagesLabel"));
        folioItemLabel.setText(IceDescriptions.get("profile", "folioLabel"));
        settingsItemLabel.setText(IceDescriptions.get("profile", "settingsLabel"));
    }

    //##################################################################################################
    // Public Methods
    //##################################################################################################

    public void initializeContent()
    {
        // Skipped when detached, since the tablet checks below read the activity.
        if (getActivity() != null)
        {
            if (Utility.isTabletDevice(getActivity()))
            {
                // The default messages row is activated directly rather than through
                // toggleActivated, together with the count view.
                messagesItem.setActivated(true);
                messageIndicator.setActivated(true);
            }
            navigateFragment(new MessagesFragment(), "MessagesFragment");
            // On phones navigateFragment has just made the container visible. Hiding it again
            // leaves the menu showing with messages loaded behind it.
            if (!Utility.isTabletDevice(getActivity()))
            {
                fragmentContent.setVisibility(View.GONE);
            }
        }
    }

    //##################################################################################################
    // Private Methods
    //##################################################################################################

    private void navigateFragment(BaseIceFragment fragment, String tag)
    {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // replace removes whatever fragment is in the container and adds the new one under the
        // given tag. Nothing is added to the back stack, so back does not return to the previous
        // row.
        fragmentTransaction.replace(R.id.profilefragmentlayout_contentfragment, fragment, tag);
        // commit schedules the transaction rather than running it at once.
        fragmentTransaction.commit();

        if (!Utility.isTabletDevice(getActivity()))
        {
            fragmentContent.setVisibility(View.VISIBLE);
        }
    }

    private void toggleActivated(LinearLayout item)
    {
        // On phones this does nothing, and no row is ever activated.
        if (Utility.isTabletDevice(getActivity()))
        {
            // LinearLayout does not override equals, so this compares identity and only the row
            // passed in becomes activated.
            for (LinearLayout ll : items)
                ll.setActivated(ll.equals(item));
        }
    }

}
