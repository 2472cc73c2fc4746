/*
 * Holds a fixed set of terminal color schemes and two ways to resolve a scheme name. The static
 * initializer fills two separate registries. One is a list of display names with a lowercase index
 * for case-insensitive normalization. The other is a list of scheme objects that findScheme scans
 * by exact name. The two registries differ: the name list has thirteen entries and the object list
 * twenty, so toCanonicalName recognizes fewer names than findScheme can match. Lookups that match
 * nothing fall back to the Terminal Basic scheme, whose name getFallbackName also returns.
 */
package com.valmenex.terminal.attr;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in terminal color schemes, looked up by name.
 */
public final class ColorSchemes {

    /**
     * Ordered display names, filled once in the static block. Their order is the insertion order
     * there, which is not the order of the schemes list, and they are the only source for
     * namesByLowerCase.
     */
    public final static List<String> schemeNames = new ArrayList<String>();

    /**
     * Maps each name in schemeNames, lowercased, back to its original spelling so toCanonicalName
     * can accept any casing; names outside schemeNames get no entry.
     */
    private final static Map<String, String> namesByLowerCase = new HashMap<String, String>();

    /**
     * Each scheme takes a name string followed by 21 packed ARGB ints in 0xAARRGGBB form, here
     * with alpha ff so they are opaque. What each position means is fixed by ColorScheme's
     * constructor, so values must keep their slot order.
     */
    private final static ColorScheme darkPastel = new ColorScheme(
            "Dark Pastel", 0xff000000, 0xffb5d5ff, 0xffbbbbbb,
            0xff000000,
            0xff555555, 0xffff5555, 0xffff5555,
            0xff55ff55, 0xff55ff55, 0xffffff55,
            0xffffff55, 0xff5555ff, 0xff5555ff,
            0xffff55ff, 0xffff55ff, 0xff55ffff,
            0xff55ffff, 0xffbbbbbb, 0xffffffff,
            0xffffffff, 0xffff5e7d);
    private final static ColorScheme desert = new ColorScheme(
            "Desert", 0xff333333, 0xffb5d5ff, 0xff00ff00,
            0xff4d4d4d, 0xff555555, 0xffff2b2b,
            0xffff5555, 0xff98fb98, 0xff55ff55,
            0xfff0e68c, 0xffffff55, 0xffcd853f,
            0xff87ceff, 0xffffdead, 0xffff55ff,
            0xffffa0a0, 0xffffd700, 0xfff5deb3,
            0xffffffff, 0xffffffff, 0xffffd700);
    private final static ColorScheme grass = new ColorScheme("Grass", 0xff13773d, 0xffb64926, 0xff8c2800,
            0xff000000, 0xff555555, 0xffbb0000,
            0xffbb0000, 0xff00bb00, 0xff00bb00,
            0xffe7b000, 0xffe7b000, 0xff0000a3,
            0xff0000bb, 0xff950062, 0xffff55ff,
            0xff00bbbb, 0xff55ffff, 0xffbbbbbb,
            0xffffffff, 0xfffff0a5, 0xffffb03b);
    private final static ColorScheme homebrew = new ColorScheme("Homebrew", 0xff000000, 0xff083905, 0xff23ff18,
            0xff000000, 0xff666666, 0xff990000,
            0xffe50000, 0xff00a600, 0xff00d900,
            0xff999900, 0xffe5e500, 0xff0000b2,
            0xff0000ff, 0xffb200b2, 0xffe500e5,
            0xff00a6b2, 0xff00e5e5, 0xffbfbfbf,
            0xffe5e5e5, 0xff00ff00, 0xff00ff00);
    /**
     * The name string is given in mixed case here. findScheme compares case-sensitively, so
     * callers must pass this exact spelling to get this scheme.
     */
    private final static ColorScheme idleToes = new ColorScheme("idleToes", 0xff323232, 0xff5b5b5b,
            0xffd6d6d6, 0xff323232, 0xff535353,
            0xffd25252, 0xfff07070, 0xff7fe173,
            0xff9dff90, 0xffffc66d, 0xffffe48b,
            0xff4098ff, 0xff5eb7f7, 0xfff57fff,
            0xffff9dff, 0xffbed6ff, 0xffdcf4ff,
            0xffeeeeec, 0xffffffff, 0xffffffff,
            0xffffffa9);
    private final static ColorScheme kibble = new ColorScheme("Kibble", 0xff0e100a, 0xff9ba686,
            0xff9fda9c, 0xff4d4d4d, 0xff5a5a5a,
            0xffc70031, 0xfff01578, 0xff29cf13,
            0xff6ce05c, 0xffd8e30e, 0xfff3f79e,
            0xff3449d1, 0xff97a4f7, 0xff8400ff,
            0xffc495f0, 0xff0798ab, 0xff68f2e0,
            0xffe2d1e3, 0xffffffff, 0xfff7f7f7,
            0xffca631d);
    private final static ColorScheme manPage = new ColorScheme("Man Page", 0xfffef49c, 0xffa4c9cd,
            0xff7f7f7f, 0xff000000, 0xff666666,
            0xffcc0000, 0xffe50000, 0xff00a600,
            0xff00d900, 0xff999900, 0xffe5e500,
            0xff0000b2, 0xff0000ff, 0xffb200b2,
            0xffe500e5, 0xff00a6b2, 0xff00e5e5,
            0xffcccccc, 0xffe5e5e5, 0xff000000,
            0xff000000);
    private final static ColorScheme novel = new ColorScheme("Novel", 0xffdfdbc3, 0xffa4a390, 0xff73635a,
            0xff000000, 0xff808080, 0xffcc0000,
            0xffcc0000, 0xff009600, 0xff009600,
            0xffd06b00, 0xffd06b00, 0xff0000cc,
            0xff0000cc, 0xffcc00cc, 0xffcc00cc,
            0xff0087cc, 0xff0087cc, 0xffcccccc,
            0xffffffff, 0xff3b2322, 0xff8e2a19);
    private final static ColorScheme ocean = new ColorScheme("Ocean", 0xff224fbc, 0xff216dff,
            0xff7f7f7f, 0xff000000, 0xff666666,
            0xff990000, 0xffe50000, 0xff00a600,
            0xff00d900, 0xff999900, 0xffe5e500,
            0xff0000b2, 0xff0000ff, 0xffb200b2,
            0xffe500e5, 0xff00a6b2, 0xff00e5e5,
            0xffbfbfbf, 0xffe5e5e5, 0xffffffff,
            0xffffffff);
    private final static ColorScheme pro = new ColorScheme("Pro", 0xff000000, 0xff414141, 0xff4d4d4d,
            0xff000000, 0xff666666, 0xff990000,
            0xffe50000, 0xff00a600, 0xff00d900,
            0xff999900, 0xffe5e500, 0xff1f09db,
            0xff0000ff, 0xffb200b2, 0xffe500e5,
            0xff00a6b2, 0xff00e5e5, 0xffbfbfbf,
            0xffe5e5e5, 0xfff2f2f2, 0xffffffff);
    private final static ColorScheme redSands = new ColorScheme("Red Sands", 0xff7a251e, 0xffa4a390, 0xffffffff,
            0xff000000, 0xff555555, 0xffff3f00,
            0xffbb0000, 0xff00bb00, 0xff00bb00,
            0xffe7b000, 0xffe7b000, 0xff0072ff,
            0xff0072ae, 0xffbb00bb, 0xffff55ff,
            0xff00bbbb, 0xff55ffff, 0xffbbbbbb, 0xffffffff, 0xffd7c9a7,
            0xffdfbd22);
    private final static ColorScheme symfonic = new ColorScheme("Symfonic", 0xff000000, 0xff073642, 0xffdc322f,
            0xff000000, 0xff1b1d21, 0xffdc322f,
            0xffdc322f, 0xff56db3a, 0xff56db3a,
            0xffff8400, 0xffff8400, 0xff0084d4,
            0xff0084d4, 0xffb729d9, 0xffb729d9,
            0xffccccff, 0xffccccff, 0xffffffff,
            0xffffffff, 0xffffffff, 0xffff8400);

    /**
     * findScheme returns this instance whenever nothing matches, and getFallbackName returns the
     * same spelling as the name given here, so the two must change together.
     */
    private final static ColorScheme terminalBasic = new ColorScheme("Terminal Basic", 0xffffffff,
            0xffa4c9ff, 0xff7f7f7f, 0xff000000,
            0xff666666, 0xff990000, 0xffe50000,
            0xff00a600, 0xff00d900, 0xff999900,
            0xffe5e500, 0xff0000b2, 0xff0000ff,
            0xffb200b2, 0xffe500e5, 0xff00a6b2,
            0xff00e5e5, 0xffbfbfbf, 0xffe5e5e5,
            0xff000000, 0xff000000);
    private final static ColorScheme vaughn = new ColorScheme("Vaughn", 0xff25234e,
            0xffb5d5ff, 0xffff5555, 0xff24234f, 0xff709080, 0xff705050,
            0xffdca3a3, 0xff60b48a, 0xff60b48a,
            0xffdfaf8f, 0xfff0dfaf, 0xff5555ff,
            0xff5555ff, 0xfff08cc3, 0xffec93d3,
            0xff8cd0d3, 0xff93e0e3, 0xff709080,
            0xffffffff, 0xffdcdccc, 0xffff5e7d);
    private final static ColorScheme zenburn = new ColorScheme("Zenburn", 0xff3f3f3f, 0xff21322f,
            0xff73635a, 0xff4d4d4d, 0xff709080, 0xff705050,
            0xffdca3a3, 0xff60b48a, 0xffc3bf9f,
            0xfff0dfaf, 0xffe0cf9f, 0xff506070,
            0xff94bff3, 0xffdc8cc3, 0xffec93d3,
            0xff8cd0d3, 0xff93e0e3, 0xffdcdccc,
            0xffffffff, 0xffdcdccc, 0xffdcdccc);

    private final static ColorScheme silverAerogel = new ColorScheme("Silver Aerogel", 0xff919191,
            0xff65668a, 0xffd9d9d9, 0xff000000,
            0xff666666, 0xff990000, 0xffe50000,
            0xff00a600, 0xff00d900, 0xff999900,
            0xffe5e500, 0xff0000b2, 0xff0000ff,
            0xffb200b2, 0xffe500e5, 0xff00a6b2,
            0xff00e5e5, 0xffbfbfbf, 0xffe5e5e5,
            0xff000000, 0xffffffff);

    private final static ColorScheme solarizedDark = new ColorScheme("Solarized Dark", 0xff001e27, 0xff002831,
            0xff708284, 0xff002831, 0xff001e27,
            0xffd11c24, 0xffbd3613, 0xff738a05,
            0xff475b62, 0xffa57706, 0xff536870,
            0xff2176c7, 0xff708284, 0xffc61c6f,
            0xff5956ba, 0xff259286, 0xff819090,
            0xffeae3cb, 0xfffcf4dc, 0xff708284,
            0xff819090);

    private final static ColorScheme solarizedLight = new ColorScheme("Solarized Light", 0xfffcf4dc,
            0xffeae3cb, 0xff536870, 0xff002831, 0xff001e27, 0xffd11c24,
            0xffbd3613,
            0xff738a05, 0xff475b62,
            0xffa57706, 0xff536870,
            0xff2176c7, 0xff708284, 0xffc61c6f,
            0xff5956ba, 0xff259286, 0xff819090,
            0xffeae3cb, 0xfffcf4dc, 0xff536870,
            0xff475b62);

    private final static ColorScheme termiusLight = new ColorScheme("Termius Light", 0xffd5dde0,
            0xfff9f9f9, 0xff21b568, 0xff141729, 0xff282b3d, 0xffd24042,
            0xfff24e50, 0xff21b568, 0xff21b568,
            0xff186cb5, 0xff186cb5, 0xff004878,
            0xff004878, 0xfff25e61, 0xfff25e61,
            0xff186cb5, 0xff186cb5, 0xffa4b3ba, 0xfff7f9fa,
            0xff32364a, 0xff32364a);

    private final static ColorScheme termiusDark = new ColorScheme("Termius Dark", 0xff141729, 0xff282b3d,
            0xff00cc74, 0xff141729, 0xff8fa1a8, 0xfff24e50,
            0xfff25e61, 0xff00cc74, 0xff00cc74,
            0xffe6ebed, 0xffffffff, 0xff00548c,
            0xff186cb5, 0xffff7375, 0xffff7375,
            0xff2091f6, 0xff42a1f5, 0xffd5dde0,
            0xffffffff, 0xff00cc74, 0xffd5dde0);

    /**
     * Scheme objects in registration order; findScheme walks it from the start, and only objects
     * added in the static block can be matched by name.
     */
    private final static List<ColorScheme> schemes = new ArrayList<ColorScheme>();

    static {
        // The add order here is the order callers see when reading schemeNames. Only these
        // thirteen names can be normalized by toCanonicalName.
        schemeNames.add("Grass");
        schemeNames.add("Homebrew");
        schemeNames.add("Man Page");
        schemeNames.add("Novel");
        schemeNames.add("Ocean");
        schemeNames.add("Pro");
        schemeNames.add("Red Sands");
        schemeNames.add("Silver Aerogel");
        schemeNames.add("Terminal Basic");
        schemeNames.add("Solarized Dark");
        schemeNames.add("Solarized Light");
        schemeNames.add("Termius Light");
        schemeNames.add("Termius Dark");

        // Runs after the name list is complete so each listed name gets indexed. Two names
        // differing only by case would share one key, and the later one would overwrite the
        // earlier.
        for (String name : schemeNames) {
            // toLowerCase() uses the default locale, just as the lookup in toCanonicalName does,
            // so both sides lowercase the same way.
            namesByLowerCase.put(name.toLowerCase(), name);
        }

        // A scheme field not added here can never be returned by findScheme, except terminalBasic,
        // which is also returned directly as the fallback.
        schemes.add(darkPastel);
        schemes.add(desert);
        schemes.add(grass);
        schemes.add(homebrew);
        schemes.add(idleToes);
        schemes.add(kibble);
        schemes.add(manPage);
        schemes.add(novel);
        schemes.add(ocean);
        schemes.add(pro);
        schemes.add(redSands);
        schemes.add(silverAerogel);
        schemes.add(symfonic);
        schemes.add(terminalBasic);
        schemes.add(vaughn);
        schemes.add(zenburn);
        schemes.add(solarizedDark);
        schemes.add(solarizedLight);
        schemes.add(termiusLight);
        schemes.add(termiusDark);
    }

    /**
     * Walks schemes in order and returns the first whose getName() equals the argument exactly,
     * with case significant. For example, "Ocean" can match while "ocean" matches nothing and
     * yields terminalBasic. Passing user input through toCanonicalName first fixes the casing, but
     * only for names in schemeNames.
     */
    public static ColorScheme findScheme(String name) {
        for (ColorScheme scheme : schemes) {
            if (scheme.getName().equals(name)) {
                return scheme;
            }
        }
        // Falling back instead of returning null gives callers a usable scheme for any unmatched
        // name.
        return terminalBasic;
    }

    /**
     * Match a string to one of the known color scheme names, regardless of the
     * case.
     *
     * @param name Name of the color scheme.
     * @return The canonical name of the color scheme, or null if a recognized
     * scheme was not found. Empty input is returned unchanged.
     */
    public static String toCanonicalName(String name) {
        // Null and the empty string short-circuit before the map lookup, so toLowerCase is never
        // called on null.
        if (TextUtils.isEmpty(name)) return name;

        // For example, "OCEAN" lowercases to "ocean" and returns "Ocean". A name not in
        // schemeNames, such as "Dark Pastel", returns null even though that scheme object is
        // registered.
        return namesByLowerCase.get(name.toLowerCase());
    }

    /**
     * "Default" is not in schemeNames, so toCanonicalName returns null for this value.
     */
    public static String getDefaultName() {
        return "Default";
    }

    /**
     * Same spelling as the name passed to terminalBasic, the scheme findScheme returns when
     * nothing matches.
     */
    public static String getFallbackName() {
        return "Terminal Basic";
    }

}
