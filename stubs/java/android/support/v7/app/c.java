package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stub: the shrunk name of an alert dialog builder that no package serves, written from its
 * callers. c.a builds through the real AlertDialog.Builder; a.a holds the Context (a) and the
 * title (f).
 */
public class c {

    public static class P {
        public final Context a;
        public CharSequence f;

        P(Context context) {
            a = context;
        }
    }

    public static class a {
        public final P a;
        private final AlertDialog.Builder builder;

        public a(Context context) {
            a = new P(context);
            builder = new AlertDialog.Builder(context);
        }

        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        // positive button
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        // negative button
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a a(View view) {
            builder.setView(view);
            return this;
        }

        public AlertDialog a() {
            return builder.setTitle(a.f).create();
        }
    }
}
