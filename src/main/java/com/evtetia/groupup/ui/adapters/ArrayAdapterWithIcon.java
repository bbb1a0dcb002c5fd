/*
 * Builds each row through ArrayAdapter with the platform's select_dialog_item layout. It then puts
 * the icon at the same position in drawableIds on the left of that row's text1 view.
 */
package com.evtetia.groupup.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evtetia.groupup.utils.ScalingUtil;

/**
 * List adapter for chooser dialogs: each row is the dialog item text with the icon at the same
 * index drawn to its left. items and drawableIds are parallel arrays.
 */
public class ArrayAdapterWithIcon extends ArrayAdapter<String> {

    private final Integer[] drawableIds;

    public ArrayAdapterWithIcon(Context context, String[] items, Integer[] drawableIds) {
        super(context, android.R.layout.select_dialog_item, items);
        this.drawableIds = drawableIds;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        // The icon is set on every call, so a recycled convertView never keeps another row's icon.
        // A 0 id leaves the other sides empty. drawableIds shorter than items makes this index
        // throw.
        textView.setCompoundDrawablesWithIntrinsicBounds(drawableIds[position], 0, 0, 0);
        textView.setCompoundDrawablePadding(ScalingUtil.getInstance().getPixels(12));
        return view;
    }
}
