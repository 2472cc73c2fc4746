/*
 * Renders a terminal session's emulator buffer and turns keys, soft-keyboard input, taps and
 * gestures into characters and terminal keys sent to that session. Hardware keys enter through
 * onKey and handleKeyAction. From there they take either handleSpecialKey's fixed mapping or
 * sendKeyEvent2 and sendChars, which apply the one-shot or locked Ctrl and Alt state; gesture
 * callbacks and sendKey first snap the viewport back to the bottom. Touches feed a gesture
 * detector normally and the selection handler while copy mode is on, and scroll requests from
 * either move the buffer's viewport. A session must be set with setTerminalSession before drawing,
 * keys or gestures do anything, and setAttachedView(true) is needed before measure passes resize
 * the session from the view's pixel size and the settings' cell size.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.valmenex.terminal.TerminalKey;
import com.valmenex.terminal.attr.TerminalSettings;
import com.valmenex.terminal.emulator2.ScreenListener;
import com.valmenex.terminal.emulator2.TerminalEmulator;
import com.valmenex.terminal.gesture.TerminalInputListener;
import com.valmenex.terminal.gesture.TapListener;
import com.valmenex.terminal.selection.ScrollCallback;
import com.valmenex.terminal.session.TerminalSession;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.util.DisplayUtils;
import com.valmenex.terminal.util.LinkDetector;
import com.valmenex.terminal.util.report.ErrorReporter;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.utils.analytics.AnalyticsTracker;

import java.util.ArrayList;

import logging.core.Logger2;

public class TerminalView extends View implements View.OnKeyListener, TerminalInputListener {

    /**
     * Modes passed to setMode; only the copy and paste modes change anything there.
     */
    public enum ViewMode {
        DEFAULT_MODE,
        COPY_MODE,
        PASTE_MODE
    }

    private com.valmenex.terminal.attr.TerminalSettings terminalSettings;
    private TerminalSession terminalSession;
    private GestureDetector gestureDetector;
    /**
     * The active flags apply Ctrl or Alt to the next batch of characters sent by sendChars; the
     * locked flags keep them active after that batch instead of clearing them.
     */
    private boolean ctrlActive, ctrlLocked, altActive, altLocked;
    private SelectionListener statusListener;

    /**
     * True from construction until the first updateSessionSize call; resetModifiers only clears
     * the modifier flags while it is set.
     */
    private boolean initPending;
    /**
     * Set by setAttachedView; refreshLayout does nothing while it is false, and it is copied into
     * the buffer's online mode.
     */
    private boolean attached;
    private com.valmenex.terminal.gesture.TouchHandler touchHandler;
    /**
     * While true, touches go to the selection handler instead of the gesture detector, and onDraw
     * paints the selection overlay.
     */
    private boolean copyMode;
    private com.valmenex.terminal.selection.SelectionTouchHandler selectionManager;

    /**
     * Only set by setDensityScreen, and used to scale the font size bounds and the scroll offset
     * in changeFontSize.
     */
    private float density;

    private boolean pinchEnabled;
    private TerminalScrollerView scrollerView;

    /**
     * Receives the gestures recognised by the detector built in initGestureDetector.
     */
    private TapListener inputListener = new TapListener() {
        @Override
        public void onClick(MotionEvent event) {
            // The tap's pixel position is turned into a cell column and row from the current grid
            // size and cell metrics, so links are looked up at the character cell under the
            // finger.
            int col = DisplayUtils.pixelToCellFloat((int) event.getX(), getColumns(), getTerminalSettings().getCharWidth());
            int row = DisplayUtils.pixelToCell((int) event.getY(), getRows(), getTerminalSettings().getLineHeight());
            TerminalSession termSession = getTerminalSession();
            if (termSession != null) {
                LinkDetector linkDetector = new LinkDetector(termSession);
                ArrayList<String> links = linkDetector.getLinksAt(col, row);
                // A tap with no link under it goes to the listener as an empty tap; otherwise the
                // found links go along with the original event.
                if (links.isEmpty()) {
                    notifyEmptyTap();
                } else {
                    notifyWordsTapped(links, event);
                }
            }
        }

        @Override
        public void onDoubleTap() {
            if (!hasSession()) {
                return;
            }
            // A double tap types a Tab into the session, and the listener is told which key the
            // gesture produced.
            getTerminalSession().sendChars(new char[]{'\t'});
            if (statusListener != null) {
                statusListener.onGestureKeyPressed("Tab");
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Selection only starts while the touch handler still regards the current touch as a
            // tap, so a hold that turned into a drag or scroll does not open copy mode.
            if (touchHandler.isTapGesture()) {
                dispatchCopyTouch(e);
            }
        }
    };

    /**
     * Installed on the session in setTerminalSession to react to emulator events.
     */
    private ScreenListener sessionListener = new ScreenListener() {
        @Override
        public void onReset() {
            notifyEdgeReached();
        }

        @Override
        public void onResize(int rows, int columns) {
            // A resize from the emulator is applied only when it fits the view's column count; see
            // moveCursorTo.
            moveCursorTo(rows, columns);
        }

        @Override
        public void onRefresh() {
            // Uses postInvalidate, which may be called from any thread.
            invalidateView(true);
        }
    };

    /**
     * The flag enables the touch handler and sets its gesture recognition the opposite way, so
     * true gives touch handling without gestures and false gives gestures with the handler
     * disabled.
     */
    public void setGestureMode(boolean enabled) {
        touchHandler.setEnabled(enabled);
        touchHandler.setGestureEnabled(!enabled);
    }

    public TerminalView(Context context) {
        super(context);
        setup(context);
    }

    public TerminalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public TerminalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * Shared by all three constructors. initPending must be set before initTerminal so that
     * resetModifiers clears the flags. No status listener exists yet, so the touch handler starts
     * with a null one until setOnTerminalStatusChangedListener supplies it.
     */
    private void setup(Context context) {
        initPending = true;
        initTerminal(context, null);
        setCopyMode(false);
        setOnKeyListener(this);
        AnalyticsTracker.getInstance().logOnce("Terminal Activated");
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Lets a touch give the view focus, so key and soft-keyboard input reach onKey.
        setFocusableInTouchMode(true);
    }

    private void initTerminal(Context context, com.valmenex.terminal.attr.TerminalSettings terminalSettings) {
        // Runs first because setTerminalSettings below calls updateSessionSize, which clears
        // initPending and turns resetModifiers into a no-op.
        resetModifiers();
        requestFocus();
        this.terminalSettings = terminalSettings;
        // setup always passes null, so default settings are created here; the view is still
        // unmeasured, so with a non-zero default cell size the grid computes as zero cells and no
        // resize is sent.
        if (this.terminalSettings == null) {
            setTerminalSettings(new com.valmenex.terminal.attr.TerminalSettings());
        }

        // The touch handler gets the screen density and the line height multiplied by density,
        // e.g. a line height of 14 at density 3 gives 42.
        touchHandler = new com.valmenex.terminal.gesture.TouchHandler(this, context, statusListener, getResources().getDisplayMetrics().density, this.terminalSettings.getLineHeight() * getResources().getDisplayMetrics().density);
        initGestureDetector();
        // As the touch listener it sees each touch before onTouchEvent, which the framework only
        // calls when the listener does not consume the event.
        setOnTouchListener(touchHandler);
        setFocusable(true);
    }

    /**
     * Reports the keyboard state and updates the session size while the view is attached.
     */
    public void refreshLayout() {
        if (!attached) {
            return;
        }  // skip if the view isn't attached

        // Runs on every measure pass via onMeasure.
        notifyStateChanged(isKeyboardVisible());

        if (hasSession()) {
            com.valmenex.terminal.emulator2.TerminalEmulator em = getTerminalSession().getBuffer();
            // Outside copy mode a scrolled-back view jumps to the live bottom; in copy mode the
            // position is kept, so the selection stays over the text being selected.
            if (!em.isAtBottom() && !isCopyMode()) {
                em.resetViewport();
            }

            updateSessionSize();
        }
    }

    /**
     * Only effective during construction, because the first updateSessionSize clears initPending.
     */
    private void resetModifiers() {
        if (initPending) {
            ctrlActive = false;
            ctrlLocked = false;
            altActive = false;
            altLocked = false;
        }
    }

    private void initGestureDetector() {
        // Gestures reach inputListener through the dispatcher; onTouchEvent feeds the detector
        // only outside copy mode.
        com.valmenex.terminal.gesture.GestureDispatcher gestureDispatcher = new com.valmenex.terminal.gesture.GestureDispatcher();
        gestureDispatcher.setListener(inputListener);
        gestureDetector = new GestureDetector(getContext(), gestureDispatcher);
    }

    private void sendKeyEvent2(int event, KeyEvent keyEvent) {
        try {
            char c;
            char[] chars;
            // An ACTION_MULTIPLE event with an unknown key code carries a whole string rather than
            // one key, so all its characters are sent; every other event maps to a single
            // character through KeySequences.
            if (keyEvent.getAction() == KeyEvent.ACTION_MULTIPLE &&
                    keyEvent.getKeyCode() == KeyEvent.KEYCODE_UNKNOWN) {
                String s = keyEvent.getCharacters();
                chars = s.toCharArray();
            } else {
                c = com.valmenex.terminal.KeySequences.charFromKeyEvent(event, keyEvent);
                chars = new char[]{c};
            }


            sendChars(chars);
        } catch (Exception e) {
            // Any exception from mapping or sending is printed and dropped, and handleCharKey
            // still reports the key as handled.
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void sendChars(char[] chars) {
        // Each character is sent with the current modifier flags, and the flags are cleared only
        // after the whole batch, so a one-shot Ctrl applies to every character of a
        // multi-character event, e.g. both letters of "ab".
        for (char c : chars) {
            getTerminalSession().sendChar(c, ctrlActive, altActive);
        }
        // Unlocked modifiers are cleared and the listener is told, so a Ctrl set through
        // setUseCtrl affects only the next input; locked ones stay on.
        if (!altLocked && altActive) {
            altActive = false;
            notifyModifierChanged(com.valmenex.terminal.TerminalKey.Key_Alt, altActive);
        }

        if (!ctrlLocked && ctrlActive) {
            ctrlActive = false;
            notifyModifierChanged(com.valmenex.terminal.TerminalKey.Key_Ctrl, ctrlActive);
        }
    }

    private void notifyModifierChanged(com.valmenex.terminal.TerminalKey key, boolean active) {
        if (statusListener != null) {
            statusListener.onModifierChanged(this, key, active);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure so that getMeasuredWidth and getMeasuredHeight already hold
        // the new size when the grid is recomputed.
        refreshLayout();
    }

    public int getTerminalWidth() {
        // Content width in pixels; zero before the first measure pass.
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    public int getTerminalHeight() {
        return getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
    }

    private void notifyEdgeReached() {
        if (statusListener != null) {
            statusListener.onEdgeReached();
        }
    }

    private void notifyCursorMoved(int rows, int columns) {
        if (statusListener != null) {
            // Sends the requested size together with the view's current grid size, so the listener
            // can compare them.
            statusListener.onCursorMoved(rows, columns, getRows(), getColumns());
        }
    }

    private void notifyStateChanged(boolean keyBoardShowing) {
        if (statusListener != null) {
            statusListener.onKeyboardStateChanged(this, keyBoardShowing);
        }
    }

    private void notifyEmptyTap() {
        if (statusListener != null) {
            statusListener.onEmptyTap(this);
        }
    }

    private void dispatchCopyTouch(MotionEvent event) {
        startSelection(event);
    }

    private void notifyWordsTapped(ArrayList<String> tappedWord, MotionEvent event) {
        if (statusListener != null) {
            statusListener.onWordsTapped(this, tappedWord, event);
        }
    }

    /**
     * Resizes the session, or notifies the listener when more columns are requested than the view holds.
     */
    private void moveCursorTo(int rows, int columns) {
        // Example: a 90-column request in a view that fits 80 columns only notifies the listener;
        // a 70-column request resizes the session with the view's pixel size.
        if (columns > getColumns()) {
            notifyCursorMoved(rows, columns);
        } else {
            getTerminalSession().resizeTerminal(rows, columns, getTerminalWidth(), getTerminalHeight());
        }
    }

    /**
     * The keyboard is considered visible when the visible frame is shorter than the display below its top.
     */
    private boolean isKeyboardVisible() {
        // The layout editor has no real window, so it never reports a keyboard.
        if (isInEditMode()) return false;
        // Example: a 1920-pixel display and a visible frame starting at 72 with height 1000 gives
        // 1000 < 1848, so the keyboard counts as shown; a missing or zero-height frame counts as
        // hidden.
        Rect displayFrame = DisplayUtils.getDisplaySize(getContext());
        int displayHeight = displayFrame.height();
        Rect contentFrame = DisplayUtils.getVisibleFrame(getContext());
        if (contentFrame == null || contentFrame.height() == 0)
            return false;
        int contentTop = contentFrame.top;
        return contentFrame.height() < displayHeight - contentTop;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn in the layout editor, without a session, or while the content area has
        // zero width or height.
        if (isInEditMode()) return;
        if (terminalSession == null) return;

        try {
            int height = getTerminalHeight();
            int width = getTerminalWidth();

            if (height == 0 || width == 0) {
                return;
            }

            // The buffer draws itself offset by the top and left padding, so the cells line up
            // with getTerminalWidth and getTerminalHeight.
            terminalSession.getBuffer().drawOnCanvas(canvas, getPaddingTop(), getPaddingLeft());
            // The selection overlay is painted after the text so it lies on top, and only while
            // copy mode is on and a selection exists.
            if (isCopyMode()) {
                if (selectionManager != null && selectionManager.isSelectionActive()) {
                    selectionManager.draw(canvas);
                }
            }

        } catch (OutOfMemoryError memoryError) {
            // An out-of-memory error while drawing is reported and passed to the listener instead
            // of propagating; the rest of the frame is skipped.
            ErrorReporter.getInstance().getHandler().reportError(memoryError);
            if (statusListener != null) {
                statusListener.onOutOfMemory();
            }
        }
    }

    public void setReverseVideo(boolean reverseVideo) {
        // Does nothing until a session with a buffer exists; the flag is not kept in this view, so
        // a new session needs it set again.
        if (terminalSession != null && terminalSession.getBuffer() != null) {
            terminalSession.getBuffer().setReverseVideo(reverseVideo);
            invalidateView(true);
        }
    }

    private boolean handleSpecialKey(KeyEvent event) {
        // When the emulator is in application cursor mode, the _APP variants of the arrow, Home
        // and End keys are sent.
        boolean isAppCursor = getTerminalSession().getBuffer().isCursorKeysControlled();

        int keyCode = event.getKeyCode();
        // Returning true consumes the key; any code not listed reaches default and returns false,
        // so handleKeyAction sends it as a character.
        switch (keyCode) {

            case KeyEvent.KEYCODE_DEL:
                // With the bell setting on, Delete is sent as Ctrl+H; otherwise it goes as the
                // BackSpace terminal key.
                if (terminalSettings.isBellEnabled()) {
                    terminalSession.sendChar('H', true, false);
                } else {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_BackSpace);
                }
                break;

            case KeyEvent.KEYCODE_ESCAPE:
                terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_Esc);
                break;

            case KeyEvent.KEYCODE_ENTER:
                // In line-feed mode Enter sends CR followed by LF; otherwise it sends CR alone.
                boolean shiftPressed = getTerminalSession().getBuffer().isLineFeedMode();
                getTerminalSession().sendChars(new char[]{'\r'});
                if (shiftPressed) {
                    getTerminalSession().sendChars(new char[]{'\n'});
                }
                break;

            case KeyEvent.KEYCODE_MOVE_HOME:
                if (isAppCursor) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_Home_APP);
                } else {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_Home);
                }
                break;

            case KeyEvent.KEYCODE_MOVE_END:
                if (isAppCursor) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_End_APP);
                } else {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_End);
                }

                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_Page_Up);
                break;

            case KeyEvent.KEYCODE_PAGE_DOWN:
                terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_Page_Down);
                break;

            case KeyEvent.KEYCODE_CTRL_LEFT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                // Ctrl pressed alone only arms the one-shot flag; nothing is sent until the next
                // character goes through sendChars.
                ctrlActive = true;
                break;

            case KeyEvent.KEYCODE_F1:
                terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F1);
                break;

            case KeyEvent.KEYCODE_F2:
                terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F2);
                break;

            case KeyEvent.KEYCODE_F3:
                terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F3);
                break;

            case KeyEvent.KEYCODE_F4:
                terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F4);
                break;

            case KeyEvent.KEYCODE_F5:
                // F5 to F10 have one sequence for VT100 sessions and another for every other
                // terminal type; F1 to F4, F11 and F12 have a single sequence each.
                if (terminalSession.getTerminalSessionType() == TerminalType.VT100) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F5_VT100);
                } else {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F5_XTERM);
                }
                break;

            case KeyEvent.KEYCODE_F6:
                if (terminalSession.getTerminalSessionType() == TerminalType.VT100) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F6_VT100);
                } else {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F6_XTERM);
                }
                break;

            case KeyEvent.KEYCODE_F7:
                if (terminalSession.getTerminalSessionType() == TerminalType.VT100) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F7_VT100);
                } else {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F7_XTERM);
                }
                break;

            case KeyEvent.KEYCODE_F8:
                if (terminalSession.getTerminalSessionType() == TerminalType.VT100) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F8_VT100);
                } else {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F8_XTERM);
                }
                break;

            case KeyEvent.KEYCODE_F9:
                if (terminalSession.getTerminalSessionType() == TerminalType.VT100) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F9_VT100);
                } else {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F9_XTERM);
                }
                break;

            case KeyEvent.KEYCODE_F10:
                if (terminalSession.getTerminalSessionType() == TerminalType.VT100) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F10_VT100);
                } else {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F10_XTERM);
                }
                break;

            case KeyEvent.KEYCODE_F11:
                terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F11_XTERM);
                break;

            case KeyEvent.KEYCODE_F12:
                terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_F12_XTERM);
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (isAppCursor) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_UpArrow_APP);
                } else {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_UpArrow);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (isAppCursor) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_DownArrow_APP);
                } else {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_DownArrow);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (isAppCursor) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_LeftArrow_APP);
                } else {
                    // In normal cursor mode, a combination that isShortcutKey accepts makes this
                    // method return false, so handleKeyAction sends it down the character path
                    // instead of as an arrow key.
                    if (isShortcutKey(event)) {
                        return false;
                    }
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_LeftArrow);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if (isAppCursor) {
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_RightArrow_APP);
                } else {
                    if (isShortcutKey(event)) {
                        return false;
                    }
                    terminalSession.sendKey(com.valmenex.terminal.TerminalKey.Key_RightArrow);
                }
                break;

            case KeyEvent.KEYCODE_ALT_LEFT:
                // Alt becomes active only when meta bits other than left Alt are set
                if ((event.getMetaState() & ~KeyEvent.META_ALT_LEFT_ON) > 0) {
                    altActive = true;
                }
                break;

            default:
                return false;
        }
        return true;
    }

    private boolean handleCharKey(final int keyCode, KeyEvent event) {
        sendKeyEvent2(keyCode, event);
        return true;
    }

    private boolean handleKeyAction(final int keyCode, final KeyEvent event) {


        if (event.getAction() == KeyEvent.ACTION_DOWN || event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            if (!hasSession()) {
                return false;
            }

            com.valmenex.terminal.emulator2.TerminalEmulator em = getTerminalSession().getBuffer();
            // A key typed while scrolled back first snaps the viewport to the bottom, so the user
            // sees what the key produces.
            if (!em.isAtBottom()) {
                em.resetViewport();
                invalidateView(true);
            }

            // Modifiers held on a hardware keyboard arm the same flags as setUseCtrl and
            // setUseAlt, so sendChars clears them again after the key unless they are locked.
            if (event.isCtrlPressed()) {
                ctrlActive = true;
            }

            if ((event.getMetaState() & KeyEvent.META_ALT_LEFT_ON) > 0) {
                altActive = true;
            }

            if (handleSpecialKey(event)) {
                return true;
            }

            // System keys such as volume are left unhandled so the framework can act on them.
            if (event.isSystem()) {
                return false;
            } else {
                return handleCharKey(keyCode, event);
            }

        }

        // Key-up events reach this point and are reported as unhandled.
        return false;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Any key ends an ongoing selection.
        if (isCopyMode() && selectionManager != null) {
            selectionManager.endSelection();
        }

        // Back is never consumed, so the system can handle navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return false;


        // The superclass key-down handling runs for every event, and the event counts as handled
        // if either it or handleKeyAction takes it.
        boolean ret = super.onKeyDown(keyCode, event);

        boolean handled = handleKeyAction(keyCode, event);
        return handled || ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside copy mode touches feed the gesture detector; in copy mode the selection handler
        // gets fresh metrics and the session model before each event, since the font size or
        // session may have changed.
        if (!isCopyMode()) {
            gestureDetector.onTouchEvent(event);
        } else {
            if (!hasSession()) {
                return super.onTouchEvent(event);
            }

            if (selectionManager != null && getTerminalSession() != null) {
                selectionManager.setMetrics(getTerminalSettings());
                selectionManager.setModel(getTerminalSession());
                selectionManager.onTouch(this, event);
            }
            // Calls invalidate directly because touch events arrive on the UI thread.
            invalidateView(false);
        }
        // The superclass result is returned in both modes, so the detector's and the selection
        // handler's decisions never change it.
        return super.onTouchEvent(event);
    }

    private boolean hasSession() {
        return getTerminalSession() != null;
    }

    private com.valmenex.terminal.attr.TerminalSettings getTerminalSettings() {
        return terminalSettings;
    }

    public void setTerminalSettings(com.valmenex.terminal.attr.TerminalSettings terminalSettings) {
        this.terminalSettings = terminalSettings;
        if (terminalSession != null) {
            // The buffer's render settings are updated too, so drawing and the grid calculation
            // use the same cell size; then the session is resized to match.
            terminalSession.getBuffer().setRenderSettings(this.terminalSettings);
        }
        updateSessionSize();
    }

    public TerminalSession getTerminalSession() {
        return terminalSession;
    }

    public void setTerminalSession(TerminalSession terminalSession) {
        this.terminalSession = terminalSession;
        // The touch handler becomes the session's scroll controller, which scrollTerminal and
        // changeFontSize stop before moving the viewport.
        terminalSession.setScrollController(touchHandler);
        if (hasSession()) {
            this.terminalSession.setScreenListener(this.sessionListener);
            // The buffer's online mode follows the attached flag as it is now; later changes come
            // through setAttachedView.
            this.terminalSession.getBuffer().setOnlineMode(attached);
        }

        terminalSession.getBuffer().setRenderSettings(terminalSettings);
        // A new selection handler is built for each session because it is bound to that session
        // buffer's render state.
        setupSelection();
    }

    private void setupSelection() {
        ScrollCallback scrollCallback = new ScrollCallback() {
            @Override
            public void onSelectionUpdated() {
                // When the selection handler reports an update, copy mode ends, a redraw removes
                // the overlay, and the listener learns the selection is over.
                setCopyMode(false);
                invalidateView(true);
                if (statusListener != null) {
                    statusListener.onSelectionFinished();
                }
            }

            @Override
            public void onScrollRequested(int x, boolean f) {
                // Passes fromTouch as false, so scrollTerminal does not shift the selection again
                // for a scroll the selection handler itself asked for.
                scrollTerminal(x, f, false);
            }

            @Override
            public void setScrollEnabled(boolean enable) {

            }
        };

        // Takes the current status listener; setOnTerminalStatusChangedListener replaces it if the
        // listener changes later.
        selectionManager = new com.valmenex.terminal.selection.SelectionTouchHandler(getContext(), terminalSession.getBuffer().getRenderState(), statusListener);
        selectionManager.setScrollCallback(scrollCallback);
    }

    /**
     * Try to update terminal size if rows and columns are non-zero
     *
     * @return whether a resize was actually sent to the session
     */
    public boolean updateSessionSize() {
        boolean ret = false;
        // Cleared even when no resize happens, which ends the window in which resetModifiers acts.
        initPending = false;
        // The local cols holds the row count and rows holds the column count; resizeTerminal
        // receives the row count first, then the column count, then the pixel size.
        int cols = getRows();
        int rows = getColumns();

        // An unmeasured view gives zero here, so no resize is sent before layout.
        if (cols == 0 || rows == 0) {

            return false;
        }
        if (hasSession()) {
            ret = getTerminalSession().resizeTerminal(cols, rows, getTerminalWidth(), getTerminalHeight());
        }
        return ret;
    }

    /**
     * Return the current number of TerminalSession columns
     */
    public int getColumns() {
        int characterWidth = getTerminalSettings().getCharWidth();

        // A zero cell width would divide by zero, so it is reported and one column is assumed.
        if (characterWidth == 0) {
            ErrorReporter.getInstance().getHandler().reportAction("Char width", Integer.toString(characterWidth));
            Logger2.e("Char width %d", characterWidth);
            return 1;
        }

        // Integer division already drops the remainder, so floor changes nothing; e.g. 1080 pixels
        // of content with 16-pixel cells gives 67 columns.
        return (int) Math.floor(getTerminalWidth() / characterWidth);
    }

    /**
     * Return the current number of TerminalSession rows
     */
    public int getRows() {
        int characterHeight = getTerminalSettings().getLineHeight();
        // A zero line height would divide by zero, so it is reported and one row is assumed.
        if (characterHeight == 0) {
            ErrorReporter.getInstance().getHandler().reportAction("Char height", Integer.toString(characterHeight));
            Logger2.e("Char height %d", characterHeight);
            return 1;
        }
        int ret = (int) Math.floor(getTerminalHeight() / characterHeight);

        // Padding larger than the measured height makes the content height negative, so the result
        // is clamped to zero; e.g. 1700 pixels with 34-pixel lines gives 50 rows.
        return ret < 0 ? 0 : ret;
    }

    /**
     * Set if the CTRL is active and if it should be sticky
     */
    public void setUseCtrl(boolean useCtrl, boolean stickyCtrl) {
        ctrlActive = useCtrl;
        ctrlLocked = stickyCtrl;

        // Only switching the modifier on notifies the listener; switching it off with this call is
        // silent.
        if (ctrlActive) {
            notifyModifierChanged(com.valmenex.terminal.TerminalKey.Key_Ctrl, ctrlActive);
        }
    }

    /**
     * Set if the ALT is active and if it should be sticky
     */
    public void setUseAlt(boolean useAlt, boolean stickeyAlt) {
        altActive = useAlt;
        altLocked = stickeyAlt;

        // As in setUseCtrl, only activation is reported.
        if (altActive) {
            notifyModifierChanged(com.valmenex.terminal.TerminalKey.Key_Alt, altActive);
        }
    }

    public boolean isCtrlActive() {
        return ctrlActive;
    }

    public boolean isAltActive() {
        return altActive;
    }

    public void setTerminalScrollerView(TerminalScrollerView terminalScrollerView) {
        this.scrollerView = terminalScrollerView;
    }

    public void scrollTerminal(int x, boolean f, boolean fromTouch) {
        TerminalSession s = getTerminalSession();
        if (s == null) {
            return;
        }

        // A running scroll is stopped first, so it does not keep moving the viewport after this
        // explicit scroll.
        if (s.getScrollController() != null) {
            s.getScrollController().stopScrolling();
        }

        // When a touch drag scrolls in copy mode, the selection moves by the same amount so it
        // stays on the same text.
        if (isCopyMode() && fromTouch) {
            selectionManager.scrollBy(x, f);
        }

        // f true scrolls the view toward the bottom by x, false toward the top.
        if (f) {
            s.getBuffer().scrollViewTowardsBottom(x);
        } else {
            s.getBuffer().scrollViewTowardsTop(x);
        }

        if (scrollerView != null) {
            // The scroller view's fade is restarted on every scroll.
            scrollerView.resetFade();
        }

        invalidateView(true);
    }


    public void setOnTerminalStatusChangedListener(SelectionListener listener) {
        // The listener goes to the selection and touch handlers that exist now; a selection
        // handler built later reads this field when it is created.
        statusListener = listener;
        if (selectionManager != null) {
            selectionManager.setSelectionListener(statusListener);
        }
        if (touchHandler != null) {
            touchHandler.setInputListener(statusListener);
        }
    }

    public void sendText(String text) {
        // Copy mode ends and a redraw is requested even when there is no session to receive the
        // text.
        setCopyMode(false);
        invalidateView(true);
        TerminalSession s = getTerminalSession();
        if (s == null) {
            return;
        }

        s.sendString(text);

    }

    public void startSelection(MotionEvent event) {
        TerminalSession s = getTerminalSession();
        if (s == null) {
            return;
        }
        // Copy mode is switched on before the event reaches the selection handler, and the
        // starting touch itself is forwarded, so the selection begins where the press happened.
        setCopyMode(true);

        if (selectionManager != null) {
            selectionManager.setMetrics(getTerminalSettings());
            selectionManager.setModel(getTerminalSession());
            selectionManager.onTouch(this, event);
        }

        invalidateView(true);
    }

    public void sendKey(com.valmenex.terminal.TerminalKey key) {
        TerminalSession s = getTerminalSession();
        if (s != null) {
            TerminalEmulator emulator = s.getBuffer();
            // As with typed keys, a key sent here first returns a scrolled-back view to the
            // bottom.
            if (!emulator.isAtBottom()) {
                emulator.resetViewport();
                invalidateView(true);
            }
            s.sendKey(key);
        }
    }

    public void setCopyMode(boolean copyMode) {
        this.copyMode = copyMode;
    }

    private boolean isCopyMode() {
        return copyMode;
    }


    @Override
    public void onPinchScale(float scale) {
        // Any scale at or above 1 grows the font by one step and any scale below 1 shrinks it by
        // one, however far the pinch went.
        int change = scale >= 1 ? 1 : -1;

        if (pinchEnabled) {
            changeFontSize(change);
        }
    }

    private void changeFontSize(int change) {
        TerminalSettings terminalSettings = getTerminalSettings();
        int fontSize = terminalSettings.getFontSize();
        int newFontSize = fontSize + change;
        if (newFontSize != fontSize) {
            // The bounds scale with the density given to setDensityScreen; at density 2 the size
            // must stay within 4 to 144, and a step outside that range is only logged.
            if (newFontSize <= 72 * density && newFontSize >= 2 * density) {
                terminalSettings.setFontSize(newFontSize);
                // Reapplying the settings updates the buffer's render settings and resizes the
                // session for the new cell size.
                setTerminalSettings(terminalSettings);
                updateSessionSize();
                if (terminalSession.getScrollController() != null) {
                    terminalSession.getScrollController().stopScrolling();
                }

                invalidateView(true);

                // The scroll offset is the new size divided by density, e.g. 28 at density 2 gives
                // 14.
                terminalSession.setScrollOffset((int) (newFontSize / density));

                if (statusListener != null) {
                    statusListener.onFontSizeChanged(this);
                }
                return;
            }
        }
        Logger2.d("onFontSizeChange()... Incorrect value of size");
    }

    private void invalidateView(boolean refresh) {
        // postInvalidate queues the redraw on the UI thread and can be called from any thread;
        // invalidate must be called on the UI thread.
        if (refresh) {
            postInvalidate();
        } else {
            invalidate();
        }
    }

    /**
     * One step is one unit of font size, within the bounds that changeFontSize checks.
     */
    public void increaseFontSize() {
        changeFontSize(+1);
    }

    public void decreaseFontSize() {
        changeFontSize(-1);
    }

    @Override
    public void onArrowUp() {
        // Gesture arrow callbacks pick the application-mode sequence when the emulator asks for
        // it, and go through sendKey, which also snaps the view to the bottom.
        boolean isAppCursor = getTerminalSession().getBuffer().isCursorKeysControlled();
        if (isAppCursor) {
            sendKey(TerminalKey.Key_UpArrow_APP);
        } else {
            sendKey(com.valmenex.terminal.TerminalKey.Key_UpArrow);
        }
    }

    @Override
    public void onArrowRight() {
        boolean isAppCursor = getTerminalSession().getBuffer().isCursorKeysControlled();
        if (isAppCursor) {
            sendKey(com.valmenex.terminal.TerminalKey.Key_RightArrow_APP);
        } else {
            sendKey(com.valmenex.terminal.TerminalKey.Key_RightArrow);
        }
    }

    @Override
    public void onArrowLeft() {
        boolean isAppCursor = getTerminalSession().getBuffer().isCursorKeysControlled();
        if (isAppCursor) {
            sendKey(com.valmenex.terminal.TerminalKey.Key_LeftArrow_APP);
        } else {
            sendKey(com.valmenex.terminal.TerminalKey.Key_LeftArrow);
        }
    }

    @Override
    public void onArrowDown() {
        boolean isAppCursor = getTerminalSession().getBuffer().isCursorKeysControlled();
        if (isAppCursor) {
            sendKey(com.valmenex.terminal.TerminalKey.Key_DownArrow_APP);
        } else {
            sendKey(com.valmenex.terminal.TerminalKey.Key_DownArrow);
        }
    }

    @Override
    public void onPageDown() {
        sendKey(com.valmenex.terminal.TerminalKey.Key_Page_Down);
    }

    @Override
    public void onPageUp() {
        sendKey(com.valmenex.terminal.TerminalKey.Key_Page_Up);
    }

    @Override
    public void onEnd() {
        boolean isAppCursor = getTerminalSession().getBuffer().isCursorKeysControlled();
        if (isAppCursor) {
            sendKey(com.valmenex.terminal.TerminalKey.Key_End_APP);
        } else {
            sendKey(com.valmenex.terminal.TerminalKey.Key_End);
        }
    }

    @Override
    public void onHome() {
        boolean isAppCursor = getTerminalSession().getBuffer().isCursorKeysControlled();
        if (isAppCursor) {
            sendKey(TerminalKey.Key_Home_APP);
        } else {
            sendKey(com.valmenex.terminal.TerminalKey.Key_Home);
        }
    }

    public void setSwipeDetectorTimerTick(int x) {
        touchHandler.setSpeed(x);
    }


    @Override
    public void onScrollEvent(int x, boolean forward) {
        // The sign of x picks the direction, e.g. -3 scrolls three steps toward the top; the
        // forward argument is passed on as fromTouch, which decides whether an active selection
        // moves along.
        scrollTerminal(x, x > 0, forward);
    }

    /**
     * Until this is called with true, refreshLayout ignores measure passes.
     */
    public void setAttachedView(boolean attached) {
        if (hasSession()) {
            getTerminalSession().getBuffer().setOnlineMode(attached);
        }
        this.attached = attached;
    }

    public void setDensityScreen(float density) {
        this.density = density;
    }

    public void setMode(ViewMode mode) {
        // Copy and paste modes disable the touch handler and its gestures; the default mode leaves
        // both as they are, so turning them back on takes setGestureMode.
        switch (mode) {
            case COPY_MODE:
            case PASTE_MODE:
                touchHandler.setEnabled(false);
                touchHandler.setGestureEnabled(false);
                break;
            default:
                break;
        }
    }

    public void setIsLongPressGranted(boolean isLongPressGranted) {
        touchHandler.setTapsEnabled(isLongPressGranted);
    }

    public com.valmenex.terminal.selection.SelectionTouchHandler getTerminalSelectionManager() {
        return selectionManager;
    }

    public void setPinchIsEnabled(boolean isEnable) {
        this.pinchEnabled = isEnable;
    }

    public boolean isShortcutKey(KeyEvent event) {
        // Cursor style 1 treats Ctrl without Shift or Alt as a shortcut, style 2 Ctrl with Shift
        // but without Alt, and any other style treats nothing as one; the check is only made for
        // left and right arrows in normal cursor mode.
        switch (terminalSettings.getCursorStyle()) {
            case 1:
                return event.isCtrlPressed() && !event.isShiftPressed() && !event.isAltPressed();

            case 2:
                return event.isCtrlPressed() && event.isShiftPressed() && !event.isAltPressed();

            default:
                return false;
        }
    }


    @Override
    public boolean onCheckIsTextEditor() {
        // Reporting a text editor lets the soft keyboard open for this view.
        return true;
    }


    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // No enter action and no extract UI keep the soft keyboard from replacing Enter with an
        // action button or covering the screen with its own editing field.
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;

        // The pinyin keyboard gets plain text input, every other keyboard a visible password field
        if ("com.google.android.inputmethod.pinyin/.PinyinIME".equals(Settings.Secure.getString(TermiusApplication.getTermiusAppContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD))) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        } else {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }
        outAttrs.privateImeOptions = "";

        // With the full-editor flag false there is no editable buffer; committed text is turned
        // into key events, and several characters at once arrive as ACTION_MULTIPLE with an
        // unknown key code, the case sendKeyEvent2 handles.
        final InputConnection ic = new BaseInputConnection(this, false) {
            @Override
            public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // A request to delete nothing still sends one Delete; otherwise one Delete
                // key-down is sent per character before the cursor, afterLength is ignored, and
                // true is returned.
                if (afterLength == 0 && beforeLength == 0) {
                    // The key events come back through this view's key handling and reach the DEL
                    // case of handleSpecialKey.
                    return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                } else {
                    for (int i = 0; i < beforeLength; i++) {
                        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                    }
                    return true;
                }
            }
        };
        return ic;
    }
}
