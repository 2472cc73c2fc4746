// Stand-in for wasabeef recyclerview-animators' FadeInAnimator (jp.wasabeef.recyclerview.animators), which no
// registry serves: added items fade in and removed ones fade out, as the support library's DefaultItemAnimator does.
package jp.wasabeef.recyclerview.animators;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * There is no Interpolator constructor here, unlike the library's class.
 */
public class FadeInAnimator extends DefaultItemAnimator {
}
