/*
 * Shows a modal dialog where the user picks modifiers for an option set, with nested option sets
 * opening beneath each selected modifier. onCreate takes the set from the arguments and works on a
 * clone of it. loadSections builds one section view for each set reached through selected
 * modifiers. modifierCheckedListener adds or removes child sections and enables or disables
 * sibling checkboxes as the adapters report toggles. Sections are found by the id getIdHash() +
 * level, so the view tree must stay in step with the data tree. Done copies the clone back only
 * when valid passes.
 */
package com.tornelia.icedroidplus.core.fragments;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tornelia.android.widget.ButtonPlus;
import com.tornelia.android.widget.TextViewPlus;
import com.tornelia.icedroidplus.core.R;
import com.tornelia.icedroidplus.core.adapters.StoreOptionSectionAdapter;
import com.tornelia.icedroidplus.core.domain.OptionSet;
import com.tornelia.icedroidplus.core.domain.OptionSetModifier;
import com.tornelia.icedroidplus.core.global.utility.IceLogger;
import com.tornelia.icedroidplus.core.global.utility.IceNumberManager;
import com.tornelia.icedroidplus.core.global.utility.Utility;
import com.tornelia.icedroidplus.core.utility.IceDescriptions;

/**
 * Dialog fragment that holds a working copy of one OptionSet tree and the nested section views
 * that mirror it.
 */
@SuppressWarnings("ResourceType")
public class StoreOptionSelectionDialogFragment extends BaseIceDialogFragment {
    public static final String TAG = "StoreOptionSelectionDialogFragment";

    /**
     * Callback handed to each section adapter to report a modifier toggle. level is the nesting
     * level of the child sections the modifier opens, so the parent section sits at level - 1.
     */
    public static interface OnModifierCheckedChangedListener {
        public void onModifierCheckedChanged(OptionSet parentOptionSet, OptionSetModifier modifier, boolean checked, int level);
    }

    /**
     * Called after Done has copied valid selections into the original option set, just before the
     * dialog dismisses.
     */
    public static interface OnOptionSetCompletedListener {
        public void onOptionSetCompleted();
    }

    private String title;
    /**
     * Option set read from the arguments. It is written only by copy on a valid Done, so leaving
     * the dialog any other way leaves it as it was.
     */
    private OptionSet originalOptionSet;
    /**
     * Working clone that every section and adapter is built from. Toggles and unselectAllChildren
     * calls change this copy, not the original.
     */
    private OptionSet dirtyOptionSet;
    private OnOptionSetCompletedListener optionSetCompletedListener;
    private ScrollView scrollContainer;
    private LinearLayout sections;
    private ImageButton back;
    private ButtonPlus done;
    /**
     * Localized prefix for the 'pick N' and 'pick min - max' texts. It is read once in
     * loadFragment and reused for every section.
     */
    private String pickLabel;

    /**
     * Inflater used to build each section view. It is assigned in both onCreateView and
     * loadFragment.
     */
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            // The arguments must carry the parcelable "optionSet". The clone made next keeps every
            // edit away from it until Done.
            originalOptionSet = this.getArguments().getParcelable("optionSet");
            dirtyOptionSet = originalOptionSet.clone(false);
            title = this.getArguments().getString("title");
        }
    }

    @Override
    protected void setIceDescriptions() {
        done.setText(IceDescriptions.get("stores", "doneLabel"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        super.onCreateView(inflater, R.layout.store_option_selection_dialog_fragment_layout);

        // set width and height and dim background
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        // Tablets get a fixed-size window from integer resources read as dp. For example, 600 at
        // density 2.0 becomes 1200 px.
        if (Utility.isTabletDevice(getActivity()))
        {
            int intendedWidthInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_width);
            int intendedHeightInPixels = getActivity().getResources().getInteger(R.integer.form_dialog_height);
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
            params.dimAmount=0.80f;
        }
        else {
            int intendedWidthInPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
            int intendedHeightInPixels = getActivity().getResources().getDisplayMetrics().heightPixels;
            // With COMPLEX_UNIT_PX, applyDimension returns its input unchanged, so on phones the
            // window is exactly the display's width and height in pixels.
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedWidthInPixels, getActivity().getResources().getDisplayMetrics());
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, intendedHeightInPixels, getActivity().getResources().getDisplayMetrics());
            params.dimAmount=0.80f;
        }
        getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Taps outside the window do not cancel the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        this.view.setLayoutParams(params);

        // Builds the root section at level 0 inside the sections container, which loadFragment
        // must have assigned before this point. Nested sections follow for every modifier already
        // selected in the clone.
        loadSections(dirtyOptionSet, null, sections, 0);

        return this.view;
    }

    @Override
    protected void loadFragment() {

        // header
        view.findViewById(R.id.storeoptionselection_header).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));

        done = (ButtonPlus) view.findViewById(R.id.storeoptionselection_done);
        done.setBackgroundDrawable(mTheme.rectRoundCornerActiveColor(context));
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If this check fails, valid has already marked the short sections as activated.
                // The dialog then stays open and the original is left unchanged.
                if (valid(dirtyOptionSet, 0)) {
                    // Copies the clone's state into originalOptionSet before the listener fires,
                    // so the listener sees the new selections.
                    originalOptionSet.copy(dirtyOptionSet);
                    if (optionSetCompletedListener != null) {
                        optionSetCompletedListener.onOptionSetCompleted();
                    }
                    dismiss();
                }
            }
        });

        sections = (LinearLayout) view.findViewById(R.id.storeoptionselection_sections);

        scrollContainer = (ScrollView) view.findViewById(R.id.storeoptionselection_scrollcontainer);

        pickLabel = IceDescriptions.get("stores", "pickText");

        // Inflater for the section views, taken from the hosting activity.
        inflater = LayoutInflater.from(getActivity());

        // Only tablets get a back button. It dismisses without copying, so the clone's edits are
        // dropped. Phones instead color the done bar like the header.
        if (Utility.isTabletDevice(getActivity())) {
            back = (ImageButton) view.findViewById(R.id.storeoptionselection_back);
            back.setImageDrawable(mTheme.navBackButtonSelector(context));
            back.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            if (!Utility.isStringNullOrEmpty(title)) {
                ((TextViewPlus) view.findViewById(R.id.storeoptionselection_title)).setText(title);
            }
        } else {
            if (!Utility.isStringNullOrEmpty(title)) {
                ((TextViewPlus) view.findViewById(R.id.storeoptionselection_title)).setText(title);
            }
            view.findViewById(R.id.storeoptionselection_donecontainer).setBackgroundDrawable(mTheme.colorHeaderBgGradient(context));
        }
    }

    /**
     * Keeps the view tree in step with each toggle. Checking opens the modifier's child sets as
     * new sections inside the parent section. Unchecking removes those sections and clears their
     * selections. In both cases the parent's unchecked siblings are then enabled or disabled
     * according to the weight that remains.
     */
    private OnModifierCheckedChangedListener modifierCheckedListener = new OnModifierCheckedChangedListener() {

        @Override
        public void onModifierCheckedChanged(OptionSet parentOptionSet, OptionSetModifier modifier, boolean checked, int level) {
            int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getActivity().getResources().getDisplayMetrics());
            // Sections carry the id getIdHash() + level, so the parent of children at this level
            // is found at level - 1.
            ViewGroup parentSection = (ViewGroup) sections.findViewById(parentOptionSet.getIdHash() + (level - 1));
            GridView parentSectionGrid = (GridView) parentSection.findViewById(R.id.storeoptionsection_modifiers);
            if (checked) {
                IceLogger.d(TAG, "checked: " + modifier.name);
                for (OptionSet opSet : modifier.modifierOptionSets) {
                    IceLogger.d(TAG, "adding: " + opSet.getIdHash() + level);
                    // Skips any child set whose section already exists under the parent, so a
                    // repeated check adds no duplicate.
                    if (parentSection.findViewById((opSet.getIdHash() + level)) == null) {
                        View section = inflater.inflate(R.layout.store_option_section_layout, null);
                        section.setId(opSet.getIdHash() + level);
                        // Tablets indent sections from level 2 onward by 60 dp; levels 0 and 1
                        // stay flush.
                        if (Utility.isTabletDevice(getActivity()) && level > 1) {
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            params.leftMargin = margin;
                            section.setLayoutParams(params);
                        }


                        // header and instructions label
                        TextViewPlus sectionHeader = (TextViewPlus) section.findViewById(R.id.storeoptionsection_header);
                        sectionHeader.setText(opSet.name + " (" + modifier.name  + ")");
                        TextViewPlus sectionPicks = (TextViewPlus) section.findViewById(R.id.storeoptionsection_picks);
                        TextViewPlus sectionError = (TextViewPlus) section.findViewById(R.id.storeoptionsection_error);
                        sectionError.setTextColor(mTheme.textColorErrorSelector(context));
                        sectionError.setText(IceDescriptions.get("stores", "requiredLabel") + " " + IceNumberManager.formatNumber(opSet.minimumModifiers));
                        // Picks text examples: min 1 and max 3 shows 'pick 1 - 3'; min = max = 2
                        // shows 'pick 2'; min = max = 0 hides both the picks text and the required
                        // text.
                        if (opSet.minimumModifiers != opSet.maximumModifiers) {
                            sectionPicks.setText(pickLabel + " " + IceNumberManager.formatNumber(opSet.minimumModifiers) + " - " + IceNumberManager.formatNumber(opSet.maximumModifiers));
                        }
                        else {
                            if (opSet.minimumModifiers > 0) {
                                sectionPicks.setText(pickLabel + " " + IceNumberManager.formatNumber(opSet.minimumModifiers));
                            }
                            else {
                                sectionPicks.setVisibility(View.GONE);
                                sectionError.setVisibility(View.GONE);
                            }
                        }

                        // modifiers
                        GridView sectionGrid = (GridView) section.findViewById(R.id.storeoptionsection_modifiers);
                        sectionGrid.setAdapter(new StoreOptionSectionAdapter(getActivity(), opSet, modifierCheckedListener, level));

                        // Appends the new section after all existing children of the parent
                        // section.
                        parentSection.addView(section, parentSection.getChildCount());
                    }
                }
                // Weight limits on siblings apply only when maximumModifiers is positive.
                if (parentOptionSet.maximumModifiers > 0) {
                    int checkedWeightCount = 0;
                    // Grid child x is read as showing parentOptionSet.modifiers.get(x). The sum
                    // stops early once it exactly reaches the maximum.
                    for (int x = 0; x < parentSectionGrid.getChildCount(); x++) {
                        View sibling = parentSectionGrid.getChildAt(x);
                        CheckBox siblingCheck = (CheckBox) sibling.findViewById(R.id.storeselectionitem_check);
                        if (siblingCheck.isChecked()) {
                            checkedWeightCount += parentOptionSet.modifiers.get(x).weight;
                        }
                        if (checkedWeightCount == parentOptionSet.maximumModifiers) break;
                    }
                    IceLogger.d(TAG, "found checked: " + checkedWeightCount);

                    // Example: a maximum of 3 with checked weights 1 and 1 leaves 1. An unchecked
                    // sibling of weight 2 is then disabled and faded to half alpha, while a
                    // weight-1 sibling stays usable.
                    int remainingAvailableWeight = parentOptionSet.maximumModifiers - checkedWeightCount;

                    for (int x = 0; x < parentSectionGrid.getChildCount(); x++) {
                        View sibling = parentSectionGrid.getChildAt(x);
                        CheckBox siblingCheck = (CheckBox) sibling.findViewById(R.id.storeselectionitem_check);
                        // This pass only disables. A check can only shrink the remaining weight,
                        // so no sibling needs re-enabling here.
                        if (!siblingCheck.isChecked()) {
                            if (parentOptionSet.modifiers.get(x).weight > remainingAvailableWeight) {
                                siblingCheck.setEnabled(false);
                                sibling.setAlpha(0.5f);
                            }
                        }
                    }
                }
            }
            else {
                IceLogger.d(TAG, "unchecked: " + modifier.name);
                for (OptionSet opSet : modifier.modifierOptionSets) {
                    IceLogger.d(TAG, "removing: " + opSet.getIdHash() + level);
                    // Finds the child section anywhere under sections and removes it from the
                    // parent section, which takes its nested sections with it.
                    View view = sections.findViewById(opSet.getIdHash() + level);
                    parentSection.removeView(view);
                    // Clears selections inside the removed set in the clone, so neither valid nor
                    // a later reload counts choices whose sections are gone.
                    opSet.unselectAllChildren();
                }
                if (parentOptionSet.maximumModifiers > 0) {
                    int checkedWeightCount = 0;
                    for (int x = 0; x < parentSectionGrid.getChildCount(); x++) {
                        View sibling = parentSectionGrid.getChildAt(x);
                        CheckBox siblingCheck = (CheckBox) sibling.findViewById(R.id.storeselectionitem_check);
                        if (siblingCheck.isChecked()) {
                            checkedWeightCount += parentOptionSet.modifiers.get(x).weight;
                        }
                        if (checkedWeightCount == parentOptionSet.maximumModifiers) break;
                    }

                    IceLogger.d(TAG, "found checked: " + checkedWeightCount);

                    int remainingAvailableWeight = parentOptionSet.maximumModifiers - checkedWeightCount;

                    // Unlike the checked branch, this pass also re-enables siblings, because freed
                    // weight can let them fit again. Example: with a maximum of 3 and weights 2
                    // and 1 checked, unchecking the 2 leaves 2 remaining and restores the weight-2
                    // siblings.
                    for (int x = 0; x < parentSectionGrid.getChildCount(); x++) {
                        View sibling = parentSectionGrid.getChildAt(x);
                        CheckBox siblingCheck = (CheckBox) sibling.findViewById(R.id.storeselectionitem_check);
                        if (!siblingCheck.isChecked()) {
                            if (parentOptionSet.modifiers.get(x).weight > remainingAvailableWeight) {
                                siblingCheck.setEnabled(false);
                                sibling.setAlpha(0.5f);
                            }
                            else {
                                siblingCheck.setEnabled(true);
                                sibling.setAlpha(1f);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Recursively adds the section for optionSet into parentSection. It then descends into the
     * child sets of each modifier already selected, passing the new section as their parent and
     * level + 1, so the view nesting mirrors the data tree.
     */
    private void loadSections(OptionSet optionSet, OptionSetModifier parentModifier, ViewGroup parentSection, int level) {
        ViewGroup section = null;
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getActivity().getResources().getDisplayMetrics());
        // A section with this id that already exists under the parent is not rebuilt.
        if (parentSection.findViewById((optionSet.getIdHash() + level)) == null) {
            section = (ViewGroup) inflater.inflate(R.layout.store_option_section_layout, null);
            section.setId(optionSet.getIdHash() + level);
            if (Utility.isTabletDevice(getActivity()) && level > 1) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                params.leftMargin = margin;
                section.setLayoutParams(params);
            }

            // header and pick instructions label
            TextViewPlus sectionHeader = (TextViewPlus) section.findViewById(R.id.storeoptionsection_header);
            // Nested sections name the modifier that opened them in parentheses; the root section
            // shows only the set's name.
            if (parentModifier != null) {
                sectionHeader.setText(optionSet.name + " (" + parentModifier.name  + ")");
            }
            else {
                sectionHeader.setText(optionSet.name);
            }

            TextViewPlus sectionPicks = (TextViewPlus) section.findViewById(R.id.storeoptionsection_picks);
            TextViewPlus sectionError = (TextViewPlus) section.findViewById(R.id.storeoptionsection_error);
            sectionError.setTextColor(mTheme.textColorErrorSelector(context));
            sectionError.setText(IceDescriptions.get("stores", "requiredLabel") + " " + IceNumberManager.formatNumber(optionSet.minimumModifiers));
            if (optionSet.minimumModifiers != optionSet.maximumModifiers) {
                sectionPicks.setText(pickLabel + " " + IceNumberManager.formatNumber(optionSet.minimumModifiers) + " - " + IceNumberManager.formatNumber(optionSet.maximumModifiers));
            }
            else {
                if (optionSet.minimumModifiers > 0) {
                    sectionPicks.setText(pickLabel + " " + IceNumberManager.formatNumber(optionSet.minimumModifiers));
                }
                else {
                    sectionPicks.setVisibility(View.GONE);
                    sectionError.setVisibility(View.GONE);
                }
            }

            // modifiers
            GridView sectionGrid = (GridView) section.findViewById(R.id.storeoptionsection_modifiers);
            sectionGrid.setAdapter(new StoreOptionSectionAdapter(getActivity(), optionSet, modifierCheckedListener, level));

            parentSection.addView(section, parentSection.getChildCount());
        }

        // Restores the sections for selections already present in the clone when the dialog opens.
        for (OptionSetModifier modifier : optionSet.modifiers) {
            if (modifier.selected) {
                for (OptionSet opSet : modifier.modifierOptionSets) {
                    loadSections(opSet, modifier, section, level + 1);
                }
            }
        }
    }

    /**
     * Returns false if this set or any nested set under a selected modifier has a selected weight
     * below minimumModifiers. Sets with a minimum of 0 or less pass themselves, but the nested
     * sets under their selected modifiers are still checked.
     */
    private boolean valid(OptionSet optionSet, int level) {
        boolean result = true;

        int modifierSelectedWeight = 0;
        // Clears any earlier error mark before recounting. The lookup expects a section to exist
        // for every set reached through selected modifiers.
        if (optionSet.minimumModifiers > 0) {
            ((ViewGroup) view.findViewById(optionSet.getIdHash() + level)).setActivated(false);
        }
        for (OptionSetModifier modifier : optionSet.modifiers) {
            if (modifier.selected) {
                modifierSelectedWeight += modifier.weight;
                for (OptionSet opSet : modifier.modifierOptionSets) {
                    // Recursion continues after a failure, so every short section in the tree gets
                    // marked, not just the first one.
                    if (!valid(opSet, level + 1)) result = false;
                }
            }
        }
        // Example: a minimum of 2 with one selected modifier of weight 1 gives 1 < 2, so the
        // section is set activated and the check fails.
        if (modifierSelectedWeight < optionSet.minimumModifiers) {
            ((ViewGroup) view.findViewById(optionSet.getIdHash() + level)).setActivated(true);
            result = false;
        }
        return result;
    }

    /**
     * Replaces any earlier listener. With null, Done just copies and dismisses.
     */
    public void setOnOptionSetCompletedListener(OnOptionSetCompletedListener l) {
        optionSetCompletedListener = l;
    }
}
