/*
 * Shows a non-cancelable dialog with an HTML tip and a list of permission descriptions, and passes
 * the user's confirm or cancel to a listener. The constructor inflates the layout, turns the tip's
 * links into spans that open in the browser, and fills a RecyclerView with plain-text descriptions
 * chosen by AppSettings and the enabled ad platforms. show() adds the buttons to the stored
 * builder, creates the dialog and displays it. Each button calls the PermissionListener, taken
 * from the context if it implements one, then dismisses the dialog.
 */
package com.lordavia.core.component;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lordavia.ad.AdManager;
import com.lordavia.core.R;
import com.lordavia.core.config.AppSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 权限请求对话框
 */
public class PermissionDialog {
    /**
     * Weak, so this object does not keep the dialog alive; the buttons read it at click time and
     * dismiss the dialog created by the most recent show().
     */
    private WeakReference<AlertDialog> dialogRef;
    /**
     * Null unless the constructor's context implements PermissionListener; both button handlers
     * check for that.
     */
    private PermissionListener listener;
    /**
     * Kept so that show() can add the buttons and create the dialog later.
     */
    private AlertDialog.Builder builder;

    public PermissionDialog(Context context) {
        if (context instanceof PermissionListener) {
            this.listener = (PermissionListener) context;
        }
        builder = new AlertDialog.Builder(context);
        // No parent because the view goes to the dialog builder, so layout params on the XML root
        // are not applied.
        View contentView = LayoutInflater.from(context).inflate(R.layout.permission_request_dialog, null);
        builder.setView(contentView);

        TextView tip = contentView.findViewById(R.id.tv_tips);
        setHtmlText(tip, context.getString(R.string.tip_request_permission));
        RecyclerView recyclerView = contentView.findViewById(R.id.list1);
        final PermissionAdapter adapter = new PermissionAdapter(context);

        // The order of additions is the order of the rows on screen.
        List<String> permissions = new ArrayList<>();

        if (!AppSettings.getInstance().isInternationalVersion()) {
            // toString strips the markup, so the adapter receives plain strings.
            permissions.addAll(Arrays.asList(Html.fromHtml(context.getString(R.string.desc_read_phone_state)).toString(),
                    Html.fromHtml(context.getString(R.string.desc_read_external_storage)).toString(),
                    Html.fromHtml(context.getString(R.string.desc_write_external_storage)).toString()));
        }



        // The else-if chain adds the location description at most once: when gdt or oppo is
        // enabled, or the build is international. Examples: domestic with gdt gives 4 rows,
        // domestic with neither platform gives 3, international gives 1.
        if (AdManager.getInstance().isPlatformEnabled("gdt")) {
            permissions.add(Html.fromHtml(context.getString(R.string.desc_access_fine_location)).toString());
        } else if (AdManager.getInstance().isPlatformEnabled("oppo")) {
            permissions.add(Html.fromHtml(context.getString(R.string.desc_access_fine_location)).toString());
        } else if (AppSettings.getInstance().isInternationalVersion()) {
            permissions.add(Html.fromHtml(context.getString(R.string.desc_access_fine_location)).toString());
        }
        adapter.setPermissions(permissions);
        // No item animator, so the rows appear without change animations.
        recyclerView.setItemAnimator(null);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * 替换一个链接
     *
     * @param builder
     * @param urlSpan
     */
    private void replaceUrlSpan(SpannableStringBuilder builder, final URLSpan urlSpan) {

        // The new span copies the old range and flags, so it covers exactly the same text and
        // reacts to edits the same way.
        int start = builder.getSpanStart(urlSpan);
        int end = builder.getSpanEnd(urlSpan);
        int flags = builder.getSpanFlags(urlSpan);

        ClickableSpan myClicableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openUrl(view.getContext(), urlSpan.getURL());
                //自定义处理方式
            }
        };
        builder.setSpan(myClicableSpan, start, end, flags);
        // With the URLSpan removed, only the ClickableSpan stays, so a tap goes through openUrl.
        builder.removeSpan(urlSpan);
    }


    private void setHtmlText(TextView textView, String htmlText) {
        Spanned htmlStr = Html.fromHtml(htmlText);
        SpannableStringBuilder sp = new SpannableStringBuilder(htmlStr);
        // getSpans returns its own array, so replacing spans inside the loop does not disturb the
        // iteration.
        URLSpan[] urls = sp.getSpans(0, htmlStr.length(), URLSpan.class);
        for (URLSpan span : urls) {
            replaceUrlSpan(sp, span);
        }
        textView.setText(sp);
        // LinkMovementMethod passes taps on the text to the ClickableSpans; without it the links
        // would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * 浏览器打开网站
     *
     * @param context
     */
    private void openUrl(Context context, String url) {
        // Whatever the HTML link holds is parsed and handed to an app that handles ACTION_VIEW for
        // it.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }


    public void show() {
        // Not cancelable, so the back key and outside taps can't close it and the user must pick a
        // button. Each call sets the buttons again on the shared builder and replaces dialogRef
        // with a new dialog.
        dialogRef = new WeakReference<>(builder.setCancelable(false)
                .setPositiveButton(R.string.label_set_permission, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener runs before the dialog is dismissed.
                        if (listener != null) {
                            listener.onConfirm();
                        }
                        if (dialogRef != null && dialogRef.get() != null) {
                            dialogRef.get().dismiss();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                        if (dialogRef != null && dialogRef.get() != null) {
                            dialogRef.get().dismiss();
                        }
                    }
                }).create());
        dialogRef.get().show();
    }

    /**
     * 权限适配器
     */

    private final class PermissionAdapter extends RecyclerView.Adapter<PermissionViewHolder> {
        /**
         * getItemCount reads this with no null check, so setPermissions must run before the
         * adapter is attached; the constructor does this.
         */
        private List<String> permissions;
        private LayoutInflater inflater;

        public PermissionAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setPermissions(List<String> permissions) {
            // Copied, so later changes to the caller's list don't change the rows.
            this.permissions = new ArrayList<>(permissions);
        }

        @Override
        public int getItemCount() {
            return permissions.size();

        }

        @Override
        public void onBindViewHolder(PermissionViewHolder holder, int position) {
            View itemView = holder.itemView;
            // Text is set only when the root of item_permission is a TextView; otherwise the row
            // stays as inflated.
            if (itemView instanceof TextView) {
                ((TextView) itemView).setText(permissions.get(position));
            }
        }

        @Override
        public PermissionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the view itself.
            View view = inflater.inflate(R.layout.item_permission, parent, false);
            return new PermissionViewHolder(view);
        }
    }

    private final class PermissionViewHolder extends RecyclerView.ViewHolder {

        public PermissionViewHolder(View itemView) {
            super(itemView);
        }
    }

}
