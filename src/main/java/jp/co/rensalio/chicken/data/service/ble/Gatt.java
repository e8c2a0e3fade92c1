/*
 * UUID strings for the GATT services and characteristics that BleChickenPeripheral reads, writes
 * and subscribes to. Each characteristic shares its service's suffix and differs only in the first
 * group.
 */
package jp.co.rensalio.chicken.data.service.ble;

public class Gatt {

    ////////////////////
    // * Custom Contents
    ////////////////////
    public static final String DESCRIPTOR_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    /////////////////
    // * APP Service
    /////////////////
    public static final String ADVERTISING_UUID                     = "79AB0000-9DFA-4AE2-BD46-AC69B8F7D985";

    /**
     * Same value as ADVERTISING_UUID. The peripheral passes ADVERTISING_UUID as the service for
     * status and battery access.
     */
    public static final String APP_SERVICE_UUID                     = "79AB0000-9DFA-4AE2-BD46-AC69B8F7D985";
    /**
     * Read for the device status, and written for token registration and validation.
     */
    public static final String APP_SERVICE_STATUS_UUID              = "79AB0001-9DFA-4AE2-BD46-AC69B8F7D985";
    public static final String APP_SERVICE_BATTERY_UUID             = "79AB0002-9DFA-4AE2-BD46-AC69B8F7D985";

    //////////////////////
    // * Control Service
    //////////////////////
    public static final String CONTROL_SERVICE_UUID                 = "79AB1000-9DFA-4AE2-BD46-AC69B8F7D985";
    /**
     * Receives the act-now, timer and saved-timer commands, and is the first characteristic
     * subscribeAll subscribes.
     */
    public static final String CONTROL_SERVICE_CONTROL_UUID         = "79AB1001-9DFA-4AE2-BD46-AC69B8F7D985";
    /**
     * Receives the position, week-time, duration, time-ref, movement and new-id setting commands.
     */
    public static final String CONTROL_SERVICE_SETTING_UUID         = "79AB1002-9DFA-4AE2-BD46-AC69B8F7D985";

    ////////////////////////
    // * Recovery Service
    ////////////////////////
    public static final String RECOVERY_ADVERTISING_UUID            = "00001530-1212-EFDE-1523-785FEABCD123";

    /**
     * Same value as RECOVERY_ADVERTISING_UUID.
     */
    public static final String DFU_SERVICE_UUID                     = "00001530-1212-EFDE-1523-785FEABCD123";
    public static final String DFU_SERVICE_CONTROL_UUID             = "00001531-1212-EFDE-1523-785FEABCD123";

    /**
     * Same value as DFU_SERVICE_CONTROL_UUID.
     */
    public static final String RECOVERY_CONTROL_POINT_UUID          = "00001531-1212-EFDE-1523-785FEABCD123";
    public static final String RECOVERY_PACKET_CHARACT_UUID         = "00001532-1212-EFDE-1523-785FEABCD123";
}
