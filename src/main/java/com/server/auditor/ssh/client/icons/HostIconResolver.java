/*
 * Maps operating system types to host icons and hands out the drawables for them. OS values arrive
 * either as the transport's OsType, which fromOsType turns into an OsModelType, or as stored
 * legacy names through LegacyOsType. fromOsModelType then picks one of the shared resolver
 * instances, and only android gets an icon different from the default. Each instance wraps one
 * drawable resource and serves it either as is or dimmed, and the many getter names all lead to
 * one of those two forms.
 */
package com.server.auditor.ssh.client.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

import com.server.auditor.ssh.client.R;
import com.valmenex.terminal.transport.base.types.OsType;

public final class HostIconResolver implements IconProvider {

    /**
     * Drawable alpha runs from 0 to 255, so 138 draws the inactive icon at about 54% opacity.
     */
    private static final int INACTIVE_ALPHA = 138;

    /**
     * ActiveConnection parcels this type by ordinal, so the order of the constants is part of that
     * format.
     */
    public enum OsModelType {
        none,
        linux,
        ubuntu,
        debian,
        centos,
        fedora,
        redhat,
        suse,
        arch,
        gentoo,
        mageia,
        raspbian,
        freebsd,
        openbsd,
        netbsd,
        osx,
        android,
        routeros
    }

    // OS names stored by old app versions and still sent by old clients.
    public enum LegacyOsType {
        Linux(OsModelType.linux),
        Ubuntu(OsModelType.ubuntu),
        Debian(OsModelType.debian),
        CentOS(OsModelType.centos),
        Fedora(OsModelType.fedora),
        RedHat(OsModelType.redhat),
        SUSE(OsModelType.suse),
        Arch(OsModelType.arch),
        Gentoo(OsModelType.gentoo),
        Mageia(OsModelType.mageia),
        Raspbian(OsModelType.raspbian),
        FreeBSD(OsModelType.freebsd),
        OpenBSD(OsModelType.openbsd),
        NetBSD(OsModelType.netbsd),
        OSX(OsModelType.osx),
        Android(OsModelType.android),
        RouterOS(OsModelType.routeros),
        /**
         * Unknown maps to none, which gets the default icon.
         */
        Unknown(OsModelType.none);

        /**
         * Fixed per constant; toOsModelType and getOsModelType both return this value.
         */
        private final OsModelType osModelType;

        LegacyOsType(OsModelType osModelType) {
            this.osModelType = osModelType;
        }

        public OsModelType toOsModelType() {
            return osModelType;
        }

        public OsModelType getOsModelType() {
            return osModelType;
        }
    }

    /**
     * GENERIC is the same object as DEFAULT and ANDROID the same as LOCAL, while SFTP is a
     * separate instance with DEFAULT's drawable.
     */
    public static final HostIconResolver DEFAULT = new HostIconResolver(R.drawable.ic_host_active);
    public static final HostIconResolver GENERIC = DEFAULT;
    public static final HostIconResolver GROUP = new HostIconResolver(R.drawable.circle_btn_inactive);
    public static final HostIconResolver SFTP = new HostIconResolver(R.drawable.ic_host_active);
    public static final HostIconResolver LOCAL = new HostIconResolver(R.drawable.ic_new_circled_android_active);
    public static final HostIconResolver ANDROID = LOCAL;

    @DrawableRes
    private final int iconRes;

    /**
     * Private, so only the constants above exist and each one's resource never changes.
     */
    private HostIconResolver(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
    }

    /**
     * Every type other than android, none and null included, gives DEFAULT; e.g. ubuntu and
     * routeros both get the DEFAULT icon.
     */
    public static HostIconResolver fromOsModelType(OsModelType osModelType) {
        if (osModelType == OsModelType.android) {
            return ANDROID;
        }
        return DEFAULT;
    }

    /**
     * forOsModel, resolve, getIcon and fromOsType with an OsModelType all return fromOsModelType's
     * answer.
     */
    public static HostIconResolver forOsModel(OsModelType osModelType) {
        return fromOsModelType(osModelType);
    }

    public static HostIconResolver resolve(OsModelType osModelType) {
        return fromOsModelType(osModelType);
    }

    public static HostIconResolver getIcon(OsModelType osModelType) {
        return fromOsModelType(osModelType);
    }

    public static HostIconResolver fromOsType(OsModelType osModelType) {
        return fromOsModelType(osModelType);
    }

    /**
     * This overload takes the transport's OsType and returns an OsModelType, not a resolver; Java
     * picks between the two fromOsType methods by the argument's static type.
     */
    public static OsModelType fromOsType(OsType osType) {
        // A null type and any constant not listed below map to none.
        if (osType == null) {
            return OsModelType.none;
        }
        switch (osType) {
            case Raspbian:
                return OsModelType.raspbian;
            case Centos:
                return OsModelType.centos;
            case OSX:
                return OsModelType.osx;
            case Ubuntu:
                return OsModelType.ubuntu;
            case Openbsd:
                return OsModelType.openbsd;
            case Netbsd:
                return OsModelType.netbsd;
            case Freebsd:
                return OsModelType.freebsd;
            case Suse:
                return OsModelType.suse;
            case Redhat:
                return OsModelType.redhat;
            case Fedora:
                return OsModelType.fedora;
            case Mageia:
                return OsModelType.mageia;
            case Arch:
                return OsModelType.arch;
            case Gentoo:
                return OsModelType.gentoo;
            case Debian:
                return OsModelType.debian;
            case Linux:
                return OsModelType.linux;
            case Android:
                return OsModelType.android;
            case RouterOS:
                return OsModelType.routeros;
            default:
                return OsModelType.none;
        }
    }

    public Drawable getActiveIcon(Context context) {
        return ContextCompat.getDrawable(context, iconRes);
    }

    public Drawable getInactiveIcon(Context context) {
        // mutate gives this drawable its own state, so setting the alpha doesn't dim other
        // drawables loaded from the same resource.
        Drawable drawable = ContextCompat.getDrawable(context, iconRes);
        // getDrawable may return null, which is passed back unchanged.
        if (drawable != null) {
            drawable = drawable.mutate();
            drawable.setAlpha(INACTIVE_ALPHA);
        }
        return drawable;
    }

    /**
     * getIcon, getDrawable, getIconDrawable, getConnectedIcon and getPrimaryIcon give the
     * full-opacity drawable; getDisconnectedIcon and getSecondaryIcon give the dimmed one.
     */
    public Drawable getIcon(Context context) {
        return getActiveIcon(context);
    }

    @Override
    public Drawable getDrawable(Context context) {
        return getActiveIcon(context);
    }

    public Drawable getIconDrawable(Context context) {
        return getActiveIcon(context);
    }

    public Drawable getConnectedIcon(Context context) {
        return getActiveIcon(context);
    }

    public Drawable getDisconnectedIcon(Context context) {
        return getInactiveIcon(context);
    }

    public Drawable getPrimaryIcon(Context context) {
        return getActiveIcon(context);
    }

    public Drawable getSecondaryIcon(Context context) {
        return getInactiveIcon(context);
    }
}
