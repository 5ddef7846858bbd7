/*
 * Renders a section header whose title and info icon follow an OrganizationPicker view model.
 * setViewModel ignores other SectionItem types, releases earlier bindings, and subscribes to the
 * picker's selected item and to its has-organizations flag. When organizations exist, the whole
 * header becomes clickable and opens an organization info dialog through showOrganizationInfo.
 * showOrganizationInfo returns quietly whenever something it needs is missing.
 */
package epic.mychart.android.library.shared.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Views.VisitGuideItemBindable;
import epic.mychart.android.library.appointments.viewmodels.SectionItem;
import epic.mychart.android.library.customobjects.TextProvider;
import epic.mychart.android.library.dialogs.OrganizationInfoDialog;
import epic.mychart.android.library.shared.picker.OrganizationPicker;
import epic.mychart.android.library.utilities.Session;
import epic.mychart.android.library.utilities.ViewUtil;

public class SectionHeaderView extends FrameLayout implements VisitGuideItemBindable
{
    private TextView titleView;
    private ImageView iconView;
    private OrganizationPicker viewModel;

    public SectionHeaderView(Context context)
    {
        super(context);
        init();
    }

    public SectionHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SectionHeaderView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        // The layout is inflated without a parent and then added with match-parent width and
        // wrap-content height, so these layout params apply rather than the layout root's own
        // params.
        View layout = inflate(getContext(), R.layout.wp_section_header, null);
        addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        titleView = (TextView)layout.findViewById(R.id.wp_section_header_title);
        iconView = (ImageView)layout.findViewById(R.id.wp_section_header_icon);

        // The icon takes the quaternary server color, the background takes the senary one, and the
        // title gets the brand style.
        iconView.setColorFilter(Session.getServerQuaternaryColor());
        ViewUtil.applyBrandStyle(titleView);
        setBackgroundColor(Session.getServerSenaryColor());

        // Right-to-left resources force the title's text direction to RTL.
        if (this.getContext().getResources().getBoolean(R.bool.wp_is_right_to_left)){
            titleView.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
    }

    @Override
    public void setViewModel(SectionItem viewModel)
    {
        if (!(viewModel instanceof OrganizationPicker))
            return;

        // Captured so that the click listener created inside the second subscription can reach
        // this header and its current view model.
        final SectionHeaderView headerView = this;

        this.viewModel = (OrganizationPicker)viewModel;
        // Bindings held for this view are released before the two new subscriptions below are
        // registered.
        PEBindingManager.unbind(this);

        this.viewModel.getSelectedItem().subscribe(this, new IPEChangeEventListener<SectionHeaderView, TextProvider>()
        {
            @Override
            public void onChange(SectionHeaderView sender, TextProvider oldTextProvider, TextProvider newTextProvider)
            {
                String title = null;
                // A null provider leaves the title null, which clears it.
                if (newTextProvider != null)
                    title = newTextProvider.getText(sender.getContext());
                sender.titleView.setText(title);
            }
        });

        this.viewModel.getHasOrganizations().subscribe(this, new IPEChangeEventListener<SectionHeaderView, Boolean>()
        {
            @Override
            public void onChange(SectionHeaderView sender, Boolean oldHasOrgs, Boolean newHasOrgs)
            {
                // A null flag counts as false, which hides the icon and removes the click
                // listener.
                if (newHasOrgs == null)
                    newHasOrgs = false;
                sender.iconView.setVisibility(newHasOrgs ? VISIBLE : GONE);
                if (newHasOrgs)
                    headerView.setOnClickListener(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The model is read again when the click happens, and if it is missing
                            // the click does nothing.
                            if (headerView.viewModel == null)
                                return;

                            headerView.showOrganizationInfo();
                        }
                    });
                else
                    headerView.setOnClickListener(null);
            }
        });
    }

    public void showOrganizationInfo()
    {
        if (this.viewModel == null)
            return;

        // Returns without showing anything if there is no model, no choice, a context that is not
        // a FragmentActivity, or an empty organization name.
        OrganizationPicker.Choice selectedChoice = this.viewModel.createChoice();
        if (selectedChoice == null)
            return;

        Context context = this.getContext();

        if (!(context instanceof FragmentActivity))
            return;

        String orgName = selectedChoice.getText(context);
        if (StringUtils.isNullOrEmpty(orgName))
            return;

        OrganizationInfoDialog dialog = OrganizationInfoDialog.newInstance(selectedChoice.getOrganizations(), orgName);

        dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "OrganizationInfoPopup");
    }
}
