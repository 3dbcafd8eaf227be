package com.solrafen.snappii.config.controls;

public enum ControlType {
    FORM, LABEL, BUTTON_TEXT, BUTTON_IMAGE, CALCULATED_FIELD, DRAW, LIST_ITEM, SHOPPING_CART, WEB_VIEW
}
