package com.solrafen.snappii.iap;

/**
 * Holder of in-app purchase state (none is kept yet).
 */
public class PurchasesInfo {
}
