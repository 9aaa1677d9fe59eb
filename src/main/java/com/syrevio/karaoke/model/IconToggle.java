/*
 * Holds a tab's position and the resource ids of its two drawables. The ImageView and the tab's
 * View are attached later through setters, and setChecked swaps the ImageView's drawable.
 */
package com.syrevio.karaoke.model;

import android.view.View;
import android.widget.ImageView;

/**
 * A tab whose icon switches between a normal and a focused drawable.
 */
public class IconToggle {
    private int index;
    private int normalIcon;
    private int focusIcon;
    private ImageView icon;
    private View view;

    public IconToggle(int index, int normalIcon, int focusIcon) {
        this.index = index;
        this.normalIcon = normalIcon;
        this.focusIcon = focusIcon;
    }

    public void setIcon(ImageView icon) {
        this.icon = icon;
    }

    public void setView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    public int getIndex() {
        return index;
    }

    /**
     * setIcon must be called first, otherwise this throws a NullPointerException.
     */
    public void setChecked(boolean checked) {
        icon.setImageResource(checked ? focusIcon : normalIcon);
    }
}
