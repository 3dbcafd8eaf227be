/*
 * Two kinds of button: one shows text and the other an image.
 */
package com.solrafen.snappii.ui.view;

public enum ButtonType {
    TEXT_BUTTON,
    IMAGE_BUTTON
}
