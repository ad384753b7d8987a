/*
 * Bottom-anchored exit dialog with two modes. If the user has already rated the app
 * (KEY_IS_COMMENTED) or MyApp.isNotGoogle() holds, it offers a single exit button plus a native ad
 * from AdSlotManager.smallPicSlotA. Otherwise it asks the user to rate the app. onCreateView picks
 * the mode, getTheme supplies the style and onStart stretches the window across the bottom of the
 * screen. In both modes the exit button dismisses the dialog and finishes the host activity.
 */
package com.lordavia.common.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lordavia.R;
import com.lordavia.common.MyApp;
import com.lordavia.common.service.AdSlotManager;
import com.lordavia.common.util.AppRateHelper;
import com.lordavia.core.service.NativeAdService;

public class ExitDialogFragment extends DialogFragment {

    /**
     * Kept as a field so the asynchronous ad callback can still reach the container after
     * onCreateView returns.
     */
    LinearLayout adContainer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_bottom_exit, container, false);

        Button sureButton = rootView.findViewById(R.id.btn_sure);
        Button cancelButton = rootView.findViewById(R.id.btn_cancel);
        adContainer = rootView.findViewById(R.id.lvAds);

        // Reads the same PRE_DEFAULT preferences file the ad managers use. The flag defaults to
        // false, so a fresh install sees the rate prompt unless isNotGoogle holds.
        boolean isCommented = getActivity().getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE).getBoolean("KEY_IS_COMMENTED", false);
        if (isCommented || MyApp.isNotGoogle()) {
            sureButton.setVisibility(View.GONE);
            cancelButton.setText(R.string.sure_exit_app);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExitDialogFragment.this.dismiss();
                    getActivity().finish();
                }
            });

            // The rate prompt is hidden because the button that would rate the app is gone in this
            // mode.
            View rateTxt = rootView.findViewById(R.id.rate_prompt_layout);
            rateTxt.setVisibility(View.GONE);

            // The ad can arrive in two ways: getAdView may return a view at once, or the callback
            // may deliver one later. Either path adds the view and shows the container. getAdView
            // returns null when smallPicSlotA is null, when ads were bought away or when the no-ad
            // period is running.
            View mNativeAdView= AdSlotManager.getInstance().getAdView(AdSlotManager.smallPicSlotA, new NativeAdService.AdViewCallback() {
                @Override
                public boolean onAdViewLoaded(View view) {
                    // Skips adding the view once the fragment has been detached from its activity.
                    if (isDetached()) return false;
                    adContainer.addView(view);
                    adContainer.setVisibility(View.VISIBLE);
                    return true;
                }

                // Failures and multi-view results are ignored, so the container keeps whatever
                // visibility it already has.
                @Override
                public void onAdFailed() {
                }

                @Override
                public void onAdViewsLoaded(View... views) {
                }
            });

            if (mNativeAdView != null) {
                adContainer.setVisibility(View.VISIBLE);
                adContainer.addView(mNativeAdView);
            }
        } else {
            sureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppRateHelper.rateApp(getActivity());
                    ExitDialogFragment.this.dismiss();
                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ExitDialogFragment.this.dismiss();
                    getActivity().finish();
                }
            });
            // In rating mode no ad is requested and the container stays hidden.
            adContainer.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public int getTheme() {
        return R.style.bottom_exit_dialog_fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog can be null when the fragment is used as an embedded view instead of being
        // shown as a dialog.
        if (dialog != null) {
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // -1 and -2 are ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT: full width, and
            // only as tall as the content.
            window.setLayout(-1, -2);
        }
    }
}
