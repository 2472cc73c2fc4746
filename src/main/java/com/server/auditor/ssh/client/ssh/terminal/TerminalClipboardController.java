/*
 * Handles the terminal's clipboard menu actions: paste, copy, web searches on selected text, and
 * typing text character by character. Each menu action finishes by firing the optional completion
 * callback. Copy and the searches also redraw the view and leave copy mode. Typed output is
 * scheduled on a Handler that sends one character per step with a random delay.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.valmenex.terminal.view.TerminalView;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.ssh.terminal.bottompanel.menu.MenuActionListener;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public final class TerminalClipboardController implements MenuActionListener {
    private Context context;
    private TerminalView terminalView;
    private ClipboardManager clipboard;
    /**
     * These are replaced on each typeOutText call.
     */
    private Runnable pasteRunnable;
    private Handler handler;
    private CompletionCallback callback;

    public TerminalClipboardController(Context context, TerminalView terminalView) {
        this.context = context;
        this.terminalView = terminalView;
        this.clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /*
       Returns the first clip item as text, or an empty string when there is none.
     */
    private CharSequence getClipboardText(ClipData clipData) {
        if (clipData != null && clipData.getItemCount() > 0) {
            return clipData.getItemAt(0).coerceToText(context);
        } else {
            return "";
        }
    }

    private void notifyCallback() {
        if (callback != null) {
            callback.onFinished();
        }
    }


    @Override
    public void onPaste() {
        // Without a primary clip, nothing is sent, but the callback still fires.
        if (clipboard.hasPrimaryClip()) {
            String pasteText = getClipboardText(clipboard.getPrimaryClip()).toString();

            terminalView.setCopyMode(false);

            terminalView.sendText(pasteText);
        }

        notifyCallback();
    }

    @Override
    public void onCopy(int selectionMode, CharSequence selectedText) {
        // An empty selection skips the clipboard write and the toast, but still redraws the view
        // and leaves copy mode.
        if (!TextUtils.isEmpty(selectedText)) {
            ClipData clipData = ClipData.newPlainText(null, selectedText);
            clipboard.setPrimaryClip(clipData);
            Toast.makeText(context, context.getString(R.string.copy_finished), Toast.LENGTH_LONG).show();
        }

        // The callback runs before copy mode is turned off, so it still sees copy mode on.
        terminalView.postInvalidate();
        notifyCallback();
        terminalView.setCopyMode(false);
    }

    @Override
    public void onGoogleSearch(int selectionMode, String selectedText) {
        if (!TextUtils.isEmpty(selectedText)) {
            try {
                // The selected text is URL-encoded into the search query.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/search?q=" + Uri.encode(selectedText)));
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                Toast.makeText(context, "You don't have any browsers", Toast.LENGTH_LONG).show();
            }
        }

        terminalView.postInvalidate();
        notifyCallback();
        terminalView.setCopyMode(false);
    }

    public void setCallback(CompletionCallback callback) {
        this.callback = callback;
    }

    public void typeOutText(final String text) {
        // This sends the given text, not the clipboard contents, yet it runs only when a primary
        // clip exists.
        if (clipboard.hasPrimaryClip()) {
            terminalView.setCopyMode(false);
            final AtomicInteger count = new AtomicInteger();
            // The Handler binds to the calling thread's Looper, so this must run on a thread that
            // has one.
            handler = new Handler();
            final Random random = new Random();
            // Sends one character at a time with a short random delay
            pasteRunnable = new Runnable() {
                @Override
                public void run() {
                    // Each step sends exactly one character and advances count. For "ls", "l" goes
                    // out after 10 ms and "s" after another 1 to 100 ms.
                    terminalView.sendText(text.substring(count.get(), count.incrementAndGet()));

                    if (count.get() < text.length()) {
                        // nextInt(100)+1 gives a delay of 1 to 100 ms, and rescheduling stops once
                        // every character is sent.
                        handler.postDelayed(this, random.nextInt(100) + 1);
                    }
                }
            };
            handler.postDelayed(pasteRunnable, 10);
        }

        // The callback fires right away, before the scheduled characters finish.
        notifyCallback();
    }

    @Override
    public void onServerFaultSearch(int selectionMode, String selectedText) {
        // This follows the same flow as the Google search, with the query sent to serverfault.com.
        if (!TextUtils.isEmpty(selectedText)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://serverfault.com/search?q=" + Uri.encode(selectedText)));
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                Toast.makeText(context, "You don't have any browsers", Toast.LENGTH_LONG).show();
            }
        }

        terminalView.postInvalidate();
        notifyCallback();
        terminalView.setCopyMode(false);
    }

    public static interface CompletionCallback {
        void onFinished();
    }
}
