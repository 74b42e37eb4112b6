// Stand-in for the support library's AlertDialog (builder members under the short names the app
// calls): a framework android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Title. */
        public Builder a(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        /** Message. */
        public Builder b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Content view. */
        public Builder a(View view) {
            this.view = view;
            return this;
        }

        /** Positive button. */
        public Builder a(int textRes, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textRes);
            positiveListener = listener;
            return this;
        }

        /** Negative button. */
        public Builder b(int textRes, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textRes);
            negativeListener = listener;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** The same as setOnCancelListener. */
        public Builder a(DialogInterface.OnCancelListener listener) {
            return setOnCancelListener(listener);
        }

        /** Creates the dialog. */
        public AlertDialog a() {
            AlertDialog dialog = new AlertDialog(context);
            if (title != null) {
                dialog.setTitle(title);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (positiveText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            }
            if (negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
