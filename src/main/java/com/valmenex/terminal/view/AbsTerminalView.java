/*
 * Base view that ties an on-screen terminal to a session looked up by id in SessionManager and
 * keeps the session's grid in step with the view size. Setting TerminalSettings pushes them to the
 * session's buffer and calls resizeSession, which derives rows and columns from the padded size
 * and character metrics, lets the subclass prepareSession, then resizes the session. The session
 * is looked up again on each call instead of being held, so a session removed from the manager
 * simply makes the lookups return null.
 */
package com.valmenex.terminal.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.valmenex.terminal.attr.TerminalSettings;
import com.valmenex.terminal.session.TerminalSession;
import com.server.auditor.ssh.client.session.SessionManager;

public abstract class AbsTerminalView extends View {

    /**
     * null means no session is attached, and getCurrentTerminalSession then returns null.
     */
    private Integer terminalSessionId = null;
    private boolean attachedView;

    private TerminalSettings terminalSettings;

    public AbsTerminalView(Context context) {
        super(context);
        init();
    }

    public AbsTerminalView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbsTerminalView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs from every constructor, before any subclass field initializers, so an override must not
     * rely on its own fields being set.
     */
    protected void init(){

    }

    public void setTerminalSessionId(Integer terminalSessionId) {
        this.terminalSessionId = terminalSessionId;
    }

    public Integer getTerminalSessionId(){
        return this.terminalSessionId;
    }

    public TerminalSession getCurrentTerminalSession(){
        if ( terminalSessionId != null){
            return SessionManager.getInstance().getSession( terminalSessionId );
        }
        return null;
    }

    public void setAttachedView(boolean attachedView){
        // Online mode reaches the buffer only when the session exists; the flag itself is stored
        // either way.
        if ( hasTerminalSession() ){
            getCurrentTerminalSession().getBuffer().setOnlineMode(attachedView);
        }
        this.attachedView = attachedView;
    }

    public boolean hasTerminalSession(){
        return ( terminalSessionId != null ) && ( SessionManager.getInstance().getSession( terminalSessionId ) != null );
    }

    public TerminalSettings getTerminalSettings() {
        return terminalSettings;
    }

    public void setTerminalSettings(TerminalSettings terminalSettings) {
        this.terminalSettings = terminalSettings;
        TerminalSession sessionById = getCurrentTerminalSession();
        if (sessionById != null){
            sessionById.getBuffer().setRenderSettings(terminalSettings);
        }
        resizeSession();
    }

    protected abstract void prepareSession();

    public int getTerminalWidth(){
        // Measured size is 0 before the first layout pass, so with padding this can be negative.
        return this.getMeasuredWidth() - this.getPaddingLeft() - this.getPaddingRight();
    }

    public int getTerminalHeight(){
        return this.getMeasuredHeight() - this.getPaddingTop() - this.getPaddingBottom();
    }

    public int getColumns() {
        //  avoid division by zero
        int bW = getTerminalSettings().getCharWidth();

        // A char width of 0, as before font metrics are known, reports one column instead.
        if ( bW == 0 ){
            return 1;
        }

        // Integer division drops partial cells: 805 px at 10 px per char gives 80 columns.
        return getTerminalWidth() / bW;
    }

    public int getRows() {
        int lineH = getTerminalSettings().getLineHeight();

        if ( lineH == 0 ){
            return 1;
        }

        int rows = getTerminalHeight() / lineH;

        // A negative height, when padding exceeds the view, clamps to 0, which resizeSession
        // treats as not ready.
        if ( rows < 0 ){
            return 0;
        }

        return rows;
    }

    protected boolean resizeSession() {
        int rows = getRows();
        int cols = getColumns();

        // A zero row or column count means the view is not laid out yet; the session is left
        // unchanged and false is returned.
        if ( rows == 0 || cols == 0 ){
            return false;
        }

        prepareSession();

        if ( hasTerminalSession() ){
            int pixWidth = getTerminalWidth();
            int pixHeight = getTerminalHeight();
            // The result is whatever the session reports for the resize.
            return getCurrentTerminalSession().resizeTerminal(rows, cols, pixWidth, pixHeight);
        }

        return false;
    }
}
