package com.galvotor.proguard;

import android.app.Dialog;
import android.content.Context;

import com.galvotor.common.tough.R;

/**
 * A dialog in the SDK's dialog theme that sets up its views in initViews.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context, R.style.Dialog);
    }

    /**
     * Subclasses build their views here. The constructor does not call it.
     */
    public abstract void initViews();
}
