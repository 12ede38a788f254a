/*
 * Splits one comma-separated scale report into status, net and gross text; update replaces all
 * three at once, and the getters return the last values.
 */
package ValneVex.ScalesOS;

/**
 * One weight report from the scale module, "status,net,gross", for example
 * "Stable,1.250,1.400". status is "Stable", "UnStable" or another state word; a missing field
 * reads as "".
 */
public class WeightInfo {

    private String status = "";
    private String netWeight = "";
    private String grossWeight = "";

    public void update(String des) {
        // Null reads as empty text; split drops trailing empty fields, so "Stable,1.250" leaves
        // the gross weight as "".
        String[] fields = (des == null ? "" : des).split(",");
        status = field(fields, 0);
        netWeight = field(fields, 1);
        grossWeight = field(fields, 2);
    }

    private static String field(String[] fields, int i) {
        return i < fields.length ? fields[i].trim() : "";
    }

    public String getStatus() {
        return status;
    }

    public String getNetWeight() {
        return netWeight;
    }

    public String getGrossWeight() {
        return grossWeight;
    }
}
