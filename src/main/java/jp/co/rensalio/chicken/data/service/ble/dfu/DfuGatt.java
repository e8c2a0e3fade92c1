/*
 * UUID strings for DFU; the advertising and service values are equal, and scanning filters on the
 * advertising one.
 */
package jp.co.rensalio.chicken.data.service.ble.dfu;

public class DfuGatt {
    public static final String ADVERTISING_UUID = "00001530-1212-EFDE-1523-785FEABCD123";
    public static final String DFU_SERVICE_UUID = "00001530-1212-EFDE-1523-785FEABCD123";
    public static final String DFU_SERVICE_CONTROL_POINT_UUID = "00001531-1212-EFDE-1523-785FEABCD123";
    public static final String DFU_SERVICE_PACKET_CHARACT_UUID = "00001532-1212-EFDE-1523-785FEABCD123";
}
