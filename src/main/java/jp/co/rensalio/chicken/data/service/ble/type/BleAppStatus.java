/*
 * Holds one decoded status record in public mutable fields that the constructor fills, keeping
 * both byte arrays by reference; toString prints only the id bytes and the paired flag.
 */
package jp.co.rensalio.chicken.data.service.ble.type;

public class BleAppStatus {

    public int versionRaw;
    public int revisionRaw;
    public boolean isPaired;
    public int positionRaw;
    public int movementRaw;
    public int duration;
    public int timeRefHour;
    public int timeRefMin;
    public int updateCount;
    public byte[] authSeed;
    public byte[] id;

    public BleAppStatus(int versionRaw, int revisionRaw, boolean isPaired, int positionRaw, int movementRaw, int duration, int timeRefHour, int timeRefMin, int updateCount, byte[] authSeed, byte[] id) {
        this.versionRaw = versionRaw;
        this.revisionRaw = revisionRaw;
        this.isPaired = isPaired;
        this.positionRaw = positionRaw;
        this.movementRaw = movementRaw;
        this.duration = duration;
        this.timeRefHour = timeRefHour;
        this.timeRefMin = timeRefMin;
        this.updateCount = updateCount;
        this.authSeed = authSeed;
        this.id = id;
    }

    @Override
    public String toString() {
        // Each id byte becomes two lowercase hex digits, so {0x0a, (byte) 0xff} gives "0aff". An
        // empty id gives "", and a null id throws NullPointerException in this loop.
        String strID = "";
        for (byte b : id) {
            strID += String.format("%02x", b);
        }

        return String.format("BleAppStatus { id: [%s], paired: %b }", strID, isPaired);
    }
}
