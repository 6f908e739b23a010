/*
 * Wraps AlertDialog.Builder: each Builder setter forwards to it and returns the Builder for
 * chaining. create builds the AlertDialog from the settings made so far and wraps it, and show
 * displays it.
 */
package com.obraren.customphoto.util.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A plain message dialog with a title, a message and one button.
 */
public class DefaultDialog {
    private final AlertDialog dialog;

    private DefaultDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * The negative slot holds the dialog's only button, and the listener runs when it is
         * tapped.
         */
        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /**
         * Each call builds a separate AlertDialog from the current settings.
         */
        public DefaultDialog create() {
            return new DefaultDialog(builder.create());
        }
    }
}
