/*
 * Holds the display values of one menu row, together with the action it launches and the section
 * header it belongs to, and hands them to the row view through the RowItem interface. The icon is
 * not stored as an image: getImageSource resolves the descriptor through ImageSourceFactory each
 * time it is called, using the caller's Context.
 */
package com.brivitra.patientengagement.homepage.menu.data.model;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.homepage.ImageSourceFactory;
import com.brivitra.patientengagement.homepage.menu.ActionRequest;
import com.brivitra.patientengagement.homepage.menu.views.MenuHeaderView;
import com.brivitra.patientengagement.homepage.menu.views.MenuRowView;

/**
 * The View Model for rows of the menu view cells
 */

public class MenuRow implements MenuRowView.RowItem {
    private CharSequence subtitle;
    private CharSequence title;
    private String iconDescriptor;
    private ActionRequest item;
    private MenuHeaderView.HeaderItem header;

    public MenuRow(ActionRequest item, MenuHeaderView.HeaderItem header, CharSequence title, CharSequence subtitle, String iconDescriptor) {
        this.item = item;
        this.header = header;
        this.title = title;
        this.iconDescriptor = iconDescriptor;
        this.subtitle = subtitle;
    }

    public MenuHeaderView.HeaderItem getHeader() { return header; }

    @Override
    public ActionRequest getActionRequest() { return item; }

    @Override
    public IImageDataSource getImageSource(Context context) {
        return ImageSourceFactory.loadImageDataSource(context, iconDescriptor);
    }

    @Override
    public CharSequence getTitle() { return title; }

    @Override
    public CharSequence getSubtitle() { return subtitle; }
}
