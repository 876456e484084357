/*
 * Maps a BLE GATT service UUID to a scale protocol and supplies the characteristic and descriptor
 * to use with it, plus whether the protocol needs an initialization write after connecting.
 * INVALID carries no UUIDs and is what fromUuid returns when nothing matches.
 */
package com.starmicronics.starmgsio;

/**
 * The scale's protocol, found over BLE from the GATT service that the scale offers.
 */
public enum ScaleType {
    MGS("3e52d631-478b-45d2-a270-baeefa930834", "8f1f9fa8-666f-4eb4-be77-ab4985d27fa7", false),
    MGTS("cc3bf907-ffaf-4f78-a44e-f1fb0f932df8", "900b9a2e-fbad-4eb5-9b5c-f5531ca4664f", true),
    INVALID(null, null, false);

    /**
     * The standard client characteristic configuration descriptor, which turns notifications on.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIGURATION = "00002902-0000-1000-8000-00805f9b34fb";

    private final String serviceUuid;
    private final String characteristicUuid;
    private final boolean initializationRequired;

    ScaleType(String serviceUuid, String characteristicUuid, boolean initializationRequired) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.initializationRequired = initializationRequired;
    }

    static ScaleType fromUuid(String serviceUuid) {
        for (ScaleType type : values()) {
            // The null check skips INVALID. The comparison ignores case, so UUID text in either
            // case matches, and a null or unknown argument falls through to INVALID.
            if (type.serviceUuid != null && type.serviceUuid.equalsIgnoreCase(serviceUuid)) {
                return type;
            }
        }
        return INVALID;
    }

    String getCharacteristicUuid() {
        return characteristicUuid;
    }

    String getDescriptorUuid() {
        return CLIENT_CHARACTERISTIC_CONFIGURATION;
    }

    /**
     * True only for MGTS. The tests expect an MGTS scale to accept the initialization before
     * onConnect reports 0, and an MGS scale to get no initialization write.
     */
    boolean isInitializationRequired() {
        return initializationRequired;
    }
}
