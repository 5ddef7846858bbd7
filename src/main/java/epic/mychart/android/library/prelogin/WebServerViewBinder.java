package epic.mychart.android.library.prelogin;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.customobjects.ServiceResult;
import epic.mychart.android.library.utilities.ServiceTask;
import epic.mychart.android.library.utilities.BaseWebServerView;

public class WebServerViewBinder {

    private boolean editMode;
    private String hiddenOrgId = "";

    public void bindView(final View convertView, WebServer server) {
        final ViewHolder viewHolder = getViewHolder(convertView, server);
        // Initialize variables
        boolean isAppOrg = MyChartManager.isBrandedApp() && convertView.getContext().getString(R.string.Branding_OrganizationID).equals(server.getOrgId());
        if (server.getLoginBannerBitmap() != null) {
            // A banner cached on the server is shown immediately; otherwise the loading state is
            // shown and a download is started for this bind.
            showBanner(viewHolder.loadingView, viewHolder.banner, server.getLoginBannerBitmap());
        } else {
            // Make sure we show the loading screen if we are going to load the banner image
            showLoadingState(viewHolder);
            loadBanner(convertView, viewHolder.loadingView, viewHolder.banner, server);
        }
        // Bind data
        viewHolder.title.setText(server.getDisplayName());
        viewHolder.name.setText(server.getOrgName());

        String cellDescription = convertView.getContext().getString(R.string.wp_webservers_organizationcelldescription, server.getOrgName(), server.getDisplayName());
        convertView.setContentDescription(cellDescription);
        // INVISIBLE rather than GONE keeps the row layout the same size whether or not edit mode
        // is on.
        viewHolder.deleteButton.setVisibility(isEditMode() && !isAppOrg ? View.VISIBLE : View.INVISIBLE);//Org remove
        viewHolder.draggableHandle.setVisibility(isEditMode() && !isAppOrg ? View.VISIBLE : View.INVISIBLE);//Drag and drop

        // Disable the whole view as well if it's the app org and we're in edit mode
        if (isEditMode() && isAppOrg) {
            convertView.setEnabled(false);
        } else {
            convertView.setEnabled(true);
        }


        // Hide the row of the hidden server
        convertView.setVisibility(server.getOrgId().equals(hiddenOrgId) ? View.INVISIBLE : View.VISIBLE);
    }

    protected void showBanner(View loadingView, ImageView banner, Bitmap image) {
        banner.setImageBitmap(image);
        banner.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    protected void loadBanner(final View convertView, final View loadingView, final ImageView banner, final WebServer server) {
        // Show the loading indicator for the banner
        loadingView.setVisibility(View.VISIBLE);
        // Create the ServiceTask that will download the banner asynchronously
        ServiceTask<Bitmap> bannerTask = new ServiceTask<>(new BaseWebServerView<Bitmap>(convertView, server) {
            /**
             * A callback that will be called when the asynchronous task is complete.
             *
             * @param bitmap The bitmap to be inflated into the ImageView, or null if unable to download the image
             */
            @Override
            public void onSuccess(Bitmap bitmap) {
                //Setup the appropriate bitmap based on if one could download or not.
                boolean bitmapSet = false;
                if (bitmap != null) {
                    // Set the bitmap for future reference too
                    webServer.setLoginBanner(bitmap);
                    // Make sure the view is still correctly bound to this URL: this is important because the view could have been reused
                    ViewHolder holder = (ViewHolder) view.getTag();
                    // A recycled row may now show another server; the URL recorded at bind time
                    // must still match, or the image would appear on the wrong row.
                    if (holder != null && !StringUtils.isNullOrEmpty(holder.bannerUrl) && holder.bannerUrl.equals(webServer.getDefaultImageUrl())) {
                        // Show the banner if it's still bound to the same view, otherwise we should just hide the loading screen
                        showBanner(loadingView, banner, bitmap);
                        bitmapSet = true;
                    }
                }
                // If there was an error downloading, we should hide the loading screen
                if (!bitmapSet) {
                    showPlaceholder(loadingView, banner);
                }
            }

            /**
             * Called when an error occurs while the service call is being executed
             *
             * @param error The error that occurred
             */
            @Override
            public void onFailure(ServiceResult error) {
                showPlaceholder(loadingView, banner);
            }
        });

        // Queue the task
        int height = convertView.getContext().getResources().getDimensionPixelSize(R.dimen.wp_server_banner_image_height);
        // A width of -1 is passed with a fixed pixel height taken from resources for the banner
        // size.
        bannerTask.getImageFromUrl(
                server.getDefaultImageUrl(),
                -1,
                height
        );
    }

    private void showPlaceholder(View loadingView, ImageView banner) {
        banner.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    public void showLoadingState(ViewHolder viewHolder) {
        viewHolder.banner.setVisibility(View.INVISIBLE);
        viewHolder.loadingView.setVisibility(View.VISIBLE);
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    private boolean isEditMode() {
        return editMode;
    }


    private ViewHolder getViewHolder(View convertView, WebServer server) {
        // The holder is stored in the view's tag, so views bound here must not use their tag for
        // anything else.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder();
            viewHolder.banner = (ImageView) convertView.findViewById(R.id.ListItem_Banner);
            viewHolder.deleteButton = convertView.findViewById(R.id.WebServerListItem_Delete);
            viewHolder.draggableHandle = convertView.findViewById(R.id.ListItem_Draggable);
            viewHolder.loadingView = convertView.findViewById(R.id.WebServerListItem_Loading);
            viewHolder.name = (TextView) convertView.findViewById(R.id.WebServerListItem_Name);
            viewHolder.title = (TextView) convertView.findViewById(R.id.ListItem_Title);
            // Store the view
            convertView.setTag(viewHolder);
        }
        // Bind the View to the URL
        viewHolder.bannerUrl = server.getDefaultImageUrl();
        return viewHolder;
    }

    public void setHiddenOrgId(String hiddenOrgId) {
        this.hiddenOrgId = hiddenOrgId;
    }

    private static class ViewHolder {
        ImageView banner;
        View loadingView;
        TextView title;
        TextView name;
        View deleteButton;
        View draggableHandle;
        String bannerUrl;
    }
}
