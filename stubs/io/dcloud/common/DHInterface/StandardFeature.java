/*
 * Stand-in for the DCloud H5+ host (not served): the base class the host loads plug-ins through.
 */
package io.dcloud.common.DHInterface;

public class StandardFeature {
}
