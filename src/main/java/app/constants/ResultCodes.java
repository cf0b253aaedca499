/*
 * Shared lookup sets of request codes and privacy types, plus one global flag that marks a running
 * request.
 */
package app.constants;

import java.util.Arrays;
import java.util.Collection;

/**
 * The Arrays.asList collections are fixed-size, so add or remove throws; contains checks against
 * an int autobox fine.
 */
public class ResultCodes {
    /** Requests whose page only asks for a PIN over the calling app: login 1001/1009, sign 1002/1008. */
    public static final Collection<Integer> transparentCodes = Arrays.asList(1001, 1002, 1008, 1009);
    /** PrivacyAgreementTask types: 0 always shows the agreement, 1 shows it when new or unread. */
    public static final Collection<Integer> PRIVACY_SHOW_TYPES = Arrays.asList(0);
    public static final Collection<Integer> PRIVACY_CHECK_TYPES = Arrays.asList(1);
    /** True while a request runs; clearAll resets it once the result is built. */
    public static boolean processing;
}
