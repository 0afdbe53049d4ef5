/*
 * Builds a themed two-button confirmation dialog. The Builder collects the message, the button
 * labels and their listeners, and create inflates popup_tip_v, fills its views and wires each
 * button. The setters can be called in any order, but all must come before create, which reads the
 * fields once.
 */
package com.cyvolio.neowallpaper.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyvolio.neowallpaper.R;

/**
 * A message with two buttons on popup_tip_v; each button calls its listener with the dialog.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Setters return the same Builder so calls can be chained; calling the same setter again
	 * replaces the earlier text and listener.
	 */
	public static class Builder {
		private Context context;
		private String message;
		private String positiveText;
		private String negativeText;
		private DialogInterface.OnClickListener positiveListener;
		private DialogInterface.OnClickListener negativeListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			positiveText = text;
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			negativeText = text;
			negativeListener = listener;
			return this;
		}

		public CustomDialog create() {
			// Every dialog built here gets R.style.Dialog. The layout is inflated without a parent
			// and becomes the dialog's whole content.
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.popup_tip_v, null);
			((TextView) layout.findViewById(R.id.tipTxt)).setText(message);
			bindButton(dialog, (Button) layout.findViewById(R.id.btnConfirm), positiveText,
					positiveListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) layout.findViewById(R.id.btnCancel), negativeText,
					negativeListener, DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			return dialog;
		}

		private void bindButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A button whose setter was never called has null text and is hidden with GONE, so a
			// one-button dialog calls only one of the two setters.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing here dismisses the dialog: a listener that wants it closed calls
					// dismiss on the dialog it is handed, and a null listener leaves the click
					// without effect. which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener
					// can serve both buttons.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
				}
			});
		}
	}
}
