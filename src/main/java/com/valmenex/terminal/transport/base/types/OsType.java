/*
 * Names operating systems with aliases: each constant's own name plus any display strings given.
 * matches compares text against all of them ignoring case, so "darwin" and "osx" both match OSX.
 */
package com.valmenex.terminal.transport.base.types;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum OsType {
    Raspbian("Raspbian GNU/Linux"),
    Centos("Centos Linux"),
    OSX("Darwin"),
    Ubuntu,
    Openbsd,
    Netbsd,
    Freebsd,
    Suse("Suse Linux"),
    Redhat,
    Fedora,
    Mageia,
    Arch("Arch Linux"),
    Gentoo("Gentoo Linux"),
    Debian("Debian GNU/Linux"),
    Linux,
    Android,
    RouterOS("MikroTik"),
    Unknown;

    private List<String> aliases;

    OsType(String... aliases) {
        this.aliases = new ArrayList<>();
        this.aliases.add(this.name());
        this.aliases.addAll(Arrays.asList(aliases));
    }

    public boolean matches(String string) {
        for(String s : aliases) {
            if(s.equalsIgnoreCase(string)) return true;
        }

        return false;
    }
}
