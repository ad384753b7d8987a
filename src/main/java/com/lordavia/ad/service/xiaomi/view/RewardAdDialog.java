/*
 * Shows up to two ad views in the two containers of the dialog_reward_ad layout. The caller passes
 * prebuilt views to showAds, which places them and then shows the dialog.
 */
package com.lordavia.ad.service.xiaomi.view;

import android.app.Dialog;
import android.content.Context;
import androidx.annotation.StyleRes;
import android.view.View;
import android.view.ViewGroup;

import com.lordavia.ad.service.xiaomi.R;

import java.util.List;

public class RewardAdDialog extends Dialog {

    private ViewGroup firstContainer;
    private ViewGroup secondContainer;

    public RewardAdDialog(Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.dialog_reward_ad);

        firstContainer = findViewById(R.id.adView1);
        secondContainer = findViewById(R.id.adView2);

    }

    /**
     * Both containers are cleared first, so repeated calls replace views instead of stacking them.
     * Items past the second are ignored, and an empty list shows the dialog with both containers
     * empty.
     */
    public void showAds(List<View> views){
        firstContainer.removeAllViews();
        secondContainer.removeAllViews();

        if(views.size() > 0){
            // addView throws IllegalStateException if the view already has another parent.
            firstContainer.addView(views.get(0));
        }

        if(views.size() > 1){
            secondContainer.addView(views.get(1));
        }

        show();
    }
}
