/*
 * A dialog built from dialog_alert_message; its title, message and positive button are set
 * afterwards from resource ids.
 */
package com.lordavia.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lordavia.R;

/**
 * A confirmation: title, message, cancel and one positive button. Either button closes it; the
 * positive one first runs its listener.
 */
public class AlertMessageDialog extends Dialog {
    private final TextView titleView;
    private final TextView messageView;
    private final Button positiveButton;

    public AlertMessageDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_alert_message);
        titleView = findViewById(R.id.tvTitle);
        messageView = findViewById(R.id.tvMessage);
        // Until setPositiveButton is called, the positive button has no listener, so a tap neither
        // runs anything nor closes the dialog.
        positiveButton = findViewById(R.id.btnPositive);
        // The negative button only dismisses, and no callback is offered for it.
        findViewById(R.id.btnNegative).setOnClickListener(v -> dismiss());
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }

    /**
     * listener is called without a null check, so it must not be null.
     */
    public void setPositiveButton(int textId, final View.OnClickListener listener) {
        positiveButton.setText(textId);
        positiveButton.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
    }
}
