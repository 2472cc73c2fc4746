/*
 * Builds the full terminal configuration on top of the SSH settings: font, colours, buffer size,
 * emulation, colour scheme, cursor style and the screen grid. Preferences supply the base values.
 * The connection and its stored host, looked up by host id, can then override the font size and
 * colour scheme. When no explicit dimensions are given, the column and row counts are measured
 * from the display size and the glyph size of the chosen font.
 */
package com.server.auditor.ssh.client.ssh.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import com.valmenex.terminal.attr.ColorSchemes;
import com.valmenex.terminal.attr.TerminalSettingsContainer;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.utils.groupconfig.SshGroupConfigPatcher;
import com.server.auditor.ssh.client.utils.groupconfig.TelnetGroupConfigPatcher;

import java.util.Arrays;

public class TerminalSettings extends SshSettings {
    private int screenWidth = 480;
    private int screenHeight = 640;
    private int columns = 80;
    private int rows = 20;
    private int backBufferSize;
    private int fontSize;
    private String colorScheme;
    private final TerminalSettingsContainer fontSettings;
    private final String emulation;
    private final int swipeTimer;

    /**
     * Passing null dimensions makes the main constructor measure the screen instead of taking
     * explicit sizes.
     */
    public TerminalSettings(SharedPreferences sharedPreferences, AssetManager assetManager, Connection connection, float density) {
        this(sharedPreferences, assetManager, connection, null, null, null, null, density);
    }

    public TerminalSettings(SharedPreferences sharedPreferences, AssetManager am, Connection connection, Integer width, Integer height, Integer columns, Integer rows, float density) {
        super(sharedPreferences);
        fontSettings = new TerminalSettingsContainer();

        // The font file path comes from preferences and is loaded from the app's assets.
        Typeface typeface = Typeface.createFromAsset(am, sharedPreferences.getString("fontTerminal", "fonts/SourceCodePro-Medium.ttf"));
        fontSettings.setTypeface(Typeface.create(typeface, Typeface.NORMAL));

        swipeTimer = sharedPreferences.getInt("swipe_timer_serverauditor", 2);

        String stringFontSize = sharedPreferences.getString("fontSize", "8");
        String defualtFontSize = "8";

        String stringSizeBackBuffer = sharedPreferences.getString("sizeBackBuffer", "1000");
        String defaultSizeBackBuffer = "1000";

        int colorFont = sharedPreferences.getInt("colorFont", Color.BLACK);
        int colorBack = sharedPreferences.getInt("colorBack", Color.WHITE);
        int colorCursor = sharedPreferences.getInt("colorCursor", Color.argb(50, 0, 255, 0));
        int colorSelection = sharedPreferences.getInt("colorSelection", Color.argb(100, 0, 0, 0));

        // Add invalid data protection
        try {
            backBufferSize = Integer.parseInt(stringSizeBackBuffer);
        } catch (NumberFormatException e) {
            backBufferSize = Integer.parseInt(defaultSizeBackBuffer);
        }
        try {
            fontSize = Integer.parseInt(stringFontSize);
        } catch (NumberFormatException e) {
            fontSize = Integer.parseInt(defualtFontSize);
        }
        // Sizes outside 2 to 72 are replaced by 12. For example, a stored 100 at density 2.0 gives
        // a 24-pixel font and a fontSize of 12.
        if (fontSize > 72 || fontSize < 2) {
            fontSettings.setFontSize((int) (12 * density));
            fontSize = 12;
        } else {
            // The pixel size is truncated after scaling, so 9 at density 1.5 becomes 13.
            fontSettings.setFontSize((int) (fontSize * density));
        }
        if (connection != null) {
            // A per-connection font size other than -1 replaces the preference size in pixels
            // only. The fontSize field is updated further down.
            if (connection.getFontSize() != null && connection.getFontSize() != -1) {
                fontSettings.setFontSize((int) (connection.getFontSize() * density));
            }
        }

        fontSettings.setBackgroundColor(colorBack);
        fontSettings.setForegroundColor(colorFont);
        fontSettings.setCursorColor(colorCursor);
        fontSettings.setSelectionColor(colorSelection);

        this.emulation = sharedPreferences.getString("emulationkey", "xterm-256color");

        this.colorScheme = sharedPreferences.getString("color_scheme_settings", ColorSchemes.getFallbackName());

        // The flag defaults to off and is then set from the connection's backspace type when one
        // is present.
        fontSettings.setBellEnabled(false);
        if (connection != null) {
            if (connection.getBackspaceType() != null) {
                fontSettings.setBellEnabled(connection.getBackspaceType());
            }
        }

        // The index is -1 when the stored hotkeys value is not in the resource array.
        fontSettings.setCursorStyle(readHotkeysIndex(sharedPreferences));

        // All four values must be non-null; if any one is missing, the grid is measured from the
        // display instead.
        if (width != null && height != null && columns != null && rows != null) {
            this.screenWidth = width;
            this.screenHeight = height;
            this.columns = columns;
            this.rows = rows;

        } else {
            // The width of "X" stands in for every cell, and the cell height is the font's bottom
            // minus top metric.
            String mWidth = "X";
            float[] widths = new float[mWidth.length()];
            WindowManager windowManager = (WindowManager) TermiusApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            Paint textPaint = new Paint();
            textPaint.setTextSize(fontSettings.getFontSize());
            textPaint.setTypeface(fontSettings.getTypeface());
            textPaint.getTextWidths(mWidth, widths);
            int mCharWidth = (int) widths[0];
            int mCharHeight = textPaint.getFontMetricsInt().bottom - textPaint.getFontMetricsInt().top; /* line height */

            Point outSize = new Point();
            display.getSize(outSize);

            this.screenWidth = outSize.x;
            this.screenHeight = outSize.y;
            // Integer division drops partial cells. For example, 1080 pixels wide with 20-pixel
            // glyphs gives 54 columns.
            this.columns = screenWidth / mCharWidth;
            this.rows = screenHeight / mCharHeight;
        }

        //init connection host configs
        Host host = null;
        // The host is loaded only when the connection points at one by id.
        if (connection != null && connection.getHostId() != null) {
            host = AdapterRegistry.getInstance().getHostsDbAdapter().getApplicationModel(connection.getHostId());
        }

        if (host != null) {
            // SSH and local connections apply the group SSH config and clear the host's telnet
            // config; telnet does the opposite. Other types leave the host unchanged.
            switch (connection.getType()) {
                case ssh:
                case local:
                    SshGroupConfigPatcher.applySshConfig(host);
                    host.setConfig(ConnectionType.telnet, null);
                    break;
                case telnet:
                    TelnetGroupConfigPatcher.applyTelnetConfig(host);
                    host.setConfig(ConnectionType.ssh, null);
                    break;
            }

            // Colour scheme precedence is the connection, then the host, then the preference read
            // earlier.
            if (!TextUtils.isEmpty(connection.getColorScheme())) {
                colorScheme = connection.getColorScheme();
            } else if (!TextUtils.isEmpty(host.getColorScheme())) {
                colorScheme = host.getColorScheme();
            }

            // Only the reported fontSize changes here. The pixel size in fontSettings was already
            // fixed above, so the two can differ.
            if (connection.getFontSize() != null) {
                fontSize = connection.getFontSize();
            } else if (host.getFontSize() != null) {
                fontSize = host.getFontSize();
            }
        } else if (connection != null) {
            if (!TextUtils.isEmpty(connection.getColorScheme())) {
                colorScheme = connection.getColorScheme();
            }
            if (connection.getFontSize() != null) {
                fontSize = connection.getFontSize();
            }
        }
    }

    /**
     * Method for hotkey setting parameters reading
     *
     * @param sharedPreferences instance of SharedPreferences
     * @return hotkeys values index
     */
    private int readHotkeysIndex(SharedPreferences sharedPreferences) {
        Context applicationContext = TermiusApplication.getAppContext();
        String hotkeysSetting = sharedPreferences.getString(
                applicationContext.getString(R.string.settings_key_hotkeys_settings),
                applicationContext.getString(R.string.settings_hotkeys_default_value));

        Resources mResource = applicationContext.getResources();
        String[] hotkeys = mResource.getStringArray(R.array.terminal_hotkeys_setting_value);

        // indexOf returns -1 when the stored value does not match any entry.
        return Arrays.asList(hotkeys).indexOf(hotkeysSetting);
    }

    public int getBackBufferSize() {
        return backBufferSize;
    }

    public TerminalSettingsContainer getFontSettings() {
        return fontSettings;
    }

    public String getEmulation() {
        return emulation;
    }

    public String getColorScheme() {
        return colorScheme;
    }

    public int getFontSize() {
        return fontSize;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getSwipeTimer() {
        return swipeTimer;
    }
}
