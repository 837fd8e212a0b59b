package com.sylelor;

/**
 * The permission requests of the game; a constant's ordinal is its request code.
 */
public enum GSPermissionEnum {
    SMS_SDK_CODAPAY,
    READ_PHONE_STATE
}
