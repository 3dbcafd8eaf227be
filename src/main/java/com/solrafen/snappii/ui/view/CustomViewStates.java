/*
 * Exposes one shared int array, REQUIRED_STATE_SET, holding a single state value.
 */
package com.solrafen.snappii.ui.view;

public class CustomViewStates {
    public static final int[] REQUIRED_STATE_SET = {2130772193};
}
