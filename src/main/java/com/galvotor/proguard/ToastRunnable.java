/*
 * Runnable that shows a message in a custom toast layout, creating the holder's Toast once and
 * reusing it on later runs; since it creates and shows a Toast, it belongs on a thread with a
 * Looper, normally the UI thread.
 */
package com.galvotor.proguard;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galvotor.common.tough.R;

public class ToastRunnable implements Runnable {

    public final BaseTipHandler holder;
    public final String message;

    public ToastRunnable(BaseTipHandler holder, String message) {
        this.holder = holder;
        this.message = message;
    }

    @Override
    public void run() {
        // The Toast is built once per holder; later runs only replace its view and show it again.
        if (holder.toast == null) {
            holder.toast = Toast.makeText(holder.context, message, Toast.LENGTH_SHORT);
        }
        // A fresh view is inflated on every run, so each toast gets its own text view.
        View customToast = LayoutInflater.from(holder.context).inflate(R.layout.toast_layout, null);
        TextView textView = customToast.findViewById(R.id.toast_message);
        textView.setText(message);
        holder.toast.setView(customToast);
        holder.toast.show();
    }
}
