/*
 * Identifies the remote operating system and shell from command output. detectOs first matches
 * each OsType against the whole output, then falls back to parsing KEY="VALUE" pairs and matching
 * the NAME value. detectShell looks for a shell path. Both return their unknown constant on empty
 * input or when nothing matches.
 */
package com.valmenex.terminal.util;

import android.text.TextUtils;

import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.ssh.core.types.ShellType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemInfoParser {

    public static OsType detectOs(String output) {
        if (!TextUtils.isEmpty(output)) {
            String trimmedOutput = output.trim();
            OsType[] osList = OsType.values();

            for (OsType os: osList) {
                // Unknown is skipped so it cannot win this first pass, though it may still match
                // in the fallback loop.
                if (os.matches(trimmedOutput) && os != OsType.Unknown) {
                    return os;
                }
            }

            String name = extractOsName(splitReleaseLines(trimmedOutput));

            if (name != null) {
                for (OsType os : OsType.values()) {
                    if (os.matches(name)) {
                        return os;
                    }
                }
            }
        }

        return OsType.Unknown;
    }

    private static String[] splitReleaseLines(String output) {
        output = output.replaceAll("Linux\n", "");
        // Splits where a quoted value ends before a space: NAME="Foo" ID="foo" yields NAME="Foo
        // and ID="foo", and extractOsName strips the quotes.
        return output.split("\" ");
    }

    private static String extractOsName(String[] lines) {
        Map<String, String> releaseInfo = new HashMap<String, String>();

        for (int i = 0; i < lines.length; i++) {
            lines[i] = lines[i].replaceAll("\"", "");

            String[] lineParts = lines[i].split("=");

            // A value containing an equals sign splits into more parts, so that line is dropped.
            if (lineParts.length == 2) {
                String key = lineParts[0];
                String value = lineParts[1];

                releaseInfo.put(key, value);
            }
        }

        return releaseInfo.get("NAME");
    }

    public static ShellType detectShell(String output) {
        if (!TextUtils.isEmpty(output)) {
            output = output.replaceAll("\\s", "");

            Pattern pattern = Pattern.compile("(?i).*((/bash)|(/zsh)|(/ksh)|(/sh)).*");
            Matcher matcher = pattern.matcher(output);

            // The leading .* is greedy, so the rightmost path wins: a bash line followed by a zsh
            // line joins to /bin/bash/bin/zsh and matches /zsh.
            if (matcher.matches()) {
                for (int i=2; i <= matcher.groupCount(); i++) {
                    if (matcher.group(i) != null && matcher.group(i).length() != 0) {
                        // Groups 2 to 5 map to ShellType constants 0 to 3 in declaration order.
                        return ShellType.values()[i-2];
                    }
                }
            }
        }

        return ShellType.unknown;
    }

    public static List<String> nonEmptyLinesReversed(String output) {
        // Example: lines "a", "", " b " give [b, a].
        String[] lines = output.split("\\r?\\n");
        List<String> result = new ArrayList<String>(lines.length);
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (!TextUtils.isEmpty(line)) {
                result.add(line);
            }
        }
        return result;
    }
}
