package com.jetbrains.sharing.items;

/** An item of the consent panel's action row (a way to share data), with its icons and id read through hidden look-ups. */
public final class VerifyItem {
}
