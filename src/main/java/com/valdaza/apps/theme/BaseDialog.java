/*
 * Holds a Context and a dialog theme id for subclasses, using EasyDialog.THEME_DEFAULT when no
 * theme is given.
 */
package com.valdaza.apps.theme;

import android.content.Context;

import com.valdaza.apps.dialogs.EasyDialog;

public class BaseDialog {

    protected int mDialogTheme;
    protected Context mContext;

    public BaseDialog(Context context) {
        this(context, EasyDialog.THEME_DEFAULT);
    }

    public BaseDialog(Context context, int themeId) {
        this.mDialogTheme = themeId;
        this.mContext = context;
    }

}
