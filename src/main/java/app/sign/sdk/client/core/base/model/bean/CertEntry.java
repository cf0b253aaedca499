/*
 * One certificate described by id, kind, usage, algorithm and seed, read only through getters.
 */
package app.sign.sdk.client.core.base.model.bean;

/** kind COORDINATION or SOFT_CERT, usage SIGN or AUTH, algorithm RSA or SM2. */
public class CertEntry {
    private String id;
    private String kind;
    private String usage;
    private String algorithm;
    /**
     * seed is kept as a plain string; nothing here reads or checks it.
     */
    private String seed;

    public String getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public String getUsage() {
        return usage;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getSeed() {
        return seed;
    }
}
